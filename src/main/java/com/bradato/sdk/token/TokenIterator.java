package com.bradato.sdk.token;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A smart iterator for iterating over tokens and inserting
 * new tokens.
 * 
 */
public final class TokenIterator extends TokenSink implements Iterator<Token> {
  
  
  //The containing list.
  private final TokenList tokens;
  
  //The current position iterated, if any.
  private TokenList.Element ptr;
  
  //Increment token.
  private TokenList.Element current;

  
  
  /**
   * Constructor.
   */
  protected TokenIterator(TokenList tokens) {
    this.tokens = tokens;
    this.ptr = null;
  }
  

  @Override
  public boolean hasNext() {
    // A null ptr means nothing has been returned yet or an add was made at the head; iteration
    // then starts or resumes at the list head.
    return ptr == null ? tokens.head != null : ptr.next != null;
  }

  @Override
  public Token next() {
    current = ptr == null ? tokens.head : ptr.next;
    // current is already null here, so a failed next() leaves get, set and remove without a
    // current token.
    if(current == null) throw new NoSuchElementException();
    //Set the next position.
    ptr = current;
    return current.value;
  }
  
  
  /**
   * Get the next token if there is one without advancing
   * the iterator.
   * @return
   */
  public Token getNext() {
    TokenList.Element element = ptr == null ?  tokens.head : ptr.next;
    return element==null ? null : element.value;
  }
  
  
  /**
   * Get the position increment of the next token.
   * @return
   */
  public int getNextPositionIncrement() {
    // The next element is found as in getNext(); only at the end is there none.
    TokenList.Element element = ptr == null ? tokens.head : ptr.next;
    if(element == null) throw new NoSuchElementException();
    return element.increment;
  }
  
  
  /**
   * Get the increment for the token.
   * @return
   */
  public int getPositionIncrement() {
    try {
      return current.increment;
    } catch(NullPointerException e) {
      throw new IllegalStateException();
    }
  }
  
  /**
   * Set the increment for the token.
   */
  public void setPositionIncrement(int increment) {
    // An increment of 0 is allowed, putting the token at the same position as the one before it.
    if(increment < 0) throw new IllegalArgumentException("Increment must be >= 0");
    if(current != null) {
      current.increment = increment;
    } else throw new IllegalStateException();
  }
  
  
  /**
   * Set the current token.
   */
  public void set(String t) {
    set(new Token(t));
  }

  /**
   * Set the current token.
   */
  public void set(Token t) {
    if(t != null) {
      try {
        // Replaces the token in the current element; the element and its increment stay the same.
        current.value = t;
      } catch(NullPointerException e) {
        throw new IllegalStateException();
      }
    } else {
      throw new IllegalArgumentException("Token cannot be null");
    }
  }
  
  
  /**
   * Add a new token at the current position.
   */
  @Override
  public void add(Token t, int increment) {
    if(ptr == null) {
      // Inserts before the old head, and the new element becomes ptr, so the next call to next()
      // returns the token that followed it.
      ptr = tokens.add(t, null, tokens.head, increment);
    } else {
      ptr = tokens.add(t, ptr, ptr.next, increment);
    }
    // Clearing current after the insert makes set, remove and getPositionIncrement throw until
    // next() is called again.
    current = null;
  }
  
  /**
   * Remove current token.
   */
  @Override
  public void remove() {
    try {
        // Keeps whatever the list returns as the new ptr, so iteration continues from there. A
        // second remove without next() fails because current is null.
        ptr = tokens.remove(current);
    } catch(NullPointerException e) {
      throw new IllegalStateException();
    }
    current = null;
  }
  
  
  

  /**
   * Capture the current iterator state.
   * @return
   */
  public State getState() {
    State state = new State(tokens);
    state.ptr = this.ptr;
    state.current = this.current;
    return state;
  }
  
  
  

  /**
   * Save the current iterator state into the given state.
   */
  public void saveState(State state) {
    // A state can only be shared between iterators over the same list, checked by identity.
    if(state != null && state.tokens == this.tokens) {
      state.ptr = this.ptr;
      state.current = this.current;      
    } else {
      throw new IllegalStateException("Illegal state provided");
    }
  }
  
  
  /**
   * Restore the iterator from the given state.
   */
  public void restoreState(State state) {
    if(state != null && state.tokens == this.tokens) {
      this.current = state.current;
      this.ptr = state.ptr;
    } else {
      throw new IllegalStateException("Illegal state provided");
    }
  }
  
  
  /**
   * Internal state of the iterator.
   * 
   * One can shuffle between iterators hooked to the same list by
   * saving and restoring iterator states.
   */
  public static final class State  {
    //List parent.
    private final TokenList tokens;
    
    //Iteration pointer.
    private TokenList.Element ptr;
    
    //State of increment.
    private TokenList.Element current;
    
    /**
     * Only creatable by the iterator.
     * @param tokens
     */
    private State(TokenList tokens) {
      this.tokens = tokens;
    }
    
    /**
     * Copies the other state.
     */
    public void copyState(State other) {
      if(other != null && other.tokens == this.tokens) {
        this.ptr = other.ptr;
        this.current = other.current;      
      } else {
        throw new IllegalStateException("Illegal state provided");
      }
    }
  }
  
}
