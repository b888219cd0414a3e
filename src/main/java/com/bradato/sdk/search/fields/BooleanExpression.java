package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.ObjectUtils;

import java.util.List;

/**
 * Represents the boolean combination of two or more fields.
 */
public class BooleanExpression extends MultiaryFieldExpression {

    /**
     * Operators applied to all child expressions. The result type is always BOOLEAN.
     */
    public enum Operator {
        /**
         * Logical AND operation.
         */
        AND,
        /**
         * Logical OR operation.
         */
        OR,
        /**
         * Logical NOT operation.
         */
        NOT,
    }

    private Operator op = Operator.AND;

    /**
     * Applies a boolean operator to multiple child field expressions.
     *
     * @param op
     *            Operator to apply to the children.
     * @param args
     *            Child field expressions.
     */
    public BooleanExpression(Operator op, FieldExpression... args) {
        this(op, args, null);
    }

    /**
     * Applies a boolean operator to multiple child field expressions.
     *
     * @param op
     *            Operator to apply to the children.
     * @param args
     *            Child field expressions.
     */
    public BooleanExpression(Operator op, List<FieldExpression> args) {
        this(op, args, null);
    }

    /**
     * Applies a boolean operator to multiple child field expressions.
     *
     * @param op
     *            Operator to apply to the children.
     * @param args
     *            Child field expressions.
     * @param alias
     *            Alias for the field.
     */
    public BooleanExpression(Operator op, List<FieldExpression> args, String alias) {
        super(args, alias);
        // This constructor assigns op directly. The array constructor goes through setOperator,
        // which rejects null.
        this.op = op;
    }

    /**
     * Applies a boolean operator to multiple child field expressions.
     *
     * @param op
     *            Operator to apply to the children.
     * @param args
     *            Child field expressions.
     * @param alias
     *            Alias for the field.
     */
    public BooleanExpression(Operator op, FieldExpression[] args, String alias) {
        super(args, alias);
        setOperator(op);
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        return SchemaField.Type.BOOLEAN;
    }

    /**
     * @return Operator to apply to the children.
     */
    public Operator getOperator() {
        return op;
    }

    /**
     * Sets the operator to apply to the children.
     *
     * @param value
     *            Operator to set.
     */
    public void setOperator(Operator value) {
        if (value == null)
            throw new IllegalArgumentException("Operator cannot be null.");
        op = value;
    }

    // docs inherited from parent
    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        buffer.append(op.toString()).append('(');
        // With no children the output is just the operator and empty brackets, e.g. AND().
        if (args.length > 0) {
            mode.toString(buffer, args[0]);
            for (int i = 1; i < args.length; ++i) {
                buffer.append(", ");
                mode.toString(buffer, args[i]);
            }
        }
        buffer.append(')');
    }

    @Override
    protected boolean parametersEqual(FieldExpression other) {
        // Only the operator is compared; the base class compares the children.
        return (other instanceof BooleanExpression)
                && (op == ((BooleanExpression) other).op);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hashCode(super.hashCode(), op);
    }

    @Override
    public BooleanExpression clone() {
        return (BooleanExpression) super.clone();
    }

    @Override
    protected BooleanExpression clone(FieldExpression... x) {
        // Keeps the operator and alias, with the new children.
        return new BooleanExpression(op, x, alias);
    }
}
