package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.ObjectUtils;

/**
 * Represents the comparison of two field expressions, giving a boolean result. It renders as the
 * operator applied to both operands, for example <code>EQ(price, 10)</code>.
 */
public final class Compare extends BinaryFieldExpression {

    /**
     * Comparison operators. The names are the function names in the field expression syntax.
     */
    public enum Operator {
        /**
         * The first operand equals the second.
         */
        EQ,
        /**
         * The first operand does not equal the second.
         */
        NE,
        /**
         * The first operand is less than the second.
         */
        LT,
        /**
         * The first operand is greater than the second.
         */
        GT,
        /**
         * The first operand is less than or equal to the second.
         */
        LE,
        /**
         * The first operand is greater than or equal to the second.
         */
        GE,
    }

    /**
     * The enum name becomes the function name in the text form, so renaming a constant changes the
     * rendered syntax.
     */
    private final Operator op;

    /**
     * Compares two field expressions.
     *
     * @param op
     *            How to compare the operands.
     * @param x
     *            First operand.
     * @param y
     *            Second operand.
     */
    public Compare(Operator op, FieldExpression x, FieldExpression y) {
        super(x, y);
        this.op = op;
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        // The result is BOOLEAN whatever the operand types.
        return SchemaField.Type.BOOLEAN;
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        // For example, LT with operands a and b renders as LT(a, b), first operand first.
        buffer.append(op).append('(');
        mode.toString(buffer, arg0);
        buffer.append(", ");
        mode.toString(buffer, arg1);
        buffer.append(')');
    }

    @Override
    protected boolean parametersEqual(FieldExpression other) {
        // The operator must match, so EQ(a, b) and NE(a, b) are not equal.
        return (other instanceof Compare) && (op == ((Compare) other).op);
    }

    @Override
    public int hashCode() {
        // Mixes the operator into the inherited hash, matching parametersEqual.
        return ObjectUtils.hashCode(super.hashCode(), op);
    }

    @Override
    public Compare clone() {
        return (Compare) super.clone();
    }

    @Override
    protected FieldExpression clone(FieldExpression x, FieldExpression y) {
        // Keeps the operator and the alias, with the new operands.
        return new Compare(op, x, y).as(alias);
    }
}
