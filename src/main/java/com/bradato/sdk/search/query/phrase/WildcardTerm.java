package com.bradato.sdk.search.query.phrase;

import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A {@code WildcardTerm} is a {@link PhraseTerm} whose text holds wildcards ({@code *} for any
 * run of characters, {@code ?} for one), written as {@code WILDCARD(text)}.
 * 
 * <p>The term {@code *} alone matches everything; {@link #matchAll()} creates it, and it is
 * written as {@code MATCHALL()}.</p>
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class WildcardTerm extends PhraseTerm {
  
  private static final long serialVersionUID = 1L;
  
  /**
   * The text of the match-all term
   */
  private static final String MATCH_ALL = "*";

  /**
   * The wildcard pattern
   */
  private String text;

  /**
   * Default constructor
   */
  public WildcardTerm() {
  }
  
  /**
   * Constructor
   * @param term Term to copy
   */
  public WildcardTerm(SearchTerm term) {
    // Offsets and annotations are copied by the superclass; parameters are not.
    super(term);
    // The text is taken as the term holds it, null included.
    text = term.getText();
  }
  
  /**
   * Creates a term that matches everything.
   * @return A new match-all term
   */
  public static WildcardTerm matchAll() {
    WildcardTerm term = new WildcardTerm();
    // The new term has no offsets, annotations or parameters, so it prints as MATCHALL().
    term.text = MATCH_ALL;
    return term;
  }
  
  @Override
  public boolean isMatchAll() {
    // Only the exact text "*" counts; "**" and "a*" are ordinary patterns.
    return MATCH_ALL.equals(text);
  }
  
  @Override
  public int hashCode() {
    int hc = super.hashCode() * 4271;
    return text != null ? hc + text.hashCode() : hc;
  }
  
  @Override
  public boolean equals(Object other) {
    if (other instanceof WildcardTerm && super.equals(other)) {
      return ObjectUtils.equals(text, ((WildcardTerm)other).text);
    }
    return false;
  }
  
  @Override
  public WildcardTerm clone() {
    // A shallow copy is enough for this class's only field, an immutable String.
    return (WildcardTerm)super.clone();
  }

  @Override
  public void toString(StringBuilder buffer, boolean compact) {
    // MATCHALL() has no room for parameters, so a match-all term that has some is written as
    // WILDCARD(*, ...) instead.
    if (isMatchAll() && !containsParameters(compact)) {
      buffer.append("MATCHALL()");
    } else {
      buffer.append("WILDCARD(");
      if (text != null) {
        ModelStringUtils.quoteQueryTerm(buffer, text);
      } else {
        buffer.append("\"\"");
      }
      appendParameters(buffer, compact, true);
      buffer.append(')');
    }
  }
}
