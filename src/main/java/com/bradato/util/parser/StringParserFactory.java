package com.bradato.util.parser;

import com.bradato.sdk.esb.CgiRequest;
import com.bradato.sdk.esb.MessageMetadata;
import com.bradato.util.parser.StringParser.TokenType;

/**
 * Factory class to create <code>StringParser</code> instances.
 */
public final class StringParserFactory {
  /**
   * Default factory instance that accepts the common token types.
   */
  protected static final StringParserFactory DEFAULT_INSTANCE = new StringParserFactory(
      TokenType.COMMA, TokenType.TILDA, TokenType.CARET, TokenType.COLON, 
      TokenType.LPAREN, TokenType.RPAREN, TokenType.LSQUARE, TokenType.RSQUARE, 
      TokenType.LCURLY, TokenType.RCURLY, TokenType.EQ, TokenType.NE, TokenType.LT, 
      TokenType.GT, TokenType.LE, TokenType.GE, 
      TokenType.INTEGER, TokenType.FLOAT, TokenType.DATE, TokenType.STRING);
  /**
   * Flags with no token types accepted.
   */
  private static final long DEFAULT_FLAGS = createFlags();
  /**
   * 64-bit flags indicating which token types this parser accepts.
   */
  private final long flags;

  /**
   * Constructs a StringParser factory from a list of token types.
   * @param types The accepted <code>StringParser.TokenType</code> values.
   * @see #DEFAULT_INSTANCE
   */
  public StringParserFactory(TokenType ... types) {
    flags = createFlags(types);
  }

  /**
   * Constructs a new StringParser instance from the specified string.
   * @param value The string to parse.
   * @return The new StringParser instance.
   */
  public StringParser getParser(String value) {
    return new StringParser(value, flags, null, null);
  }

  /**
   * Constructs a new StringParser instance from the specified string and metadata map.
   * @param value The string to parse.
   * @param metas The metadata map to use when resolving macro references in the specified string.
   * @return The new StringParser instance.
   */
  public StringParser getParser(String value, MessageMetadata metas) {
    return new StringParser(value, flags, null, metas);
  }

  /**
   * Constructs a new StringParser instance from the specified string and cgi request.
   * @param value The string to parse.
   * @param cgi The cgi map to use when resolving macro references in the specified string.
   * @return The new StringParser instance.
   */
  public StringParser getParser(String value, CgiRequest cgi) {
    return new StringParser(value, flags, cgi, null);
  }
  
  /**
   * Creates the 64-bit flags from the specified token types.
   * @param types The set of accepted <code>StringParser.TokenType</code> values.
   * @return The 64-bit flags indicating which token types are accepted.
   */
  private static long createFlags(TokenType ... types) {
    long flags = 0;
    for (TokenType type : types) {
      // Each type sets the bit at its ordinal; types with ordinals 0 and 3 give flags 0b1001 = 9.
      // Duplicates are harmless since OR is idempotent.
      flags |= (1L << type.ordinal());
    }
    return flags;
  }
}
