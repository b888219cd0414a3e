package com.bradato.sdk.token;

/**
 * A global set of token annotation types.
 * 
 */
public enum TokenAnnotation {

/**
   * Not explicitly tokenized, but available to the index.
   */
  NOT_INDEXED         (0),

  /**
   * Raw surface form token.
   */
  TOKENIZED           (1),

  /**
   * Token locale value.
   */
  LOCALE              (2),

  /**
   * Lemma token form.
   */
  LEMMA               (3),
  
  /**
   * Stem form.
   */
  STEM                (4),
  
  
  /**
   * Part of speech tag mappings.
   */
	NOUN 				        (14),
	PRONOUN				      (15),
	VERB 				        (16),
	ADJECTIVE 			    (17),
	ADVERB 				      (18),
	PREPOSITION 		    (19),
	CONJUNCTION 		    (20),
  INTERJECTION        (21),
    


  /*
   * Stop word token.
   */
  STOPWORD            (23),

  /**
   * Prefix token.
   */
  PREFIX              (24),
  
  /**
   * Suffix token.
   */
  SUFFIX              (25),
  
  /**
   * Token contains a wildcard.
   */
  WILDCARD            (26),
  
  /**
   * This term was produced from a wildcard term.
   */
  WILDCARD_COMPONENT  (27),

  /**
   * Case sensitive token.
   */
  CASE_SENSITIVE      (28),

  /**     
   * Scope start tag.
   */
  SCOPE_START         (29),

  /**
   * Scope end tag.
   */
  SCOPE_END           (30),
  
  /**
   * An element attribute.
   */
  ELEMENT_ATTRIBUTE            (31),
  

  /**    
   * Composite character mappings.
   */
  CHARACTERS          (32),

  /**
   * Do not perform any filter operations on the Token.
   */
  PROTECTED           (35), 
  
  /**
   * A multi-part token or compound.
   */
  MULTIPART           (36);

  
  private final int index;
  private final long mask;
  private final long inverseMask;

  
  TokenAnnotation(int index) {
    this.index = index;
    // Indexes must stay in 0..63, since 1L << index wraps modulo 64 and two constants would then
    // share a bit.
    this.mask = 1L << index;
    // Precomputed so unsetAnnotation can clear a bit with a single AND.
    this.inverseMask = ~mask;
  }

  /**
   * Get the numeric index of this bit attribute. The index is used to orient the bit
   * within the long.
   */
  public int index() {
    return index;
  }

  /**
   * Get the mask used to represent this map flag in the mask.
   */
  public long mask() {
    return mask;
  }

  
  /**
   * Provides the inverse of the mask.
   */
  public long inverseMask() {
    return inverseMask;
  }

  
  /**
   * Return the combined mask for all provided annotations.
   * @param annotations
   * @return
   */
  public static long mask(TokenAnnotation...annotations) {
    // With no arguments the result is 0, the empty set.
    long value = 0L;
    for(TokenAnnotation a : annotations) {
      value |= a.mask();
    }
    return value;
  }

  
}
