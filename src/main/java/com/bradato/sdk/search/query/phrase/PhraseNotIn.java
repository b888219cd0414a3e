/*
 * Holds an include phrase and an exclude phrase and renders them as NOTIN(include, exclude).
 * Offsets come from the include phrase alone. Rewriting gives a handler the whole node first, then
 * the children. A new node is built only when a child changes, and the node collapses when a child
 * rewrites to null.
 */
package com.bradato.sdk.search.query.phrase;

import com.bradato.util.ObjectUtils;
import com.bradato.util.query.PhraseHandler;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * {@code PhraseNotIn} defines a phrase composed of two sub phrases, an {@link #includePhrase}
 * and an {@link #excludePhrase}, written as {@code NOTIN(<INCLUDED>, <EXCLUDED>)}.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class PhraseNotIn extends Phrase {
  private Phrase includePhrase;
  private Phrase excludePhrase;
  
  /**
   * Default constructor
   */
  public PhraseNotIn() {
  }
  
  /**
   * Constructor
   * @param includePhrase The "included" phrase
   * @param excludePhrase The "excluded" phrase
   */
  public PhraseNotIn(Phrase includePhrase, Phrase excludePhrase) {
    this.includePhrase = includePhrase;
    this.excludePhrase = excludePhrase;
  }

  @Override
  public int getStartOffset() {
    // Throws NullPointerException while includePhrase is null, as after the default constructor;
    // the exclude phrase never affects offsets.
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
  
  @Override
  public Phrase rewrite(PhraseHandler handler) {
    // If the handler returns this same instance, it declined to replace the node, so each child is
    // rewritten recursively through its own rewrite.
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
    // Only one level deep: the handler sees each direct child, but the grandchildren are not
    // visited.
    return rewrite(includePhrase != null ? handler.handlePhrase(includePhrase) : null,
        excludePhrase != null ? handler.handlePhrase(excludePhrase) : null);
  }

  private Phrase rewrite(Phrase includeRewrite, Phrase excludeRewrite) {
    // Identity comparison, so unchanged children return this very instance and callers can detect
    // "no change" with ==.
    if (includeRewrite == includePhrase && excludeRewrite == excludePhrase) {
      return this;
    }
    else if (includeRewrite == null) {
      // Losing the include side drops the whole phrase.
      return null;
    }
    else if (excludeRewrite == null) {
      // Losing the exclude side leaves just the rewritten include phrase.
      return includeRewrite;
    }
    else {
      PhraseNotIn output = new PhraseNotIn(includeRewrite, excludeRewrite);
      output.copyParameters(this);
      return output;
    }
  }

  @Override
  public PhraseNotIn clone() {
    PhraseNotIn clone = (PhraseNotIn)super.clone();
    // Deep-copies the children so edits to the clone's subtrees do not reach this instance.
    clone.includePhrase = includePhrase != null ? includePhrase.clone() : null;
    clone.excludePhrase = excludePhrase != null ? excludePhrase.clone() : null;
    return clone;
  }

  @Override
  public int hashCode() {
    if (includePhrase != null) {
      // The exclude phrase is left out of the hash, which stays consistent with equals because it
      // only weakens the hash.
      return (super.hashCode() * 2671) + includePhrase.hashCode();
    }
    return super.hashCode() * 2671;
  }
  
  @Override
  public boolean equals(Object other) {
    if (other instanceof PhraseNotIn && super.equals(other)) {
      PhraseNotIn that = (PhraseNotIn)other;
      return ObjectUtils.equals(includePhrase, that.includePhrase) &&
          ObjectUtils.equals(excludePhrase, that.excludePhrase);
    }
    return false;
  }

  @Override
  public void toString(StringBuilder buffer, boolean compact) {
    buffer.append("NOTIN(");
    // Both children must be non-null here.
    includePhrase.toString(buffer, compact);
    buffer.append(", ");
    excludePhrase.toString(buffer, compact);
    appendParameters(buffer, compact, true);
    buffer.append(')');
  }

}
