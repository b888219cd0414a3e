package com.bradato.sdk.search.query.phrase;

import com.bradato.sdk.token.TokenAnnotation;
import com.bradato.sdk.token.TokenAnnotationSet;
import com.bradato.util.query.PhraseHandler;

import java.util.EnumSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A {@code PhraseTerm} is a "leaf" query term that has no child phrases.
 * 
 * <p>A {@code PhraseTerm} carries the start and end offsets of its source term
 * in the source text, and a set of token annotations.</p>
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({FuzzyTerm.class, SearchTerm.class, RegexTerm.class, WildcardTerm.class, TermRange.class})
public abstract class PhraseTerm extends Phrase implements TokenAnnotationSet {
  
  /**
   * The word start offset   
   */
  protected int startOffset;
  
  /**
   * The word end offset 
   */
  protected int endOffset;
  
  /**
   * The current token annotations for this term
   */
  protected long annotations = 0;

  /**
   * Default constructor
   */
  protected PhraseTerm() {
  }
  
  /**
   * Constructor
   * @param annotation Token annotation
   */
  protected PhraseTerm(TokenAnnotation annotation) {
    // Annotations are held as a bit mask, one bit per TokenAnnotation.
    annotations = annotation.mask();
  }
  
  /**
   * Constructor 
   * @param annotation Token annotations
   */
  protected PhraseTerm(TokenAnnotation ... annotation) {
    // Masks are OR-ed together, so duplicate annotations are harmless and an empty argument list
    // leaves the mask at 0.
    for (TokenAnnotation tokenAnnotation : annotation) {
      this.annotations |= tokenAnnotation.mask();
    }
  }
  
  /**
   * Constructor
   * @param base The base to copy
   */
  protected PhraseTerm(PhraseTerm base) {
    // Offsets and annotations are copied, but parameters are not; callers copy those separately.
    startOffset = base.startOffset;
    endOffset = base.endOffset;
    annotations = base.annotations;
  }

  @Override
  public void setParameter(String name, Object value) {
    // The name is dereferenced, so a null name throws NullPointerException. A missing value sets
    // the offset to 0.
    if (name.equalsIgnoreCase("startOffset")) {
      startOffset = parseIntParameter(value, 0);
    } else if (name.equalsIgnoreCase("endOffset")) {
      endOffset = parseIntParameter(value, 0);
    } else {
      super.setParameter(name, value);
    }
  }
  
  @Override
  public int getStartOffset() {
    return startOffset;
  }

  public void setStartOffset(int value) {
    startOffset = value;
  }

  @Override
  public int getEndOffset() {
    return endOffset;
  }

  public void setEndOffset(int value) {
    endOffset = value;
  }
  
  @Override
  public long getAnnotations() {
    return annotations;
  }

  @Override
  public void setAnnotations(long value) {
    annotations = value;
  }

  /**
   * Sets the value of the {@link TokenAnnotation} as being present.
   * @param value The annotation value
   */
  @Override
  public void setAnnotation(TokenAnnotation value) {
    annotations |= value.mask();
  }
  
  /**
   * Tests whether a specific {@link TokenAnnotation} is set as being present.
   * @param value The annotation value to test
   * @return Returns {@code true} if the specified {@link TokenAnnotation} 
   * is present; otherwise {@code false}. 
   */
  @Override
  public boolean containsAnnotation(TokenAnnotation value) {
    return (annotations & value.mask()) != 0;
  }
  
  /**
   * Unsets a specific annotation
   * @param value The annotation to unset
   */
  @Override
  public void unsetAnnotation(TokenAnnotation value) {
    // Only the bit for this annotation is cleared; the others are left as they were.
    annotations &= value.inverseMask();
  }
  
  /**
   * Computes the gap between the start offset of this term and the end offset
   * of a previous phrase term (never negative).
   * @param previous The previous phrase term
   * @return The gap between the two terms, 0 if there is no previous term, or 1 if
   * either term has no real offsets in the source text.
   */
  public int offsetGap(PhraseTerm previous) {
    // If previous spans 0 to 5 and this term spans 8 to 12, the gap is 3. Overlapping terms give
    // 0. A term with start >= end has no real position, so the gap is 1.
    if(previous == null) {
      // We must be the first term
      return 0;
    }
    if(startOffset < endOffset && previous.startOffset < previous.endOffset) {
      return Math.max(0, startOffset - previous.endOffset);
    } else {
      // One or both of us is not real text, and doesn't 
      // actually correspond to position in the document.
      return 1;
    }
  }
  
  @Override
  public boolean containsParameters(boolean compact) {
    // Compact output omits offsets, which matches appendParameters, so offsets alone do not count
    // as parameters there.
    if (compact) {
      return annotations != 0 || super.containsParameters(compact);
    } else {
      return annotations != 0 || this.startOffset != 0 || this.endOffset != 0 || super.containsParameters(compact);
    }
  }
  
  @Override
  void appendParameters(StringBuilder buffer, boolean compact, boolean append) {
    if (annotations != 0) {
      // Annotations are listed in enum declaration order. The append flag records whether a
      // separator is needed and is passed on to the superclass.
      for(TokenAnnotation tokenAnnotation : EnumSet.allOf(TokenAnnotation.class)) {
        if((annotations & tokenAnnotation.mask()) != 0) {
          if(append) {
            buffer.append(", ");
          }
          buffer.append(tokenAnnotation);
          append = true;
        }
      }
    }
    if (!compact) {
      if (this.startOffset != 0 || this.endOffset != 0) {
        if (append) {
          buffer.append(", ");
        }
        buffer.append("startOffset=").append(this.startOffset);
        buffer.append(", endOffset=").append(this.endOffset);
        append = true;
      }
    }
    super.appendParameters(buffer, compact, append);
  }
  
  @Override
  public Phrase rewriteChildren(PhraseHandler handler) {
    // Terminal phrase
    return this;
  }
  
  // Neither annotations nor offsets are hashed. Equals compares annotations but not offsets, so
  // terms that differ only in offsets are equal.
  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof PhraseTerm && super.equals(other)) {
      PhraseTerm that = (PhraseTerm)other;
      return this.annotations == that.annotations;
    }
    return false;
  }
}
