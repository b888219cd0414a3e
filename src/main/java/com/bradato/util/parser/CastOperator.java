package com.bradato.util.parser;

import java.text.ParseException;

/**
 * Base class for cast operators.
 */
public abstract class CastOperator<T> extends Operator<T> {
  
  /**
   * Create the value used when a cast has no arguments.
   * 
   * @param parser the current parser
   * @return the null value
   */
  public Object createNull(QueryParsers parser) {return null;}

  /**
   * Parse the arguments of the cast and return the resulting value.
   * 
   * @param parser the current parser to be used to parse arguments
   * @param reader the reader to parse from
   * @return the constructed object
   * @throws ParseException if there was a problem parsing
   */
  public abstract Object parse(QueryParsers parser, StringParser reader) throws ParseException;

  /**
   * Casts take no named parameters or bare attributes, so both hooks reject any use with an
   * UnsupportedOperationException rather than ignoring the input.
   */
  @Override
  protected void addAttribute(QueryParsers parser,T phrase,String name) {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Operator.parseParameter only turns IllegalArgumentException into ParseException, so this
   * UnsupportedOperationException reaches the caller unchanged.
   */
  @Override
  protected void addParameter(QueryParsers parser,T phrase,String name,StringParser reader) {
    throw new UnsupportedOperationException();
  }
}
