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
        // Always exactly three operands, in the order condition, then, else; getType, toString and
        // clone index them by that position.
        super(new FieldExpression[] {condition, trueValue, falseValue}, null);
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        // The type of the value when true, widened by the value when false; a missing value
        // leaves the other's type, and two missing values give STRING.
        SchemaField.Type type = widerType(type(args[1], schema), type(args[2], schema));
        return (type != null) ? type : SchemaField.Type.STRING;
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        // Operands are written in stored order, so the condition always comes first.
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
        // There are no parameters beyond the operands, so the inherited hash suffices.
        return super.hashCode();
    }

    @Override
    public Condition clone() {
        return (Condition) super.clone();
    }

    @Override
    protected FieldExpression clone(FieldExpression... x) {
        // Relies on exactly three operands, and reapplies the alias through as().
        return new Condition(x[0], x[1], x[2]).as(alias);
    }
}
