package com.bradato.sdk.search.query.phrase;

import com.bradato.util.ObjectUtils;
import com.bradato.util.query.PhraseHandler;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A {@code PhraseNot} represents phrase composed of a binary information retrieval operation composed
 * of two subphrases.
 * 
 * <p>
 * {@code PhraseNot} defines a phrase (or Boolean query clause) composed of two sub phrases,
 * in which the source document must match the {@link #includePhrase} but not contain the 
 * {@link #excludePhrase} to match. In other words, the source document must match the "include"
 * phrase but <b>not</b> the "exclude" phrase.
 * </p>
 * <p>
 * A {@code PhraseNot} is equivalent to the Boolean query clause:
 * {@code "(<INCLUDED>) AND NOT (<EXCLUDED>)"}, where {@code <INCLUDED>} is the 
 * {@link #includePhrase} value, and {@code <EXCLUDED>} is the {@link #excludePhrase} value.
 * </p>
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class PhraseNot extends Phrase {
  /**
   * Either side may be null after the default constructor. The offset getters and toString need
   * includePhrase set, and toString also needs excludePhrase.
   */
  private Phrase includePhrase;
  private Phrase excludePhrase;
  
  /**
   * Default constructor
   */
  public PhraseNot() {
  }
  
  /**
   * Constructor
   * @param includePhrase The "included" phrase
   * @param excludePhrase The "excluded" phrase
   */
  public PhraseNot(Phrase includePhrase, Phrase excludePhrase) {
    this.includePhrase = includePhrase;
    this.excludePhrase = excludePhrase;
  }

  @Override
  public int getStartOffset() {
    // Offsets come only from the include side; the excluded phrase takes no position.
    return includePhrase.getStartOffset();
  }

  @Override
  public int getEndOffset() {
    return includePhrase.getEndOffset();
  }

  public Phrase getIncludePhrase() {
    return includePhrase;
  }

  public void setIncludePhrase(Phrase value) {
    includePhrase = value;
  }

  public Phrase getExcludePhrase() {
    return excludePhrase;
  }

  public void setExcludePhrase(Phrase value) {
    excludePhrase = value;
  }
  
  /**
   * The handler sees this node first. Only when it returns this same instance are both children
   * rewritten recursively; any other result, null included, is returned without descending.
   */
  @Override
  public Phrase rewrite(PhraseHandler handler) {
    Phrase rewrite = handler.handlePhrase(this);
    if (rewrite == this) {
      return rewrite(includePhrase != null ? includePhrase.rewrite(handler) : null,
          excludePhrase != null ? excludePhrase.rewrite(handler) : null);
    }
    else {
      return rewrite;
    }
  }

  @Override
  public Phrase rewriteChildren(PhraseHandler handler) {
    // This covers one level only: the handler is applied to each direct child, not to their
    // descendants.
    return rewrite(includePhrase != null ? handler.handlePhrase(includePhrase) : null,
        excludePhrase != null ? handler.handlePhrase(excludePhrase) : null);
  }

  /**
   * Unchanged children keep this instance. A removed include side drops the whole node. A removed
   * exclude side leaves just the include result. Otherwise a new node gets the rewritten children
   * and this node's parameters.
   */
  private Phrase rewrite(Phrase includeRewrite, Phrase excludeRewrite) {
    if (includeRewrite == includePhrase && excludeRewrite == excludePhrase) {
      return this;
    }
    else if (includeRewrite == null) {
      return null;
    }
    else if (excludeRewrite == null) {
      return includeRewrite;
    }
    else {
      PhraseNot output = new PhraseNot(includeRewrite, excludeRewrite);
      output.copyParameters(this);
      return output;
    }
  }

  @Override
  public PhraseNot clone() {
    // Both children are cloned so the copy shares no subtree with the original.
    PhraseNot clone = (PhraseNot)super.clone();
    clone.includePhrase = includePhrase != null ? includePhrase.clone() : null;
    clone.excludePhrase = excludePhrase != null ? excludePhrase.clone() : null;
    return clone;
  }

  @Override
  public int hashCode() {
    // The exclude side is not hashed. Equal objects still hash alike, because equals also requires
    // equal include sides.
    if (includePhrase != null) {
      return (super.hashCode() * 2671) + includePhrase.hashCode();
    }
    return super.hashCode() * 2671;
  }
  
  @Override
  public boolean equals(Object other) {
    if (other instanceof PhraseNot && super.equals(other)) {
      PhraseNot that = (PhraseNot)other;
      return ObjectUtils.equals(includePhrase, that.includePhrase) &&
          ObjectUtils.equals(excludePhrase, that.excludePhrase);
    }
    return false;
  }

  @Override
  public void toString(StringBuilder buffer, boolean compact) {
    buffer.append("ANDNOT(");
    includePhrase.toString(buffer, compact);
    buffer.append(", ");
    excludePhrase.toString(buffer, compact);
    appendParameters(buffer, compact, true);
    buffer.append(')');
  }

}
