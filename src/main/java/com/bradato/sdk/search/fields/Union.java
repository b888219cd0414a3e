/*
 * Combines any number of argument expressions under one UNION operator. The result type is the
 * widest of the argument types. It renders as UNION(a, b, ...) and carries no parameters beyond
 * its class, so equality and hashing rest on the arguments and alias.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

import java.util.List;

/**
 * The UNION meta operator which combines the results from each of the
 * argument components and returns one of the values.
 *
 */
public class Union extends MultiaryFieldExpression {
  
  public Union(FieldExpression... args) {
    this(args, null);
  }
  
  public Union(List<? extends FieldExpression> args) {
    super(args, null);
  }
  
  public Union(FieldExpression[] args, String alias) {
    super(args, alias);
  }
  
  @Override
  public SchemaField.Type getType(Schema schema) {
    if (this.args!=null && this.args.length>0) {
      // Folds pairwise: for INTEGER, LONG, DOUBLE the result is widerType(widerType(INTEGER,
      // LONG), DOUBLE).
      SchemaField.Type t = type(this.args[0], schema);
      for (int i=1; i< this.args.length; i++) {
        t = widerType(t, type(this.args[i], schema));
      }
      return t;
    } else {
      // Null or empty arguments give STRING.
      return SchemaField.Type.STRING;
    }
  }
  
  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    buffer.append("UNION(");
    // With no arguments the output is just "UNION()".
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
    // Any two unions match here, since a union has no parameters of its own.
    return other instanceof Union;
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public Union clone() {
    return (Union)super.clone();
  }
  
  @Override
  protected Union clone(FieldExpression... x) {
    // Keeps the alias when rebuilding around a new set of arguments.
    return new Union(x, this.alias);
  }
}
