package com.bradato.sdk.token;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the positions of a {@link TokenList}. The head always opens a position; every
 * later token with a non-zero increment opens the next one.
 * 
 * <p>Tokens may be removed from the position last returned (see
 * {@link Position#remove(TokenAnnotation)}) while iterating.</p>
 */
public final class PositionIterator implements Iterator<Position> {
  
  //The containing list.
  private final TokenList tokens;
  
  //The element that opens the next position, or null at the end.
  private TokenList.Element next;
  
  /**
   * Constructor.
   */
  public PositionIterator(TokenList tokens) {
    this.tokens = tokens;
    // An empty list has a null head, so hasNext is false at once.
    this.next = tokens.head;
  }

  @Override
  public boolean hasNext() {
    return next != null;
  }

  @Override
  public Position next() {
    if(next == null) throw new NoSuchElementException();
    TokenList.Element head = next;
    // Skips the tokens stacked with increment 0; the first token with a non-zero increment ends
    // this position.
    TokenList.Element end = head.next;
    while(end != null && end.increment == 0)
      end = end.next;
    // Set before the position is returned, so removals inside it do not change where the next one
    // starts.
    next = end;
    return new Position(tokens, head, end);
  }
}
