package com.bradato.sdk.token;

import java.util.Locale;

public abstract class TokenSink {

    /**
     * An increment of 1 moves to the next position; 0 would stack the token on the current one.
     */
    protected static final int DEFAULT_POSITION_INCREMENT = 1;

    public void startScope( String name ) {
        startScope( name, 0 );
    }

    /**
     * Calls {@link #add(Token, int)}
     * <ol>
     * <li> with the specified name
     * <li> with positional increment 1
     * <li> with {@link Token#setStartOffset(int)} and {@link Token#setEndOffset(int)} to the specified offset
     * <li> with the {@link TokenAnnotation#SCOPE_START} and {@link TokenAnnotation#TOKENIZED} annotations
     * </ol>
     * @param name The name of the scope
     * @param startOffset the 0-based character offset where the scope started
     */
    public void startScope( String name, int startOffset ) {
      // Start and end are equal, so the token is zero-width and TokenList.getStartOffset and
      // getEndOffset skip it.
      Token t = new Token( name );
      t.setStartOffset( startOffset );
      t.setEndOffset( startOffset );
      t.setAnnotation( TokenAnnotation.SCOPE_START );
      t.setAnnotation(TokenAnnotation.TOKENIZED);
      add( t, DEFAULT_POSITION_INCREMENT );
    }

    /**
     * Calls {@link #add(Token, int)}
     * <ol>
     * <li> with the locale's language tag, or an empty string for a null locale
     * <li> with positional increment 1
     * <li> with the {@link TokenAnnotation#LOCALE}, {@link TokenAnnotation#TOKENIZED} and {@link TokenAnnotation#NOT_INDEXED} annotations
     * </ol>
     * <b>Note:</b> This method does not set {@link Token#setStartOffset(int)} or {@link Token#setEndOffset(int)}; the caller may change them.
     * @param locale The locale of the language region.
     * @return the token that was added
     */
    public Token startLanguageRegion( Locale locale ) {
      // A null locale gives a token with empty text rather than an exception.
      String lang = locale != null ? locale.toLanguageTag() : "";
      Token t = new Token( lang );
      t.setAnnotation( TokenAnnotation.LOCALE );
      t.setAnnotation(TokenAnnotation.TOKENIZED);
      t.setAnnotation( TokenAnnotation.NOT_INDEXED );
      add( t, DEFAULT_POSITION_INCREMENT );
      // Returned so the caller can set offsets after adding; TokenList links this same instance
      // instead of a copy.
      return t;
    }

    public void endScope( String name ) {
        endScope( name, 0 );
    }

    /**
     * Calls {@link #add(Token, int)}
     * <ol>
     * <li> with the specified name
     * <li> with positional increment 1
     * <li> with {@link Token#setStartOffset(int)} and {@link Token#setEndOffset(int)} to the specified offset
     * <li> with the {@link TokenAnnotation#SCOPE_END} and {@link TokenAnnotation#TOKENIZED} annotations
     * </ol>
     * @param name The name of the scope
     * @param endOffset the 0-based character offset where the scope ended
     */
    public void endScope( String name, int endOffset ) {
      Token t = new Token( name );
      t.setStartOffset( endOffset );
      t.setEndOffset( endOffset );
      t.setAnnotation( TokenAnnotation.SCOPE_END );
      t.setAnnotation(TokenAnnotation.TOKENIZED);
      add( t, DEFAULT_POSITION_INCREMENT );
    }

    /**
     * Add a term using the default position increment (1).
     * @param t
     *          the term to add (must not be null)
     */
    public final void add(String t) {
      add(new Token(t), DEFAULT_POSITION_INCREMENT);
    }

    /**
     * Add a term using a custom position increment.
     * @param t
     *          the token to add (must not be null)
     * @param increment
     *          the position increment (must be positive greater than or equal
     *          to 0)
     */
    public final void add(String t, int increment) {
      add(new Token(t), increment);
    }

    /**
     * Add a token using the default position increment (1).
     * @param t
     *          the token to add (must not be null)
     */
    public final void add(Token t) {
      add(t, DEFAULT_POSITION_INCREMENT);
    }

    /**
     * Add a token using a custom position increment.
     * @param t
     *          the token to add (must not be null)
     * @param increment
     *          the position increment (must be positive)
     */
    public abstract void add(Token t, int increment);

    /**
     * Add clones of the tokens of another token list to this one, the first
     * with the default position increment (1).
     * @param tokens
     *          the token list to add (must not be null)
     */
    public final void add(TokenList tokens) {
      add(tokens, DEFAULT_POSITION_INCREMENT);
    }

    /**
     * Add clones of the tokens of another token list to this one. The first
     * token is added with the specified increment, the others keep their own
     * increments.
     */
    public void add(TokenList tokens, int increment) {
      // Tokens are cloned, so later changes to tokens in either list do not affect the other.
      TokenList.Element e = tokens.head;
      if(e != null) {
        // Capturing the tail first bounds the loop to the source's original elements, so a list
        // added to itself stops after one copy instead of reading its own new tokens.
        final TokenList.Element tail = tokens.tail;
        // Only the first token takes the caller's increment; the rest keep their own, so stacked
        // tokens stay stacked.
        Token t = e.value.clone();
        // add the head token first with the increment of wherever the other list is being inserted
        add(t, increment);

        // continue through the remainder of the list tokens with their own increments
        e = e.next;
        while(e!=tail.next) {
          t = e.value.clone();
          add(t, e.increment);
          e = e.next;
        }
      }
    }

    /**
     * Add a term to the end of this list using the default position increment
     * (1). This may be used as a fluent API to collect tokens as in:
     *
     * <pre>
     * TokenList list = new TokenList().append(&quot;token1&quot;).append(&quot;token2&quot;)
     * </pre>
     *
     * @param t
     *          the token to add (must not be null)
     * @see #add(String)
     */
    public TokenSink append(String t) {
      add(new Token(t), DEFAULT_POSITION_INCREMENT);
      return this;
    }

    /**
     * Add a term to the end of this list using a custom position increment.
     * This may be used as a fluent API to collect tokens as in:
     *
     * <pre>
     * TokenList list = new TokenList().append(&quot;token1&quot;, 1).append(&quot;token2&quot;, 1)
     * </pre>
     *
     * @param t
     *          the token to add (must not be null)
     * @param increment -
     *          the position increment (must be positive)
     * @see #add(String, int)
     */
    public TokenSink append(String t, int increment) {
      add(new Token(t), increment);
      return this;
    }

    /**
     * Add a token to the end of this list using the default position increment
     * (1). This may be used as a fluent API to collect tokens as in:
     *
     * <pre>
     * TokenList list = new TokenList().append(token1).append(token2)
     * </pre>
     *
     * @param t
     *          the token to add (must not be null)
     * @see #add(Token)
     */
    public TokenSink append(Token t) {
      add(t, DEFAULT_POSITION_INCREMENT);
      return this;
    }

    /**
     * Add a token to the end of this list using a custom position increment.
     * This may be used as a fluent API to collect tokens as in:
     *
     * <pre>
     * TokenList list = new TokenList().append(token1).append(token2)
     * </pre>
     *
     * @param t
     *          the token to add (must not be null)
     * @param increment
     *          the position increment (must be positive)
     * @see #add(Token, int)
     */
    public TokenSink append(Token t, int increment) {
      add(t, increment);
      return this;
    }

}
