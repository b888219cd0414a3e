package com.bradato.sdk.search.query.phrase;

import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A {@code FuzzyTerm} is a {@link PhraseTerm} matching terms similar to its text, written as
 * {@code text~N}, where N is the required similarity from 0 to 100.
 * 
 * <p>When it carries annotations, offsets or parameters other than a boost, it is written as
 * {@code FUZZY(text, similarity=N, ...)}.</p>
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class FuzzyTerm extends PhraseTerm {
  
  private static final long serialVersionUID = 1L;

  /**
   * The similarity used when none is given, as for a bare {@code text~}.
   */
  private static final int DEFAULT_SIMILARITY = 50;
  
  /**
   * The term text
   */
  private String text;
  
  /**
   * The required similarity, from 0 to 100
   */
  private int similarity = DEFAULT_SIMILARITY;

  /**
   * Default constructor
   */
  public FuzzyTerm() {
  }
  
  /**
   * Constructor
   * @param term Term to copy
   */
  public FuzzyTerm(SearchTerm term) {
    // Offsets and annotations are copied by the superclass; parameters (such as a boost given
    // before the '~') are not.
    super(term);
    // Only the text is taken from the term. The similarity keeps its default of 50 until it is
    // set.
    text = term.getText();
  }
  
  /**
   * A missing value sets the default similarity.
   */
  @Override
  public void setParameter(String name, Object value) {
    if ("similarity".equalsIgnoreCase(name)) {
      // Handled before the superclass, so a null value resets the similarity to 50 instead of
      // removing a parameter. The value is kept in a field and never appears in parameters().
      setSimilarity(parseIntParameter(value, DEFAULT_SIMILARITY));
    } else {
      super.setParameter(name, value);
    }
  }

  /**
   * There is no range check; values outside 0 to 100 are stored and written as they are.
   */
  public void setSimilarity(int value) {
    similarity = value;
  }
  
  @Override
  public int hashCode() {
    int hc = (super.hashCode() * 2927) + similarity;
    return text != null ? hc + text.hashCode() : hc;
  }
  
  @Override
  public boolean equals(Object other) {
    if (other instanceof FuzzyTerm && super.equals(other)) {
      FuzzyTerm that = (FuzzyTerm)other;
      return similarity == that.similarity && ObjectUtils.equals(text, that.text);
    }
    return false;
  }
  
  @Override
  public FuzzyTerm clone() {
    return (FuzzyTerm)super.clone();
  }

  @Override
  public void toString(StringBuilder buffer, boolean compact) {
    // The short form holds only the text, the similarity and a boost. Any annotation, any offset
    // outside compact mode, or any parameter other than boost needs FUZZY(...).
    boolean plain = annotations == 0 && (compact || (startOffset == 0 && endOffset == 0)) &&
        (parameters == null || containsOnlyBoost());
    if (plain) {
      // text~N, then ^N for a boost; QueryParsers applies both modifiers to the fuzzy term
      appendText(buffer);
      buffer.append('~').append(similarity);
      if (parameters != null) {
        // Here parameters holds only the boost, which is never 100. For example, a boost of 200
        // gives text~50^200.
        buffer.append('^').append(getBoost());
      }
    } else {
      buffer.append("FUZZY(");
      appendText(buffer);
      // The default of 50 is left out, so FUZZY(text) reads as similarity 50.
      if (similarity != DEFAULT_SIMILARITY) {
        buffer.append(", similarity=").append(similarity);
      }
      // Passes true because the text was already written.
      appendParameters(buffer, compact, true);
      buffer.append(')');
    }
  }
  
  private void appendText(StringBuilder buffer) {
    if (text != null) {
      ModelStringUtils.quoteQueryTerm(buffer, text);
    } else {
      // A null text is written as an empty quoted term, so the output always contains a term.
      buffer.append("\"\"");
    }
  }
}
