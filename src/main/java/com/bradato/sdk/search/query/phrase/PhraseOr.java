package com.bradato.sdk.search.query.phrase;

import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A {@code PhraseOr} represents logical disjunction of one or more sub phrases in which 
 * at least one of the child phrases must appear in the source document for the parent
 * phrase to match.
 * 
 * <p>A {@code PhraseOr} represents one or more child phrases for which <b>at least 
 * one</b> must match a document for this phrase to match.  If another {@code PhraseOr}
 * is added to a {@code PhraseOr} as a child phrase, its children will be added into
 * this union instead (only if neither {@code PhraseOr} has parameters).</p>
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class PhraseOr extends MultiTermPhrase {
  /**
   * Default constructor
   */
  public PhraseOr() {
  }
  
  /**
   * Constructor
   * @param terms Text terms
   */
  public PhraseOr(String ... terms) {
    super(terms);
  }
  
  /**
   * Constructor
   * @param terms Phrase terms
   */
  public PhraseOr(Phrase ... terms) {
    super(terms);
  }
  
  /**
   * Constructor
   * @param term1 First phrase to match
   * @param term2 Second phrase to match
   */
  public PhraseOr(Phrase term1, Phrase term2) {
    super(term1, term2);
  }
  
  /**
   * Constructor
   * @param terms Phrase terms
   */
  public PhraseOr(List<Phrase> terms) {
    super(terms);
  }
  
  @Override
  protected Phrase clone(Phrase[] terms, int length) {
    // Parameters are copied before the terms are added. If this node has parameters, nested OR
    // terms are kept as children instead of being flattened.
    PhraseOr result = new PhraseOr();
    result.copyParameters(this);
    for (int i = 0; i < length; ++i) {
      result.addTerm(terms[i]);
    }
    return result;
  }
  
  /**
   * Override to break out child disjuncts
   */
  @Override
  public void addTerm(Phrase term) {
    // A child OR is merged only when neither side has parameters, because merging would lose the
    // child's parameters or apply this node's parameters to them. For example, OR(a) plus OR(b, c)
    // gives OR(a, b, c).
    if (term instanceof PhraseOr && term.parameters == null && parameters == null) {
      // If we're adding another OR without parameters into this one, just merge it in
      addTerms(((PhraseOr)term).getTerms());
    } else {
      super.addTerm(term);
    }
  }
  
  @Override
  public int hashCode() {
    return super.hashCode() * 7549;
  }

  @Override
  public boolean equals(Object other) {
    // PhraseOr adds no fields, so equality is the class check plus the superclass state.
    return other instanceof PhraseOr && super.equals(other);
  }
  
  @Override
  public PhraseOr clone() {
    return (PhraseOr)super.clone();
  }
  
  @Override
  public void toString(StringBuilder buffer, boolean compact) {
    buffer.append("OR(");
    if (terms != null) {
      Iterator<Phrase> iter = terms.iterator();
      if (iter.hasNext()) {
        iter.next().toString(buffer, compact);
        while (iter.hasNext()) {
          buffer.append(", ");
          iter.next().toString(buffer, compact);
        }
      }
    }
    appendParameters(buffer, compact, true);
    buffer.append(')');
  }
}
