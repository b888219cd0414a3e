package com.bradato.sdk.token;

/**
 * An object holding a set of token annotations, stored as a bit mask.
 * 
 * @see TokenAnnotation
 * 
 */
public interface TokenAnnotationSet {

  /**
   * Get the bit mask for the entire set of annotations on this token.
   * @return
   */
  public long getAnnotations();

  /**
   * Replace the entire set of annotations with the given bit mask.
   */
  public void setAnnotations(long mask);

  
  /**
   * Set an annotation.
   */
  public void setAnnotation(TokenAnnotation annotation);

  
  /**
   * Whether the annotation is set.
   */
  public boolean containsAnnotation(TokenAnnotation annotation);


  /**
   * Clear an annotation.
   */
  public void unsetAnnotation(TokenAnnotation annotation);


}
