package com.bradato.util.parser;

import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.QueryParameters;
import com.bradato.sdk.search.query.QueryString;
import com.bradato.sdk.search.query.phrase.FuzzyTerm;
import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.ScopeFilter;
import com.bradato.sdk.search.query.phrase.ScopeTerm;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.sdk.search.query.phrase.TermRange;
import com.bradato.util.DateUtils;

import java.text.ParseException;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * Factory class to create query objects from string query expressions.
 */
public class QueryParsers {
  private final QueryOperators operators;
  
  public QueryParsers() {
    this(QueryOperators.getInstance());
  }
  
  public QueryParsers(QueryOperators operators) {
    this.operators = operators;
  }
  
  /**
   * Returns the default field to be used in case the query does not contain a field specifier.
   * @return The default search field or null to indicate all fields should be searched.
   */
  public String getDefaultSearchField() {
    return null;
  }

  /**
   * Returns TimeZone to be used when calculating dates.
   */
  public TimeZone getTimeZone() {
    return DateUtils.UTC;
  }
  
  /**
   * Parses a query string.
   * @param value The string query.
   * @return The parsed query object.
   */
  public Query parseQuery(String value) {
    try {
      return parseQueryEx(value);
    } catch (ParseException e) {
      // ParseException offsets are zero-based, so one is added to report a column; an error at
      // offset 4 reads "column 5".
      throw new IllegalArgumentException(String.format("Parse error at column %d: %s", e.getErrorOffset() + 1, e.getMessage()));
    }
  }

  /**
   * Parses a query string.
   * @param value The string query.
   * @return The parsed query object.
   * @throws ParseException When an error occurs during parsing.
   */
  public Query parseQueryEx(String value) throws ParseException {
    StringParser reader = StringParser.valueOf(value);
    Query query = parseQuery(null, reader);
    // Requiring end of stream makes trailing input after a complete query an error instead of
    // being ignored.
    reader.requireEx(StringParser.TokenType.EOS);
    return query;
  }
  
  /**
   * Evaluates, if possible, the current query string or returns the current object.
   * @param query The current query string instance.
   * @return An evaluated query instance or the query string itself.
   */
  public Query eval(QueryString query) {
    return query;
  }
  
  /**
   * Constructs a new PhraseQuery instance from the parsed query phrase.
   * @param phrase The parsed query phrase.
   * @param quoted True if the phrase was quoted; otherwise false.
   * @return The new PhraseQuery instance.
   */
  public PhraseQuery createPhraseQuery(SearchTerm phrase, boolean quoted) {
    return new PhraseQuery(phrase);
  }
  
  /**
   * Sets the start/end offsets of a SearchTerm instance.
   * @param term The search term whose offsets are being set.
   * @param startOffset The start offset.
   * @param endOffset The end offset.
   * @return The updated SearchTerm instance.
   */
  public SearchTerm setOffset(SearchTerm term, int startOffset, int endOffset) {
    return term;
  }
  
  /**
   * Applies a scope term to a query.
   * @param scope The scope term or null for any field.
   * @param query The query to filter by the specified scope.
   * @return The filtered query or the query passed in if a ScopeTerm is not supported.
   */
  PhraseQuery apply(ScopeTerm scope, PhraseQuery query) {
    // Without a scope the field comes from getDefaultSearchField, which is null here, meaning all
    // fields.
    if (scope == null) {
      query.setField(getDefaultSearchField());
    } else {
      query.setField(scope.getText());
      // Scope parameters are copied onto the query, overwriting any query parameter with the same
      // name.
      for (Iterator<Map.Entry<String,Object>> iter = scope.parameters(); iter.hasNext(); ) {
        Map.Entry<String,Object> entry = iter.next();
        query.setParameter(entry.getKey(), entry.getValue());
      }
    }
    return query;
  }
  
  /**
   * Parses a cast expression.
   * @param name The name of the cast to instantiate.
   * @param startOffset The starting offset of 'name' within the query string.
   * @param reader The <code>StringParser</code> instance to read input data from.
   * @return The cast instance.
   * @throws ParseException if an error occurs while parsing.
   */
  private Object parseCast(String name, int startOffset, StringParser reader) throws ParseException {
    CastOperator castOperator = operators.getCastOperator(name);
    if (castOperator != null) {
      // An immediate ')' means NAME() with no body, which yields the cast's null value.
      if (reader.expect(StringParser.TokenType.RPAREN)) {
        return castOperator.createNull(this);
      } else {
        try {
          Object result = castOperator.parse(this, reader);
          reader.require(StringParser.TokenType.RPAREN);
          return result;
        } catch (IllegalArgumentException e) {
          throw new ParseException(String.format("Failed to parse cast '%s': %s", name, e.getMessage()), startOffset);
        }
      }
    } else {
      throw new ParseException(String.format("Failed to parse cast '%s': cast not supported", name), startOffset);
    }
  }

  /**
   * Parses a <code>SearchTerm</code> from the input stream.
   * @param reader The input source.
   * @return The parsed <code>SearchTerm</code> instance.
   * @throws ParseException if an error occurs while parsing.
   */
  public SearchTerm parseSearchTerm(StringParser reader) throws ParseException {
    if (reader.expectKeyword()) {
      // Parse 'NAME' and 'NAME('; '(' not allowed naked
      String name = reader.getString();
      // The offset is saved before further tokens are read, because reading advances startOffset.
      int startOffset = reader.startOffset;
      if (reader.expect(StringParser.TokenType.LPAREN)) {
        // Parse cast expression
        return setOffset(SearchTerm.valueOf(parseCast(name, startOffset, reader)), startOffset, reader.endOffset);
      } else {
        return setOffset(new SearchTerm(name), startOffset, reader.endOffset);
      }
    } else if (reader.expect(StringParser.TokenType.STRING)
        || reader.expect(StringParser.TokenType.INTEGER)
        || reader.expect(StringParser.TokenType.FLOAT)
        || reader.expect(StringParser.TokenType.BINARY)) {
      // Parse 'STRING', 'INTEGER', 'FLOAT' and 'BINARY'
      return setOffset(new SearchTerm(reader.getString()), reader.startOffset, reader.endOffset);
    } else if (reader.expect(StringParser.TokenType.DATE)) {
      // Parse 'DATE'
      return setOffset(SearchTerm.valueOf(reader.getDate(getTimeZone())), reader.startOffset, reader.endOffset);
    } else {
      // The offset of the unread token is used because nothing was consumed on this path.
      throw new ParseException(String.format("Failed to parse query: unexpected '%s' token", reader.nextType()), reader.nextStartOffset);
    }
  }


    /**
     * Parses a standard object from the input stream. The object returned may be a string, boolean, date or number.
     * @param reader The <code>StringParser</code> instance to read input data from.
     * @return The object parsed.
     * @throws ParseException if an error occurs while parsing.
     */
  public Object parseObject(StringParser reader) throws ParseException {
    if (reader.expectKeyword()) {
      // Parse 'NAME' and 'NAME('; '(' not allowed naked
      String name = reader.getString();
      int startOffset = reader.startOffset;
      if (reader.expect(StringParser.TokenType.LPAREN)) {
        // Parse cast expression
        return parseCast(name, startOffset, reader);
      } else if (name.equalsIgnoreCase("true")) {
        // Parse Boolean.TRUE
        return Boolean.TRUE;
      } else if (name.equalsIgnoreCase("false")) {
        // Parse Boolean.FALSE
        return Boolean.FALSE;
      } else {
        // Parse keyword 'NAME' as a string
        return name;
      }
    } else if (reader.expect(StringParser.TokenType.STRING)) {
      // Parse 'STRING'
      return reader.getString();
    } else if (reader.expect(StringParser.TokenType.INTEGER)) {
      // Parse 'LONG'
      return reader.getLong();
    } else if (reader.expect(StringParser.TokenType.FLOAT)) {
      // Parse 'DOUBLE'
      return reader.getDouble();
    } else if (reader.expect(StringParser.TokenType.DATE)) {
      // Parse 'DATE'
      return reader.getDate(getTimeZone());
    } else {
      // This throws IllegalArgumentException rather than ParseException; operator and cast parsers
      // catch it and rewrap it with the operator's offset.
      throw new IllegalArgumentException(String.format("Unexpected '%s' token", reader.nextType()));
    }
  }

  /**
   * Parses the next query from the input stream.
   * @param scope The current scope term or null for any field.
   * @param reader The <code>StringParser</code> instance to read input data from.
   * @return The created Query instance.
   * @throws ParseException If the parser encounters a problem parsing the query string.
   */
  public Query parseQuery(ScopeTerm scope, StringParser reader) throws ParseException {
    if (reader.expectKeyword()) {
      // Parse 'NAME' and 'NAME('
      String name = reader.getString();
      int startOffset = reader.startOffset;
      if (reader.expect(StringParser.TokenType.LPAREN)) {
        // Parse query operator
        return parseQuery(name, startOffset, scope, reader);
      } else {
        // Parse search term keyword
        return parseQueryTerm(scope, name, reader);
      }
    } else {
      // Parse primitive search term
      return parsePrimitiveQuery(scope, reader);
    }
  }
  
  /**
   * Parses the next query from the input stream.
   * @param op The operator keyword.
   * @param startOffset The starting offset of the operator.
   * @param scope The current scope term or null for any field.
   * @param reader The <code>StringParser</code> reader to read input data from.
   * @return The created Query instance.
   * @throws ParseException If the parser encounters a problem parsing the query string.
   */
  public Query parseQuery(String op, int startOffset, ScopeTerm scope, StringParser reader) throws ParseException {
    // Name resolution order is query operator, then context operator (only outside a scope), then
    // a phrase operator, so a query operator shadows a phrase operator of the same name.
    QueryOperator operator = operators.getQueryOperator(op);
    if (operator != null) {
      // Found operator
      if (reader.expect(StringParser.TokenType.RPAREN)) {
        // Operator has no arguments
        try {
          return operator.parseNoArgs(this, scope);
        } catch (UnsupportedOperationException e) {
          throw new ParseException(String.format("Failed to parse '%s' operator: query operator requires arguments", op), startOffset);
        }
      } else {
        // Operator has arguments
        try {
          Query query = operator.parse(this, scope, reader);
          reader.require(StringParser.TokenType.RPAREN);
          return query;
        } catch (IllegalArgumentException e) {
          throw new ParseException(String.format("Failed to parse '%s' operator: %s", op, e.getMessage()), startOffset);
        }
      }
    } else if (scope == null) {
      // Found field, no operator
      PhraseOperator<ScopeTerm> contextOperator = operators.getContextOperator(op);
      if (contextOperator != null) {
        try {
          if (reader.expect(StringParser.TokenType.RPAREN)) {
            throw new ParseException(String.format("Failed to parse '%s' operator: query operator requires arguments", op), startOffset);
          } else {
            ScopeTerm newScope = contextOperator.parse(this, null, reader);
            reader.require(StringParser.TokenType.RPAREN);
            // With ':' the new scope applies to the following query; without it the scope alone
            // matches all documents in that scope.
            if (reader.expect(StringParser.TokenType.COLON)) {
              return parseQuery(newScope, reader);
            } else {
              return apply(newScope, PhraseQuery.matchAll());
            }
          }
        } catch (IllegalArgumentException e) {
          throw new ParseException(String.format("Failed to parse '%s' operator: %s", op, e.getMessage()), startOffset);
        }
      }
    }
    // Found term, no field
    Phrase term = parsePhrase(op, startOffset, null, reader);
    PhraseQuery query = new PhraseQuery(term);
    // The boost moves from the phrase to the query and the phrase boost is reset to 100, so it is
    // not applied twice.
    query.setBoost(term.getBoost());
    term.setBoost(QueryParameters.DEFAULT_BOOST);
    return apply(scope, query);
  }
  
  /**
   * Parses the next phrase from the input stream.
   * @param scope The current scope term or null for any field.
   * @param reader The <code>StringParser</code> instance to read input data from.
   * @return The created Phrase instance.
   * @throws ParseException If the parser encounters a problem parsing the phrase string.
   */
  public Phrase parsePhrase(ScopeTerm scope, StringParser reader) throws ParseException {
    if (reader.expectKeyword()) {
      // Parse 'NAME' and 'NAME('
      String name = reader.getString();
      int startOffset = reader.startOffset;
      if (reader.expect(StringParser.TokenType.LPAREN)) {
        // Parse phrase operator
        return parsePhrase(name, startOffset, scope, reader);
      } else {
        // Parse search term keyword
        return parsePhraseTerm(scope, name, reader);
      }
    } else {
      // Parse primitive phrase
      return parsePrimitivePhrase(scope, reader);
    }
  }
  
  /**
   * Parses the next phrase from the input stream.
   * @param op The operator keyword.
   * @param startOffset The starting offset of the operator.
   * @param scope The current scope term or null for any field.
   * @param reader The <code>StringParser</code> reader to read input data from.
   * @return The created Phrase instance.
   * @throws ParseException If the parser encounters a problem parsing the query string.
   */
  public Phrase parsePhrase(String op, int startOffset, ScopeTerm scope, StringParser reader) throws ParseException {
    PhraseOperator operator = operators.getPhraseOperator(op);
    if (operator != null) {
      if (reader.expect(StringParser.TokenType.RPAREN)) {
        try {       
          return operator.createPhrase(this, scope);
        } catch (UnsupportedOperationException e) {
          throw new ParseException(String.format("Failed to parse '%s' operator: operator requires arguments", op), startOffset);
        }
      } else {
        try {
          Phrase phrase = operator.parse(this, scope, reader);
          reader.require(StringParser.TokenType.RPAREN);
          return phrase;
        } catch (IllegalArgumentException e) {
          throw new ParseException(String.format("Failed to parse '%s' operator: %s", op, e.getMessage()), startOffset);
        }
      }
    } else {
      PhraseOperator<ScopeTerm> scopeOperator = operators.getScopeOperator(op);
      if (scopeOperator != null) {
        try {
          // A scope operator with no arguments is rejected before parsing, since it needs a body
          // to define the scope.
          if (reader.expect(StringParser.TokenType.RPAREN)) {
            throw new ParseException(String.format("Failed to parse '%s' operator: query operator requires arguments", op), startOffset);
          } else {
            ScopeTerm newScope = scopeOperator.parse(this, scope, reader);
            reader.require(StringParser.TokenType.RPAREN);
            if (reader.expect(StringParser.TokenType.COLON)) {
              // Scopes nest: the inner phrase is parsed with the new scope, which parseScope may
              // derive from the outer one.
              return new ScopeFilter(newScope, parsePhrase(newScope, reader));
            } else {
              return newScope;
            }
          }
        } catch (IllegalArgumentException e) {
          throw new ParseException(String.format("Failed to parse '%s' operator: %s", op, e.getMessage()), startOffset);
        }
      } else {
        throw new ParseException(String.format("Failed to parse '%s' operator: operator not supported", op), startOffset);
      }
    }
  }
  
  /**
   * Continues parsing a primitive query from the input stream.
   * @param scope The current scope term or null for any field.
   * @param reader The input source.
   * @return The created Query instance.
   * @throws ParseException If the parser encounters a problem parsing the query string.
   */
  Query parsePrimitiveQuery(ScopeTerm scope, StringParser reader) throws ParseException {
    if (reader.expect(StringParser.TokenType.LSQUARE)) {
      return apply(scope, new PhraseQuery(parseRange(reader, true)));
    } else if (reader.expect(StringParser.TokenType.LCURLY)) {
      return apply(scope, new PhraseQuery(parseRange(reader, false)));
    } else if (reader.expect(StringParser.TokenType.GT)) {
      return apply(scope, new PhraseQuery(parseGreaterThan(reader, false)));
    } else if (reader.expect(StringParser.TokenType.GE)) {
      return apply(scope, new PhraseQuery(parseGreaterThan(reader, true)));
    } else if (reader.expect(StringParser.TokenType.LT)) {
      return apply(scope, new PhraseQuery(parseLessThan(reader, false)));
    } else if (reader.expect(StringParser.TokenType.LE)) {
      return apply(scope, new PhraseQuery(parseLessThan(reader, true)));
    } else {
      // A quoted string is read as a term so that a following ':' can still make it a field name.
      if (reader.expectQuotedString()) {
        // Reduce query term to search term
        return parseQueryTerm(scope, reader.getString(), reader);
      } else {
        // Parse search term, check for modifier(s)
        return parseQueryToken(scope, parseSearchTerm(reader), reader, false);
      }
    }
  }
  
  /**
   * Continues parsing a query from a search term in the input stream.
   * @param scope The current scope term or null for any field.
   * @param text The keyword search term.
   * @param reader The <code>StringParser</code> instance to read input data from.
   * @return The created Query instance.
   * @throws ParseException If the parser encounters a problem parsing the query string.
   */
  public Query parseQueryTerm(ScopeTerm scope, String text, StringParser reader) throws ParseException {
    SearchTerm term = setOffset(new SearchTerm(text), reader.startOffset, reader.endOffset);
    return parseQueryToken(scope, term, reader, reader.isQuoted());
  }
  
  /**
   * Finishes parsing a query from a search term in the input stream.
   * @param scope The current scope term or null for any field.
   * @param term The search term to parse.
   * @param reader The <code>StringParser</code> instance to read input data from.
   * @param quoted True if the phrase was quoted; otherwise false.
   * @return The created PhraseQuery instance.
   * @throws ParseException If the parser encounters a problem parsing the query string.
   */
  private Query parseQueryToken(ScopeTerm scope, SearchTerm term, StringParser reader, boolean quoted) throws ParseException {
    if (reader.expect(StringParser.TokenType.COLON)) {
      // Parse qualified search term
      ScopeTerm newScope = new ScopeTerm(term.getText());
      if (scope == null) {
        return parseQuery(newScope, reader);
      } else {
        return apply(scope, new PhraseQuery(new ScopeFilter(newScope, parsePhrase(newScope, reader))));
      }
    } else {
      // Parse search term
      PhraseQuery query = createPhraseQuery(term, quoted);
      // Modifiers may repeat in any order; a later '^' overwrites an earlier boost, and each '~'
      // rewraps the original term, dropping an earlier similarity.
      while (true) {
        if (reader.expect(StringParser.TokenType.CARET)) {
          // Parse '^' modifier
          query.setBoost(reader.readInteger());
        } else if (reader.expect(StringParser.TokenType.TILDA)) {
          // Parse '~' modifier
          FuzzyTerm fuzzy = new FuzzyTerm(term);
          // The similarity is optional; a bare '~' keeps FuzzyTerm's own default.
          if (reader.expect(StringParser.TokenType.INTEGER)) {
            fuzzy.setSimilarity(reader.getInteger());
          }
          query.setPhrase(fuzzy);
        } else {
          break;
        }
      }
      return apply(scope, query);
    }
  }
  
  /**
   * Continues parsing a primitive phrase from the input stream.
   * @param scope The current scope term or null for any field.
   * @param reader The <code>StringParser</code> instance to read input data from.
   * @return The created Phrase instance.
   * @throws ParseException If the parser encounters a problem parsing the phrase string.
   */
  Phrase parsePrimitivePhrase(ScopeTerm scope, StringParser reader) throws ParseException {
    if (reader.expect(StringParser.TokenType.LSQUARE)) {
      return parseRange(reader, true);
    } else if (reader.expect(StringParser.TokenType.LCURLY)) {
      return parseRange(reader, false);
    } else if (reader.expect(StringParser.TokenType.GT)) {
      return parseGreaterThan(reader, false);
    } else if (reader.expect(StringParser.TokenType.GE)) {
      return parseGreaterThan(reader, true);
    } else if (reader.expect(StringParser.TokenType.LT)) {
      return parseLessThan(reader, false);
    } else if (reader.expect(StringParser.TokenType.LE)) {
      return parseLessThan(reader, true);
    } else {
      // Parse search term, check for modifier(s)
      return parsePhraseToken(scope, parseSearchTerm(reader), reader);
    }
  }
  
  /**
   * Continues parsing a phrase from a search term in the input stream.
   * @param scope The current scope term or null for any field.
   * @param text The keyword search term.
   * @param reader The <code>StringParser</code> instance to read input data from.
   * @return The parsed phrase string.
   * @throws ParseException If the parser encounters a problem parsing the phrase string.
   */
  public Phrase parsePhraseTerm(ScopeTerm scope, String text, StringParser reader) throws ParseException {
    SearchTerm term = setOffset(new SearchTerm(text), reader.startOffset, reader.endOffset);
    return parsePhraseToken(scope, term, reader);
  }
  
  /**
   * Finishes parsing a phrase from a search term in the input stream.
   * @param scope The current scope or null for any field.
   * @param term The search term to parse.
   * @param reader The <code>StringParser</code> instance to read input data from.
   * @return The parsed phrase string.
   * @throws ParseException If the parser encounters a problem parsing the phrase string.
   */
  private Phrase parsePhraseToken(ScopeTerm scope, SearchTerm term, StringParser reader) throws ParseException {
    if (reader.expect(StringParser.TokenType.COLON)) {
      // Parse qualified search term
      ScopeTerm newScope = new ScopeTerm(term.getText());
      return new ScopeFilter(newScope, parsePhrase(newScope, reader));
    } else {
      // Parse search term
      Phrase result = term;
      while (true) {
        if (reader.expect(StringParser.TokenType.CARET)) {
          // Parse '^' modifier
          result.setBoost(reader.readInteger());
        } else if (reader.expect(StringParser.TokenType.TILDA)) {
          // Parse '~' modifier
          FuzzyTerm fuzzy = new FuzzyTerm(term);
          if (reader.expect(StringParser.TokenType.INTEGER)) {
            fuzzy.setSimilarity(reader.getInteger());
          }
          // The fuzzy term replaces the result, so a '^' given before '~' is carried over to it.
          fuzzy.setBoost(result.getBoost());
          result = fuzzy;
        } else {
          break;
        }
      }
      return result;
    }
  }
  
  /**
   * Parses bracketed ranges such as '[' lower TO upper ']' and '{' lower TO upper '}'
   * @param reader The <code>StringParser</code> instance to read input data from.
   * @param lowerInclusive True to create an inclusive range; otherwise false.
   * @return The new TermRange instance.
   * @throws ParseException If the parser encounters a problem parsing the query string.
   */
  private Phrase parseRange(StringParser reader, boolean lowerInclusive) throws ParseException {
    TermRange range = new TermRange();
    range.setIncludeLower(lowerInclusive);
    range.setLowerTerm(parseObject(reader));
    // The keyword TO is required between bounds; an omitted upper bound such as "[5 TO ]" leaves
    // the range open above.
    reader.requireKeyword("TO");
    if (reader.expect(StringParser.TokenType.RCURLY)) {
      range.setUpperTerm(null);
      range.setIncludeUpper(false);
    } else if (reader.expect(StringParser.TokenType.RSQUARE)) {
      range.setUpperTerm(null);
      range.setIncludeUpper(true);
    } else {
      range.setUpperTerm(parseObject(reader));
      // Lower and upper brackets may differ, so "[1 TO 5}" includes 1 and excludes 5.
      if (reader.expect(StringParser.TokenType.RCURLY)) {
        range.setIncludeUpper(false);
      } else {
        reader.require(StringParser.TokenType.RSQUARE);
        range.setIncludeUpper(true);
      }
    }
    return range;
  }
  
  /**
   * Parses a greater-than query; '>' expression.
   * @param reader The <code>StringParser</code> instance to read input data from.
   * @param inclusive True to be "greater than or equal to"; otherwise false.
   * @return The created phrase instance.
   * @throws ParseException If the parser encounters a problem parsing the query string.
   */
  private Phrase parseGreaterThan(StringParser reader, boolean inclusive) throws ParseException {
    Object value = parseObject(reader);
    // A greater-than range has no upper term, so it is open above and its upper inclusion is
    // irrelevant.
    TermRange range = new TermRange(value, null);
    range.setIncludeLower(inclusive);
    range.setIncludeUpper(false);
    return range;
  }
  
  /**
   * Parses a less-than query; '<' expression.
   * @param reader The <code>StringParser</code> instance to read input data from.
   * @param inclusive True to be "less than or equal to"; otherwise false.
   * @return The created phrase instance.
   * @throws ParseException If the parser encounters a problem parsing the query string.
   */
  private Phrase parseLessThan(StringParser reader, boolean inclusive) throws ParseException {
    Object value = parseObject(reader);
    TermRange range = new TermRange(null, value);
    range.setIncludeLower(false);
    range.setIncludeUpper(inclusive);
    return range;
  }
}
