package com.bradato.sdk.search.query.phrase;

import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A {@code RegexTerm} is a {@link PhraseTerm} containing a regular
 * expression with which to search.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class RegexTerm extends PhraseTerm {
  
  /**
   * The regular expression
   */
  private String text;

  /**
   * Default constructor
   */
  public RegexTerm() {
  }
  
  /**
   * Constructor
   * @param text The search text
   */
  public RegexTerm(String text) {
    this.text = text;
  }
  
  /**
   * Constructor
   * @param term Term to copy
   */
  public RegexTerm(SearchTerm term) {
    // The superclass copies offsets and annotations, then the text and the term's parameters are
    // taken over.
    super(term);
    text = term.getText();
    copyParameters(term);
  }

  public String getText() {
    return text;
  }

  public void setText(String value) {
    this.text = value;
  }
  
  @Override
  public int hashCode() {
    // A null text adds nothing to the hash, matching equals, which treats two null texts as equal.
    int hc = super.hashCode() * 5573;
    return text != null ? hc + text.hashCode() : hc;
  }
  
  @Override
  public boolean equals(Object other) {
    if (other instanceof RegexTerm && super.equals(other)) {
      return ObjectUtils.equals(text, ((RegexTerm)other).text);
    }
    return false;
  }
  
  @Override
  public RegexTerm clone() {
    return (RegexTerm)super.clone();
  }

  @Override
  public void toString(StringBuilder buffer, boolean compact) {
    buffer.append("REGEX(");
    // A null text prints as an empty quoted string, so it looks the same as an empty text.
    if (text != null) {
      ModelStringUtils.quoteQueryTerm(buffer, text);
    } else {
      buffer.append("\"\"");
    }
    appendParameters(buffer, compact, true);
    buffer.append(')');
  }
}
