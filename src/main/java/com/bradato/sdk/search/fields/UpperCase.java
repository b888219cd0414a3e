/*
 * Wraps one input expression, or a stored field looked up by name, so it is converted to upper
 * case. The result is typed as STRING whatever the input. It renders as UPPER(input) and has no
 * parameters of its own, and rebuilding around a new child keeps the alias.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * An expression that converts the input expression to upper case characters.
 *
 */
public class UpperCase extends UnaryFieldExpression {

  public UpperCase(String fieldName) {
    this(fieldName, null);
  }

  public UpperCase(String fieldName, String alias) {
    this(new StoredField(fieldName), alias);
  }

  public UpperCase(FieldExpression expression) {
    this(expression, null);
  }

  public UpperCase(FieldExpression expression, String alias) {
    super(expression, alias);
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    // The type is STRING even for a numeric or date input.
    return SchemaField.Type.STRING;
  }


  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    buffer.append("UPPER(");
    mode.toString(buffer, expression);
    buffer.append(')');
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    // No parameters exist, so any two UpperCase instances match at this step.
    return other instanceof UpperCase;
  }

  @Override
  public UpperCase clone() {
    return (UpperCase)super.clone();
  }
  
  @Override
  protected UpperCase clone(FieldExpression e) {
    return new UpperCase(e, this.alias);
  }
  
}
