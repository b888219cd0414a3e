package com.bradato.sdk.search.query.phrase;

import com.bradato.util.ObjectUtils;
import com.bradato.util.query.PhraseHandler;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * An {@code AnchorFilter} requires its phrase to match at a fixed place in the field, as set by
 * its {@link AnchorMode}. It is written with the mode as operator, such as
 * {@code STARTSWITH(phrase, ...)}.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class AnchorFilter extends Phrase {
  
  private static final long serialVersionUID = 1L;
  
  /**
   * Where the phrase must match. Each name is also the query-language operator.
   */
  public enum AnchorMode {
    /** The phrase must match at the start of the field. */
    STARTSWITH,
    /** The phrase must match at the end of the field. */
    ENDSWITH,
    /** The phrase must match the whole field. */
    EQUALS,
    /** Matches are scored by how completely the phrase covers the field. */
    COMPLETENESS
  }

  /**
   * Where the phrase must match
   */
  private AnchorMode mode;
  
  /**
   * The anchored phrase
   */
  private Phrase phrase;

  /**
   * Default constructor
   */
  public AnchorFilter() {
  }
  
  /**
   * Constructor
   * @param mode Where the phrase must match
   * @param phrase The anchored phrase
   */
  public AnchorFilter(AnchorMode mode, Phrase phrase) {
    this.mode = mode;
    this.phrase = phrase;
  }

  @Override
  public int getStartOffset() {
    // The offsets are those of the anchored phrase, which must be set here.
    return phrase.getStartOffset();
  }

  @Override
  public int getEndOffset() {
    return phrase.getEndOffset();
  }
  
  /**
   * With the phrase removed the filter is removed too.
   */
  @Override
  public Phrase rewriteChildren(PhraseHandler handler) {
    Phrase rewrite = phrase != null ? handler.handlePhrase(phrase) : null;
    // Identity decides. When no phrase is set, the rewrite is null as well, and this filter is
    // returned unchanged.
    if (rewrite == phrase) {
      return this;
    } else if (rewrite == null) {
      return null;
    } else {
      AnchorFilter output = new AnchorFilter(mode, rewrite);
      // Parameters such as the boost carry over to the new filter, and the mode is kept.
      output.copyParameters(this);
      return output;
    }
  }
  
  @Override
  public AnchorFilter clone() {
    AnchorFilter clone = (AnchorFilter)super.clone();
    // Clones the anchored phrase. The superclass clone has already rebuilt the parameter list.
    clone.phrase = phrase != null ? phrase.clone() : null;
    return clone;
  }
  
  @Override
  public int hashCode() {
    int hc = super.hashCode() * 4423;
    if (mode != null) {
      // Adding 1 to the ordinal keeps the first mode from hashing the same as a null mode.
      hc += (mode.ordinal() + 1) * 31;
    }
    if (phrase != null) {
      hc += phrase.hashCode();
    }
    return hc;
  }
  
  @Override
  public boolean equals(Object other) {
    if (other instanceof AnchorFilter && super.equals(other)) {
      AnchorFilter that = (AnchorFilter)other;
      // Enum constants compare exactly by identity.
      return mode == that.mode && ObjectUtils.equals(phrase, that.phrase);
    }
    return false;
  }

  @Override
  public void toString(StringBuilder buffer, boolean compact) {
    buffer.append(mode.name()).append('(');
    phrase.toString(buffer, compact);
    // Passes true because the phrase was written first, so the first parameter needs a comma
    // before it.
    appendParameters(buffer, compact, true);
    buffer.append(')');
  }
}
