package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * An expression that converts the input expression to lower case characters.
 *
 */
public class LowerCase extends UnaryFieldExpression {

  /**
   * Builds a LowerCase without an alias.
   */
  public LowerCase(FieldExpression expression) {
    this(expression, null);
  }

  public LowerCase(FieldExpression expression, String alias) {
    super(expression, alias);
  }

  @Override
  public SchemaField.Type getType(Schema schema) {
    // The result is STRING whatever the input type.
    return SchemaField.Type.STRING;
  }


  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    // The text form uses the function name LOWER, not the class name.
    buffer.append("LOWER(");
    mode.toString(buffer, expression);
    buffer.append(')');
  }

  @Override
  public int hashCode() {
    // There are no parameters beyond the argument, so the inherited hash suffices.
    return super.hashCode();
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    // LowerCase takes no parameters beyond its argument, so any other LowerCase matches.
    return other instanceof LowerCase;
  }

  @Override
  public LowerCase clone() {
    return (LowerCase)super.clone();
  }
  
  @Override
  protected LowerCase clone(FieldExpression e) {
    // Copies keep the alias.
    return new LowerCase(e, this.alias);
  }
  
}
