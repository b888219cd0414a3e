package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * The COALESCE operator which returns the value of the first of its
 * arguments that has a value.
 *
 */
public class Coalesce extends MultiaryFieldExpression {
  
  /**
   * Builds a Coalesce without an alias.
   */
  public Coalesce(FieldExpression... args) {
    this(args, null);
  }
  
  public Coalesce(FieldExpression[] args, String alias) {
    super(args, alias);
  }
  
  @Override
  public SchemaField.Type getType(Schema schema) {
    // Any argument may give the value, so the result type is the widest numeric type among the
    // arguments; with no arguments it is STRING.
    if (this.args.length>0) {
      SchemaField.Type t = type(this.args[0], schema);
      for (int i=1; i< this.args.length; i++) {
        t = widerType(t, type(this.args[i], schema));
      }
      // When no argument yields a type, the result falls back to STRING, the same as with no
      // arguments.
      return t != null ? t : SchemaField.Type.STRING;
    } else {
      return SchemaField.Type.STRING;
    }
  }
  
  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    buffer.append("COALESCE(");
    // Arguments are separated by ", ", and no arguments produce "COALESCE()".
    if (this.args.length>0) {
      mode.toString(buffer, this.args[0]);
      for (int i = 1; i < this.args.length; i++) {
        buffer.append(", ");
        mode.toString(buffer, this.args[i]);
      }
    }
    buffer.append(')');    
  }
  
  @Override
  protected boolean parametersEqual(FieldExpression other) {
    // Coalesce takes no parameters beyond its arguments, so any other Coalesce matches.
    return other instanceof Coalesce;
  }

  @Override
  public int hashCode() {
    // There are no fields beyond the arguments, so the inherited hash already agrees with
    // parametersEqual.
    return super.hashCode();
  }

  @Override
  public Coalesce clone() {
    return (Coalesce)super.clone();
  }
  
  @Override
  protected Coalesce clone(FieldExpression... x) {
    // Copies made with new arguments keep this alias.
    return new Coalesce(x, this.alias);
  }
}
