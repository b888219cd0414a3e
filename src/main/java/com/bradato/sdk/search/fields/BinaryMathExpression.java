package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.ObjectUtils;

/**
 * Represents a binary math operation between two field expressions.
 */
public final class BinaryMathExpression extends BinaryFieldExpression {

    /**
     * The default mode is left out of toString output.
     */
    public static final MultiValueMode DEFAULT_MULTI_VALUE_MODE = MultiValueMode.TRUNCATE;

    public enum Method {
        /**
         * Add the two expressions or field values together.
         */
        ADD,
        /**
         * Subtract the second expression or field value from the first expression or field value.
         */
        SUBTRACT,
        /**
         * Multiply the two expressions or field values together.
         */
        MULTIPLY,
        /**
         * Divide the first expression or field value by the second.
         */
        DIVIDE,
        /**
         * Calculate the modulus of the division of the first expression or field value by the
         * second expression or field value.
         */
        MOD,
        /**
         * Compute the 2-argument arc tangent.
         */
        ATAN2,
        /**
         * Compute a logarithm from the two arguments.
         */
        LOG,
        /**
         * Compute the value of the first argument raised to the power of the second.
         */
        POW,
        /**
         * Return the lesser of the two arguments.
         */
        MIN2,
        /**
         * Return the greater of the two arguments.
         */
        MAX2,
        /**
         * Performs a bitwise AND operation on the two arguments.
         */
        BITAND,
        /**
         * Performs a bitwise OR operation on the two arguments.
         */
        BITOR,
        /**
         * Performs a bitwise exclusive OR operation on the two arguments.
         */
        BITXOR,
        /**
         * Performs a bitwise AND NOT operation on the two arguments.
         */
        BITANDNOT,
    }

    /**
     * Always replaced in the constructor, which rejects null.
     */
    private Method method = Method.ADD;

    private MultiValueMode multiValueMode = DEFAULT_MULTI_VALUE_MODE;

    /**
     * Result of the operation on the values of two fields.
     * 
     * @param method
     *            How to perform the mathematical operation.
     * @param x
     *            First field.
     * @param y
     *            Second field.
     */
    public BinaryMathExpression(Method method, FieldExpression x, FieldExpression y) {
        this(method, x, y, DEFAULT_MULTI_VALUE_MODE, null);
    }

    /**
     * Result of the operation on the values of two fields.
     * 
     * @param method
     *            How to perform the mathematical operation.
     * @param x
     *            First field.
     * @param y
     *            Second field.
     * @param mode
     *            How to handle multiple-value fields for the mathematical operation.
     */
    public BinaryMathExpression(Method method, FieldExpression x, FieldExpression y,
            MultiValueMode mode) {
        this(method, x, y, mode, null);
    }

    /**
     * Result of the operation on the values of two fields.
     * 
     * @param method
     *            How to perform the mathematical operation.
     * @param x
     *            First field.
     * @param y
     *            Second field.
     * @param alias
     *            Expression alias.
     */
    public BinaryMathExpression(Method method, FieldExpression x, FieldExpression y, String alias) {
        this(method, x, y, DEFAULT_MULTI_VALUE_MODE, alias);
    }

    /**
     * Result of the operation on the values of two fields.
     * 
     * @param method
     *            How to perform the mathematical operation.
     * @param x
     *            First field.
     * @param y
     *            Second field.
     * @param mode
     *            How to handle multiple-value fields for the mathematical operation.
     * @param alias
     *            Expression alias.
     */
    public BinaryMathExpression(Method method, FieldExpression x, FieldExpression y,
            MultiValueMode mode, String alias) {
        super(x, y, alias);
        if (method == null)
            throw new IllegalArgumentException("method cannot be null");
        this.method = method;
        // Rejects a null mode, like the setter.
        setMultiValueMode(mode);
    }

    @SuppressWarnings("fallthrough")
    @Override
    public SchemaField.Type getType(Schema schema) {
        switch (method) {
            case ATAN2:
                // always return double
                return SchemaField.Type.DOUBLE;

            case POW: {
                // For POW, DECIMAL on either side gives DECIMAL; anything else gives DOUBLE.
                SchemaField.Type xt = ((arg0 != null) ? arg0.getType(schema) : null);
                SchemaField.Type yt = ((arg1 != null) ? arg1.getType(schema) : null);
                if ((xt == SchemaField.Type.DECIMAL) || (yt == SchemaField.Type.DECIMAL))
                    return SchemaField.Type.DECIMAL;
                return SchemaField.Type.DOUBLE;
            }

            case LOG:
                return SchemaField.Type.DOUBLE;

            default:
                // take the type holding the most information
                SchemaField.Type xt = ((arg0 != null) ? arg0.getType(schema) : SchemaField.Type.DOUBLE);
                SchemaField.Type yt = ((arg1 != null) ? arg1.getType(schema) : SchemaField.Type.DOUBLE);
                // On a tie the second type is returned. Non-numeric types rank -1, so a numeric
                // type on the other side wins.
                return (ordinal(xt) > ordinal(yt)) ? xt : yt;
        }
    }

    /**
     * Ranks numeric types from narrowest to widest: INTEGER 0 up to DOUBLE 5.
     */
    private int ordinal(SchemaField.Type type) {
        switch (type) {
            case INTEGER:
                return 0;
            case LONG:
                return 1;
            case MONEY:
                return 2;
            case DECIMAL:
                return 3;
            case FLOAT:
                return 4;
            case DOUBLE:
                return 5;
            default:
                return -1;
        }
    }

    /**
     * @return Method used to perform the mathematical operation.
     */
    public Method getMethod() {
        return method;
    }

    /**
     * @return How to handle multiple-value fields for the mathematical operation.
     */
    public MultiValueMode getMultiValueMode() {
        return multiValueMode;
    }

    /**
     * Sets how to handle multiple-value fields for the mathematical operation.
     * 
     * @param mode
     *            New mode setting.
     */
    public void setMultiValueMode(MultiValueMode mode) {
        if (mode == null)
            throw new IllegalArgumentException("mode cannot be null");
        multiValueMode = mode;
    }
    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        buffer.append(method).append('(');
        mode.toString(buffer, arg0);
        buffer.append(", ");
        mode.toString(buffer, arg1);
        // Example outputs: ADD(a, b), and with a non-default mode the mode follows as a third
        // entry.
        if (multiValueMode != DEFAULT_MULTI_VALUE_MODE) {
            buffer.append(", ").append(multiValueMode);
        }
        buffer.append(')');
    }

    @Override
    protected boolean parametersEqual(FieldExpression other) {
        if (other instanceof BinaryMathExpression) {
            BinaryMathExpression o = (BinaryMathExpression) other;
            // Both the method and the multi-value mode must match.
            return (method == o.method) && (multiValueMode == o.multiValueMode);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = ObjectUtils.hashCode(hash, method);
        hash = ObjectUtils.hashCode(hash, multiValueMode);
        return hash;
    }

    @Override
    public BinaryMathExpression clone() {
        return (BinaryMathExpression) super.clone();
    }

    @Override
    protected BinaryMathExpression clone(FieldExpression x, FieldExpression y) {
        // Keeps the method, mode and alias, and uses the new arguments.
        return new BinaryMathExpression(method, x, y, multiValueMode, alias);
    }
}
