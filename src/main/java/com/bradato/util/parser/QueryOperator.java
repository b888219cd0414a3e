package com.bradato.util.parser;

import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.phrase.ScopeTerm;

import java.text.ParseException;

/**
 * Base class for classes that can construct query operators.
 * @param <T> The operator query type.
 */
public abstract class QueryOperator<T extends Query> extends Operator<T> {
  
  /**
   * Constructs a query operator from the parsed query string with no arguments.
   * The default implementation throws <code>UnsupportedOperationException</code>, meaning arguments are required.
   * @param parser <code>QueryParsers</code> instance that may be used to aid in parsing the <code>StringParser</code>
   * @param scope The current scope term or null for any field.
   * @return The new query operator instance.
   */
  public T parseNoArgs(QueryParsers parser, ScopeTerm scope) {
    // QueryParsers turns this exception into a ParseException saying the operator requires
    // arguments, so overriding it is what makes NAME() legal.
    throw new UnsupportedOperationException();
  }
  
  /**
   * Constructs a query operator from the parsed query string.
   * @param parser <code>QueryParsers</code> instance that may be used to aid in parsing the <code>StringParser</code>
   * @param scope The current scope term or null for any field.
   * @param reader The <code>StringParser</code> instance to read input data from.
   * @return The new query operator instance.
   * @throws ParseException If an error occurs while parsing.
   */
  public abstract Query parse(QueryParsers parser, ScopeTerm scope, StringParser reader) throws ParseException;
  
  /**
   * Constructs a query operator from the parsed query string with a pattern that typically consists
   * of NAME '(' BODY ')' and NAME '(' expression ',' ... ',' name '=' value ',' ... ')'
   * @param parser <code>QueryParsers</code> instance that may be used to aid in parsing the <code>StringParser</code>
   * @param ret The operator query instance being constructed.
   * @param scope The current scope term or null for any field.
   * @param reader The <code>StringParser</code> instance to read input data from.
   * @return The new query operator instance.
   * @throws ParseException if an error occurs while parsing.
   */
  protected T parseArguments(QueryParsers parser, T ret, ScopeTerm scope, StringParser reader) throws ParseException {
    // Arguments are comma separated; the loop always reads at least one argument, so callers reach
    // this method only after ruling out an empty list.
    do {
      if (reader.expectKeyword()) {
        String name = reader.getString();
        int startOffset = reader.startOffset;
        if (reader.expect(StringParser.TokenType.LPAREN)) {
          // Parse 'expression'
          parseArgument(parser, ret, name, startOffset, scope, reader);
        } else if (reader.expect(StringParser.TokenType.EQ)) {
          // Parse 'name = value'
          parseParameter(parser, ret, name, reader, startOffset);
        } else {
          // Parse 'expression'
          addArgument(parser, ret, parser.parseQueryTerm(scope, name, reader));
        }
      } else if (reader.expect(StringParser.TokenType.STRING)) {
        String name = reader.getString();
        int startOffset = reader.startOffset;
        // Only a bare STRING token may name a parameter; it never opens a nested operator, because
        // '(' after a string is not checked here.
        if (reader.expect(StringParser.TokenType.EQ)) {
          // Parse 'name = value'
          parseParameter(parser, ret, name, reader, startOffset);
        } else {
          // Parse 'expression'
          addArgument(parser, ret, parser.parseQueryTerm(scope, name, reader));
        }
      } else {
        // Parse 'expression'
        addArgument(parser, ret, parser.parsePrimitiveQuery(scope, reader));
      }
    } while (reader.expect(StringParser.TokenType.COMMA));
    return ret;
  }
  
  /**
   * Parses an operator argument.
   * @param parser <code>QueryParsers</code> instance that may be used to aid in parsing the <code>StringParser</code>.
   * @param ret The operator query instance being constructed.
   * @param op The parsed operator keyword.
   * @param startOffset The starting offset of the operator.
   * @param scope The current scope term or null for any field.
   * @param reader The <code>StringParser</code> instance to read input data from.
   * @throws ParseException if an error occurs while parsing.
   */
  protected void parseArgument(QueryParsers parser, T ret, String op, int startOffset, ScopeTerm scope, StringParser reader) throws ParseException {
    addArgument(parser, ret, parser.parseQuery(op, startOffset, scope, reader));
  }
  
  /**
   * Adds an argument to an operator query.
   * @param parser <code>QueryParsers</code> instance that may be used to aid in parsing the <code>StringParser</code>
   * @param ret The operator query instance being constructed.
   * @param query The query to be added to the operator.
   */
  protected void addArgument(QueryParsers parser, T ret, Query query) {
    // Subclasses that accept arguments must override this; the default fails so that an operator
    // without argument support rejects arguments rather than silently dropping them.
    throw new UnsupportedOperationException();
  }
  
  @Override
  protected void addAttribute(QueryParsers parser, T ret, String name) {
    // A flag named without a value is stored as Boolean true.
    ret.setParameter(name, true);
  }
  
  @Override
  protected void addParameter(QueryParsers parser, T ret, String name, StringParser reader) throws ParseException {
    // The value may be a string, boolean, number, date or cast, as returned by parseObject.
    ret.setParameter(name, parser.parseObject(reader));
  }
}
