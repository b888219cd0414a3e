package com.bradato.util.parser;

import java.text.ParseException;

/**
 * Base class for operators that take named parameters.
 */
public abstract class Operator<T> {

  /**
   * Parse the given literal value into integer
   * @param value   the value to parse
   * @return  the int
   */
  protected static int parseInt(Object value) {
    // Numeric literals are truncated to int; other values are parsed as decimal text, or as
    // hexadecimal after a 0x or 0X prefix, e.g. "0x1F" gives 31.
    if (value instanceof Number) {
     return ((Number)value).intValue(); 
    }
    String str = value.toString(); // parsers might return a non-String object
    if (str.startsWith("0x") || str.startsWith("0X")) {
      return Integer.parseInt(str.substring(2),16);
    } else {
      return Integer.parseInt(str);
    }
  }

  /**
   * Parses a parameter from the reader and adds it to the specified phrase
   * @throws ParseException if the parameter value is illegal
   */
  protected final void parseParameter(QueryParsers parser,T phrase,StringParser reader) throws ParseException {
    String name=reader.readString();
    // The offset of the name token is captured before the value is read, so errors point at the
    // parameter name.
    int start=reader.startOffset;
    if (reader.expect(StringParser.TokenType.EQ)) {
      parseParameter(parser,phrase,name,reader,start);
    } else {
      // A name with no = becomes an attribute, a flag-like parameter.
      addAttribute(parser,phrase,name);
    }
  }

  /**
   * Parses a parameter from the reader and adds it to the specified phrase
   * @throws ParseException if the parameter value is illegal
   */
  protected final void parseParameter(QueryParsers parser,T phrase,String name,StringParser reader,int start) throws ParseException {
    // An IllegalArgumentException from a subclass becomes a ParseException at the name offset;
    // other exceptions pass through.
    try {
      addParameter(parser,phrase,name,reader);
    } catch (IllegalArgumentException e) {
      throw new ParseException(String.format("Illegal value for parameter '%s': %s",name,e.getMessage()),start);
    }
  }
  
  protected abstract void addAttribute(QueryParsers parser,T phrase,String name);
  protected abstract void addParameter(QueryParsers parser,T phrase,String name,StringParser reader) throws ParseException;
  
}
