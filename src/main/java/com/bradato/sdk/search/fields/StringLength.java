/*
 * Gives the INTEGER length of its single input's string value and prints as STRINGLENGTH(input).
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * A field expression that returns the length of a string value.
 *
 */
public class StringLength extends UnaryFieldExpression {

    /**
     * @param expression
     */
    public StringLength(FieldExpression expression) {
        this(expression, null);
    }

    /**
     * @param expression
     * @param alias
     */
    public StringLength(FieldExpression expression, String alias) {
        super(expression, alias);
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        return SchemaField.Type.INTEGER;
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        buffer.append("STRINGLENGTH(");
        mode.toString(buffer, this.expression);
        buffer.append(')');
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    protected boolean parametersEqual(FieldExpression other) {
        // It has no parameters of its own, so the only test made here is that the other expression
        // is also a StringLength.
        return (other instanceof StringLength);
    }

    @Override
    public StringLength clone() {
        return((StringLength)super.clone());
    }

    @Override
    protected StringLength clone(FieldExpression e) {
        // Rebuilds the expression around a new input while keeping the alias; clone() above casts
        // the inherited copy.
        return(new StringLength(e, this.alias));
    }

}
