package com.bradato.sdk.token;

import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.PhraseOr;

/**
 * One position of a {@link TokenList}: a token with a non-zero increment (or the head) and the
 * tokens stacked on it with an increment of 0.
 * 
 * @see PositionIterator
 */
public final class Position {
  
  //The containing list.
  private final TokenList tokens;
  
  //The first element of the position, null once all its tokens are removed.
  private TokenList.Element head;
  
  //The first element past the position (the start of the next one), or null at the end.
  private final TokenList.Element end;
  
  /**
   * Only created by the iterator.
   */
  Position(TokenList tokens, TokenList.Element head, TokenList.Element end) {
    this.tokens = tokens;
    this.head = head;
    this.end = end;
  }
  
  /**
   * Get the first token of this position.
   * @return The first token, or null if all were removed
   */
  public Token get() {
    return head == null ? null : head.value;
  }
  
  /**
   * Remove the tokens of this position that carry the annotation. A token left first takes over
   * the position increment. When no token is left the increment moves to the next position, so
   * the positions after it keep their place (the gap shows as a larger increment).
   * @param annotation The annotation to look for
   */
  public void remove(TokenAnnotation annotation) {
    if(head == null)
      return;
    // Read before the loop, because the head itself may be removed.
    final int increment = head.increment;
    TokenList.Element first = null;
    TokenList.Element e = head;
    while(e != end) {
      // Read before remove, which unlinks the element.
      TokenList.Element next = e.next;
      if(e.value.containsAnnotation(annotation))
        tokens.remove(e);
      else if(first == null)
        first = e;
      e = next;
    }
    // For example, if a position with increment 2 loses all its tokens and the next has increment
    // 1, the next gets 3, so its offset is unchanged. At the end of the list there is no next
    // position, and the increment is dropped.
    if(first != null)
      first.increment = increment;
    else if(end != null)
      end.increment += increment;
    // get() and toPhrase() then see the first remaining token, or null.
    head = first;
  }
  
  /**
   * Convert this position to a phrase: the term of a single token, or an OR of the terms of the
   * tokens stacked here.
   * @param offsetBase an absolute offset base to apply to the terms
   * @return The phrase, or null if all tokens were removed
   */
  public Phrase toPhrase(int offsetBase) {
    if(head == null)
      return null;
    // A single token gives its own phrase rather than a one-term OR.
    if(head.next == end)
      return head.value.toPhrase(offsetBase);
    PhraseOr or = new PhraseOr();
    for(TokenList.Element e = head; e != end; e = e.next)
      or.addTerm(e.value.toPhrase(offsetBase));
    return or;
  }
}
