package com.bradato.util.parser;

import com.bradato.sdk.search.fields.FieldExpression;

/**
 * Base class for classes that can parse field expressions.
 */
public abstract class FieldExpressionParser {

  /**
   * Parse the given field expression starting at the current position in the reader 
   * and return the corresponding FieldExpression object.
   * 
   * @param reader the reader, positioned after the already parsed part
   * @param typeOrNamespace the already parsed type or namespace
   * @return a field expression
   */
  public abstract FieldExpression parse(StringParser reader, String typeOrNamespace);
}
