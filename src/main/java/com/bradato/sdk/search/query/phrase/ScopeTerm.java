package com.bradato.sdk.search.query.phrase;

import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;
import com.bradato.util.query.PhraseHandler;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A {@code ScopeTerm} names a field or a scope (a region of a field marked by scope tokens),
 * such as {@code title} in {@code title:cat}. Its parameters apply to whatever is searched
 * within the scope.
 * 
 * <p>On its own it is written as {@code SCOPE(name, ...)} and matches the documents that hold
 * the scope; {@link ScopeFilter} restricts a phrase to it.</p>
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class ScopeTerm extends Phrase {
  
  private static final long serialVersionUID = 1L;

  /**
   * The field or scope name
   */
  private String text;

  /**
   * Default constructor
   */
  public ScopeTerm() {
  }
  
  /**
   * Constructor
   * @param text The field or scope name
   */
  public ScopeTerm(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
  
  /**
   * A scope takes no place in the source text.
   */
  @Override
  public int getStartOffset() {
    return 0;
  }

  @Override
  public int getEndOffset() {
    return 0;
  }
  
  @Override
  public Phrase rewriteChildren(PhraseHandler handler) {
    // Terminal phrase
    return this;
  }
  
  @Override
  public int hashCode() {
    // A null name adds nothing, leaving just the scaled parent hash.
    int hc = super.hashCode() * 5821;
    return text != null ? hc + text.hashCode() : hc;
  }
  
  @Override
  public boolean equals(Object other) {
    if (other instanceof ScopeTerm && super.equals(other)) {
      return ObjectUtils.equals(text, ((ScopeTerm)other).text);
    }
    return false;
  }
  
  @Override
  public ScopeTerm clone() {
    // A shallow copy is enough for this class's only field, an immutable String.
    return (ScopeTerm)super.clone();
  }

  @Override
  public void toString(StringBuilder buffer, boolean compact) {
    // This is the standalone form, such as SCOPE(title), unlike appendText, which writes the name
    // alone for use before a colon.
    buffer.append("SCOPE(");
    appendText(buffer);
    appendParameters(buffer, compact, true);
    buffer.append(')');
  }
  
  /**
   * Writes the name alone, quoted when needed, as it appears before a colon.
   */
  void appendText(StringBuilder buffer) {
    // Parameters are left out; ScopeFilter calls this only when the scope has none to write.
    if (text != null) {
      ModelStringUtils.quoteQueryTerm(buffer, text);
    } else {
      // A null name prints as an empty quoted string, the same as an empty name.
      buffer.append("\"\"");
    }
  }
}
