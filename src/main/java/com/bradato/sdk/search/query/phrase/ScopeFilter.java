package com.bradato.sdk.search.query.phrase;

import com.bradato.util.ObjectUtils;
import com.bradato.util.query.PhraseHandler;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A {@code ScopeFilter} restricts a phrase to a field or scope, written {@code scope:phrase}, as
 * in {@code title:cat}. A scope with parameters is written {@code SCOPE(scope, ...):phrase}.
 * 
 * <p>The query language has no place for parameters of the filter itself; give them to the scope
 * or to the phrase.</p>
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class ScopeFilter extends Phrase {
  
  private static final long serialVersionUID = 1L;

  /**
   * The scope the phrase must match in
   */
  private ScopeTerm scope;
  
  /**
   * The phrase to match
   */
  private Phrase phrase;

  /**
   * Default constructor
   */
  public ScopeFilter() {
  }
  
  /**
   * Constructor
   * @param scope The scope the phrase must match in
   * @param phrase The phrase to match
   */
  public ScopeFilter(ScopeTerm scope, Phrase phrase) {
    this.scope = scope;
    this.phrase = phrase;
  }

  /**
   * Offsets come from the phrase; the scope takes no position.
   */
  @Override
  public int getStartOffset() {
    return phrase.getStartOffset();
  }

  @Override
  public int getEndOffset() {
    return phrase.getEndOffset();
  }
  
  /**
   * The phrase is the only child; the scope is kept. With the phrase removed the filter is
   * removed too.
   */
  @Override
  public Phrase rewriteChildren(PhraseHandler handler) {
    // Only the phrase goes through the handler; the scope is never rewritten.
    Phrase rewrite = phrase != null ? handler.handlePhrase(phrase) : null;
    // The same object back means no change, so this filter keeps its identity.
    if (rewrite == phrase) {
      return this;
    } else if (rewrite == null) {
      return null;
    } else {
      // The new filter shares this filter's scope object rather than a clone of it.
      ScopeFilter output = new ScopeFilter(scope, rewrite);
      output.copyParameters(this);
      return output;
    }
  }
  
  @Override
  public ScopeFilter clone() {
    ScopeFilter clone = (ScopeFilter)super.clone();
    clone.scope = scope != null ? scope.clone() : null;
    clone.phrase = phrase != null ? phrase.clone() : null;
    return clone;
  }
  
  @Override
  public int hashCode() {
    // The scope is weighted by 31 so that the scope and the phrase are not interchangeable in the
    // hash.
    int hc = super.hashCode() * 6529;
    if (scope != null) {
      hc += scope.hashCode() * 31;
    }
    if (phrase != null) {
      hc += phrase.hashCode();
    }
    return hc;
  }
  
  @Override
  public boolean equals(Object other) {
    if (other instanceof ScopeFilter && super.equals(other)) {
      ScopeFilter that = (ScopeFilter)other;
      return ObjectUtils.equals(scope, that.scope) && ObjectUtils.equals(phrase, that.phrase);
    }
    return false;
  }

  @Override
  public void toString(StringBuilder buffer, boolean compact) {
    // A scope without parameters is written bare, as in title:cat; with parameters it is written
    // as SCOPE(title, ...):cat. The filter's own parameters are never written here.
    if (scope.containsParameters(compact)) {
      scope.toString(buffer, compact);
    } else {
      scope.appendText(buffer);
    }
    buffer.append(':');
    phrase.toString(buffer, compact);
  }
}
