package com.bradato.sdk.search.query.phrase;

import com.bradato.util.query.PhraseHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A {@code MultiTermPhrase} is a phrase composed of an ordered list of child phrases, such as
 * {@link PhraseNear} and {@link PhraseOr}.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({PhraseNear.class, PhraseOr.class})
public abstract class MultiTermPhrase extends Phrase {
  
  private static final long serialVersionUID = 1L;

  /**
   * The child phrases, or null until the first one is added.
   */
  protected List<Phrase> terms;
  
  /**
   * Default constructor
   */
  protected MultiTermPhrase() {
  }
  
  /**
   * Constructor
   * @param terms Text terms, each added as a {@link SearchTerm}
   */
  protected MultiTermPhrase(String ... terms) {
    for (String term : terms) {
      addTerm(term);
    }
  }
  
  /**
   * Constructor
   * @param terms Phrase terms
   */
  protected MultiTermPhrase(Phrase ... terms) {
    for (Phrase term : terms) {
      addTerm(term);
    }
  }
  
  /**
   * Constructor
   * @param term1 First phrase
   * @param term2 Second phrase
   */
  protected MultiTermPhrase(Phrase term1, Phrase term2) {
    // Null phrases are skipped, so the result may have one child or none.
    addTerm(term1);
    addTerm(term2);
  }
  
  /**
   * Constructor
   * @param terms Phrase terms
   * @param position The first term of interest
   * @param length The number of terms of interest
   */
  protected MultiTermPhrase(Phrase [] terms, int position, int length) {
    addTerms(terms, position, length);
  }
  
  /**
   * Constructor
   * @param terms Phrase terms
   */
  protected MultiTermPhrase(List<Phrase> terms) {
    addTerms(terms);
  }
  
  /**
   * Adds a text term as a {@link SearchTerm}.
   * @param text The term text
   */
  public void addTerm(String text) {
    addTerm(new SearchTerm(text));
  }
  
  /**
   * Adds a child phrase. A null phrase (such as {@code NULL()}) is not added.
   * @param term The phrase
   */
  public void addTerm(Phrase term) {
    if (term != null) {
      if (terms == null) {
        terms = new ArrayList<Phrase>();
      }
      terms.add(term);
    }
  }
  
  /**
   * Adds {@code length} phrases starting at {@code position}.
   * @param terms The phrases
   * @param position The first phrase of interest
   * @param length The number of phrases of interest
   */
  public void addTerms(Phrase [] terms, int position, int length) {
    // position + length must not pass the end of the array. Otherwise
    // ArrayIndexOutOfBoundsException is thrown after the earlier phrases have already been added.
    // Null entries are skipped.
    for (int i = position; i < position + length; ++i) {
      addTerm(terms[i]);
    }
  }
  
  /**
   * Adds each of the phrases in order; a null list adds nothing.
   * @param terms The phrases
   */
  public void addTerms(List<Phrase> terms) {
    if (terms != null) {
      // A copy guards against a list that is this phrase's own
      for (Phrase term : new ArrayList<Phrase>(terms)) {
        addTerm(term);
      }
    }
  }
  
  /**
   * Gets the child phrases.
   * @return The live list of children, or an empty list when there are none
   */
  public List<Phrase> getTerms() {
    // The empty list is immutable and adding to it throws, so add children through addTerm.
    return terms != null ? terms : Collections.<Phrase>emptyList();
  }
  
  /**
   * Gets the number of child phrases.
   */
  public int size() {
    return terms != null ? terms.size() : 0;
  }
  
  /**
   * The start offset of the first child, or 0 when there are none.
   */
  @Override
  public int getStartOffset() {
    // size() covers a null list as well as an empty one.
    return size() != 0 ? terms.get(0).getStartOffset() : 0;
  }
  
  /**
   * The end offset of the last child, or 0 when there are none.
   */
  @Override
  public int getEndOffset() {
    return size() != 0 ? terms.get(terms.size() - 1).getEndOffset() : 0;
  }
  
  /**
   * Children the handler removes are dropped; with none left the whole phrase is removed.
   */
  @Override
  public Phrase rewriteChildren(PhraseHandler handler) {
    if (terms == null) {
      return this;
    }
    // The array is sized for every child, but only the first length slots are filled when the
    // handler removes some.
    Phrase[] rewrites = new Phrase[terms.size()];
    boolean changed = false;
    int length = 0;
    for (Phrase term : terms) {
      Phrase rewrite = handler.handlePhrase(term);
      // A removed child counts as a change, so removing even one child gives a new phrase.
      changed |= rewrite != term;
      if (rewrite != null) {
        rewrites[length++] = rewrite;
      }
    }
    if (!changed) {
      // Compared by identity, so a handler that returns an equal but new child still causes a
      // copy.
      return this;
    } else if (length == 0) {
      // With every child removed, null removes this phrase from its parent as well.
      return null;
    } else {
      // For example, three children with the second one removed give length 2 and rewrites [a',
      // c', null].
      return clone(rewrites, length);
    }
  }
  
  /**
   * Creates a phrase of the same kind and settings as this one, with parameters copied, holding
   * the first {@code length} of the given terms.
   * @param terms The new terms
   * @param length The number of terms to use
   * @return The new phrase
   */
  protected abstract Phrase clone(Phrase[] terms, int length);
  
  @Override
  public MultiTermPhrase clone() {
    // The children are cloned so the copy shares no subtree with the original.
    MultiTermPhrase clone = (MultiTermPhrase)super.clone();
    if (terms != null) {
      clone.terms = new ArrayList<Phrase>(terms.size());
      for (Phrase term : terms) {
        clone.terms.add(term.clone());
      }
    }
    return clone;
  }
  
  @Override
  public int hashCode() {
    int hc = super.hashCode() * 7019;
    if (terms != null) {
      for (Phrase term : terms) {
        // The hash depends on order, unlike the parameter hash, to match the ordered list
        // comparison in equals.
        hc = hc * 31 + term.hashCode();
      }
    }
    return hc;
  }
  
  /**
   * The children must be equal and in the same order; no children and an empty list are alike.
   */
  @Override
  public boolean equals(Object other) {
    if (other instanceof MultiTermPhrase && super.equals(other)) {
      MultiTermPhrase that = (MultiTermPhrase)other;
      return getTerms().equals(that.getTerms());
    }
    return false;
  }
}
