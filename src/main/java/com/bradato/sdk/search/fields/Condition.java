package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * An expression that evaluates a condition and returns one of two values depending on the result,
 * rendered as <code>IIF(condition, then, else)</code>. Any operand may be null (NULL).
 */
public final class Condition extends MultiaryFieldExpression {

    /**
     * Chooses between two values.
     *
     * @param condition
     *            Boolean expression to test.
     * @param trueValue
     *            Value when the condition holds.
     * @param falseValue
     *            Value when the condition does not hold.
     */
    public Condition(FieldExpression condition, FieldExpression trueValue, FieldExpression falseValue) {
        super(new FieldExpression[] {condition, trueValue, falseValue}, null);
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        // The type of the value when true, widened by the value when false; a missing value
        // leaves the other's type, and two missing values give STRING.
        FieldExpression t = args[1];
        FieldExpression f = args[2];
        if (t == null) {
            return (f != null) ? f.getType(schema) : SchemaField.Type.STRING;
        }
        SchemaField.Type tt = t.getType(schema);
        if (f == null) {
            return tt;
        }
        SchemaField.Type ft = f.getType(schema);
        if (tt == ft) {
            return tt;
        }
        int to = ordinal(tt);
        int fo = ordinal(ft);
        // Two numeric types give the wider one, anything else gives STRING.
        if (to < 0 || fo < 0) {
            return SchemaField.Type.STRING;
        }
        return (to > fo) ? tt : ft;
    }

    /**
     * Ranks numeric types from narrow to wide; -1 marks a non-numeric type.
     */
    private int ordinal(SchemaField.Type type) {
        switch (type) {
            case BOOLEAN:
                return 0;
            case INTEGER:
                return 1;
            case LONG:
                return 2;
            case MONEY:
                return 3;
            case DECIMAL:
                return 4;
            case FLOAT:
                return 5;
            case DOUBLE:
                return 6;
            default:
                return -1;
        }
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        buffer.append("IIF(");
        mode.toString(buffer, args[0]);
        buffer.append(", ");
        mode.toString(buffer, args[1]);
        buffer.append(", ");
        mode.toString(buffer, args[2]);
        buffer.append(')');
    }

    @Override
    protected boolean parametersEqual(FieldExpression other) {
        // No parameters beyond the operands.
        return other instanceof Condition;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public Condition clone() {
        return (Condition) super.clone();
    }

    @Override
    protected FieldExpression clone(FieldExpression... x) {
        return new Condition(x[0], x[1], x[2]).as(alias);
    }
}
