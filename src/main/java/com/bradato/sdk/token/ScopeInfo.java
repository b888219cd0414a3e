package com.bradato.sdk.token;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Class holder for providing a simple visual block of tokens to a function.
 * 
 */
public final class ScopeInfo implements Iterator<Token> {

  /**
   * The range is half-open: head is the first element and tail is the first element past the
   * range, so head == tail means empty.
   */
  private TokenList.Element head = null, tail = null, iter = null;
  /**
   * Stays 1 until next() copies an element's increment.
   */
  private int increment = 1;
  
  /**
   * Create an empty container.
   */
  public ScopeInfo() {
    this(null, null);
  }

  /**
   * @param head
   * @param tail 
   */
  protected ScopeInfo(TokenList.Element head, TokenList.Element tail) {
    this.head = head;
    this.tail = tail;
    this.iter = head;
  }

  /**
   * Reuse the given container for the range, or create a new one if it is null.
   * Returns null if the range is empty.
   * @param reuse
   * @param head
   * @param tail
   * @return
   */
  protected static ScopeInfo reuse(ScopeInfo reuse, TokenList.Element head, TokenList.Element tail) {
    // An empty range yields null, not an empty container, so callers must check for null.
    if(head == tail) return null;
    if(reuse != null) {
	    // The iterator is rewound as well, so a reused container starts iteration at the new head.
	    reuse.iter = head;
	    reuse.head = head;
	    reuse.tail = tail;
	    return reuse;
    }
    return new ScopeInfo(head, tail);
  }
  
  /**
   * Reset the iterator back to the beginning,
   * Note, during normal analysis the iterator will 
   * not be in a valid state and this should be used.
   * 
   * @return
   */
  public ScopeInfo resetIteration() {
    iter = head;
    return this;
  }
  
  @Override
  public boolean hasNext() {
    // Compares by identity with tail; a null tail walks to the end of the linked elements.
    return iter != tail;
  }

  @Override
  public Token next() {
    if(iter != tail) {
      Token token = iter.value;
      // Taken before advancing, so getPositionIncrement() reports the token just returned.
      increment = iter.increment;
      iter = iter.next;
      return token;
    }
    
    throw new NoSuchElementException();
  }
  
  /**
   * Get the current token position increment
   * This is set by the {@link #next()} method
   * @return
   */
  public int getPositionIncrement() {
    return increment;
  }
  
  /**
   * Throws an exception.
   */
  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Does this represent a phrase search (eg., stop words or embedded scopes)
   * 
   * @param scopes
   * @return
   */
  public boolean isPhraseBreak(String...scopes) {
    for(TokenList.Element i = head; i != tail; i = i.next) {
      // An increment above 1 shows a gap, such as a removed stop word, so the range cannot match
      // as a contiguous phrase.
      if(i.increment > 1 || contains(scopes, i.value.getText())) {
        return true;
      }
    }
    return false;
  }

  
  /**
   * Returns true if the string is contained in the array.
   * @param scopes String[] of values to scan.
   * @param search String to search for.
   * @return boolean whether the search is contained in the array.
   */
  private static boolean contains(String[] scopes, String search) {
    // A null text, null scopes or no scopes never matches.
    if(search != null && scopes != null && scopes.length != 0) {
      for(int i=0; i < scopes.length; ++i) {
        if(search.equals(scopes[i])) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Retrieve the scope start count.
   * @return
   */
  public int startScopeCount() {
    int count = 0;
    for(TokenList.Element i = head; i != tail; i = i.next) {
      if(i.value.isScopeStart()) {
        count++;
      }
    }
    return count;
  }
  
  /**
   * Retrieve the scope end count.
   * @return
   */
  public int endScopeCount() {
    int count = 0;
    for(TokenList.Element i = head; i != tail; i = i.next) {
      if(i.value.isScopeEnd()) {
        count++;
      }
    }
    return count;
  }
  
  /**
   * Is this scope string a scope token start.
   * 
   * @param scope
   * @return
   */
  public boolean isScopeStart(String scope) {
    // Start and end tokens with this text cancel each other out; the result is true only when more
    // starts than ends remain open in the range.
    int count = 0;
    Token token;
    for(TokenList.Element i = head; i != tail; i = i.next) {
      if((token=i.value).getText().equals(scope)) {
        if(token.isScopeStart()) count++;
        if(token.isScopeEnd()) count--;
      }
    }
    return count > 0;
  }
  
  /**
   * Is this a scope string an end scope token.
   * 
   * @param scope
   * @return
   */
  public boolean isScopeEnd(String scope) {
      // Starts at 1 as if one scope with this text were already open; true when an end closes it
      // before any nested start is balanced.
      int count = 1;
      Token token;
      for(TokenList.Element i = head; i != tail; i = i.next) {
        if((token=i.value).getText().equals(scope)) {
          if(token.isScopeStart()) count++;
          if(token.isScopeEnd()) count--;
          if(count == 0) return true;
        }
      }
      return false;
  }
  
}
