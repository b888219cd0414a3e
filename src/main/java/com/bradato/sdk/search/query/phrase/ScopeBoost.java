package com.bradato.sdk.search.query.phrase;

import com.bradato.util.ObjectUtils;
import com.bradato.util.query.PhraseHandler;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A {@code ScopeBoost} matches its {@link #term} and boosts the matches that also lie within its
 * {@link #context} phrase, written {@code BOOST(term, context, ...)}.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class ScopeBoost extends Phrase {
  
  private static final long serialVersionUID = 1L;

  /**
   * The phrase to match
   */
  private Phrase term;
  
  /**
   * The phrase within which matches are boosted
   */
  private Phrase context;

  /**
   * Default constructor
   */
  public ScopeBoost() {
  }
  
  /**
   * Constructor
   * @param term The phrase to match
   * @param context The phrase within which matches are boosted
   */
  public ScopeBoost(Phrase term, Phrase context) {
    this.term = term;
    this.context = context;
  }

  /**
   * Offsets come from the matched term only.
   */
  @Override
  public int getStartOffset() {
    return term.getStartOffset();
  }

  @Override
  public int getEndOffset() {
    return term.getEndOffset();
  }
  
  /**
   * A removed term removes the whole phrase; a removed context leaves just the term.
   */
  @Override
  public Phrase rewriteChildren(PhraseHandler handler) {
    Phrase termRewrite = term != null ? handler.handlePhrase(term) : null;
    Phrase contextRewrite = context != null ? handler.handlePhrase(context) : null;
    // The handler handing back the very same children means nothing changed, so this phrase is
    // returned as is and callers can spot an unchanged tree by reference.
    if (termRewrite == term && contextRewrite == context) {
      return this;
    } else if (termRewrite == null) {
      // This is checked before the context, so a removed term drops the phrase even when the
      // context was rewritten.
      return null;
    } else if (contextRewrite == null) {
      return termRewrite;
    } else {
      // copyParameters(this) carries this phrase's parameters over to the rebuilt one.
      ScopeBoost output = new ScopeBoost(termRewrite, contextRewrite);
      output.copyParameters(this);
      return output;
    }
  }
  
  @Override
  public ScopeBoost clone() {
    ScopeBoost clone = (ScopeBoost)super.clone();
    // Each child is cloned rather than shared with the copy.
    clone.term = term != null ? term.clone() : null;
    clone.context = context != null ? context.clone() : null;
    return clone;
  }
  
  @Override
  public int hashCode() {
    // The term is weighted by 31 so that swapping term and context changes the hash; 3037 keeps
    // this class apart from the other phrase kinds.
    int hc = super.hashCode() * 3037;
    if (term != null) {
      hc += term.hashCode() * 31;
    }
    if (context != null) {
      hc += context.hashCode();
    }
    return hc;
  }
  
  @Override
  public boolean equals(Object other) {
    if (other instanceof ScopeBoost && super.equals(other)) {
      ScopeBoost that = (ScopeBoost)other;
      return ObjectUtils.equals(term, that.term) && ObjectUtils.equals(context, that.context);
    }
    return false;
  }

  @Override
  public void toString(StringBuilder buffer, boolean compact) {
    // Written as BOOST(term, context, ...), with any parameters following the context inside the
    // parentheses.
    buffer.append("BOOST(");
    term.toString(buffer, compact);
    buffer.append(", ");
    context.toString(buffer, compact);
    appendParameters(buffer, compact, true);
    buffer.append(')');
  }
}
