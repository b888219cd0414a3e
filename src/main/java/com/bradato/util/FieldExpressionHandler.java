package com.bradato.util;

import com.bradato.sdk.search.fields.FieldExpression;

/**
 * Handler for working with FieldExpressions.
 */
public abstract class FieldExpressionHandler {
  /**
   * Handles a single FieldExpression.
   * 
   * @param expr The expression to handle.
   * @return The resulting expression.
   */
  public abstract FieldExpression handleFieldExpression(FieldExpression expr);
}
