/*
 * Wraps one input expression, or a stored field looked up by name, in a mathematical function
 * chosen from the nested set of methods. Every constructor funnels into the four-argument one, so
 * the method is always non-null once built. The result type is worked out from the input's type
 * and the method. The expression renders as METHOD(input), and the method takes part in equality,
 * hashing and rebuilding around a new child.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.ObjectUtils;

/**
 * An expression that applies a mathematical function to the input expression
 * and produces a numeric output.
 *
 */
public final class UnaryMathExpression extends UnaryFieldExpression {

  /**
   * The set of mathematical functions to apply.
   */
  public static enum Method {
    DEGREES, RADIANS, ABS, ACOS, ASIN, ATAN, COS, LN, SQRT, SIN, TAN, COT, SIGN, CEILING, FLOOR, ROUND, RANDOM, BITNOT, EXP
  };

  private Method method = Method.ABS;

  public UnaryMathExpression(Method method, String fieldName) {
    this(method, fieldName, null);
  }

  public UnaryMathExpression(Method method, String fieldName, String alias) {
    this(method, new StoredField(fieldName), alias);
  }

  public UnaryMathExpression(Method method, FieldExpression expression) {
    this(method, expression, null);
  }

  public UnaryMathExpression(Method method, FieldExpression expression, String alias) {
    super(expression, alias);
    // This check runs after the super call, so a null method still fails construction and never
    // reaches the switch or the rendering.
    if (method == null) throw new IllegalArgumentException("method cannot be null");
    this.method = method;
  }
  
  @Override
  public SchemaField.Type getType(Schema schema) {
    if (this.expression!=null) {
      SchemaField.Type t = this.expression.getType(schema);
      // ABS, CEILING, FLOOR and ROUND keep the input type, so FLOOR over LONG stays LONG. SQRT
      // over INTEGER falls to the default and gives DOUBLE.
      switch (this.method) {
      case ABS: return t;
      case CEILING: return t;
      case FLOOR: return t;
      case ROUND: return t;
      case SIGN: return SchemaField.Type.INTEGER;
      case RANDOM: return SchemaField.Type.DOUBLE;
      // A POINT input stays POINT under DEGREES or RADIANS; any other input becomes DOUBLE.
      case DEGREES: return t==SchemaField.Type.POINT ? SchemaField.Type.POINT : SchemaField.Type.DOUBLE;
      case RADIANS: return t==SchemaField.Type.POINT ? SchemaField.Type.POINT : SchemaField.Type.DOUBLE;
      default: return SchemaField.Type.DOUBLE;
      }
    } else {
      return SchemaField.Type.DOUBLE;
    }
  }

  @Override
  public boolean isConstant() {
    // RANDOM yields a fresh value on each evaluation, so it is never constant even over a constant
    // input.
    if (this.method==Method.RANDOM) {
      return false;
    }
    return super.isConstant();
  }

  public Method getMethod() {
    return method;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    buffer.append(method.toString()).append('(');
    mode.toString(buffer, expression);
    buffer.append(')');
  }

  @Override
  protected boolean parametersEqual(FieldExpression other) {
    // Only the method is compared here, so SIN(x) and COS(x) are not equal.
    return other instanceof UnaryMathExpression && (this.method == ((UnaryMathExpression)other).method);
  }

  @Override
  public int hashCode() {
    return ObjectUtils.hashCode(
        super.hashCode(),
        method);
  }
  
  @Override
  public UnaryMathExpression clone() {
    return (UnaryMathExpression)super.clone();
  }
  
  @Override
  protected UnaryMathExpression clone(FieldExpression e) {
    // Keeps the method and alias when wrapping a replacement child.
    return new UnaryMathExpression(this.method, e, this.alias);
  }
}
