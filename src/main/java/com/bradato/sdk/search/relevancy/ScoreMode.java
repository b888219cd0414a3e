package com.bradato.sdk.search.relevancy;

/**
 * The formula used to score the documents a phrase matches. The query language names each mode
 * in lower case (the {@code score} parameter of a phrase query, where {@code default} means
 * {@link #TFIDF}); field expressions name it in upper case.
 */
public enum ScoreMode {
  /** Term frequency times inverse document frequency; the default. */
  TFIDF,
  /** Scored by where in the field the phrase matches. */
  POSITION,
  /** Every match gets the same score. */
  CONSTANT,
  /** BM25 with b = 1 (BM11): term frequency fully normalized by field length. */
  BM11,
  /** BM25 with b = 0 (BM15): term frequency not normalized by field length. */
  BM15
}
