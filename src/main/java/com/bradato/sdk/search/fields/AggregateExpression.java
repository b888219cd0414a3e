package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.ObjectUtils;

/**
 * Represents the aggregation of multiple records within an attribute or expression. The resulting
 * aggregation value is not constant because it will vary based on how many records are returned by
 * a query. The data type of the result is typically a function of the aggregation method and
 * the data type of the field.
 */
public class AggregateExpression extends UnaryFieldExpression {

    /**
     * Aggregation methods. Each one decides the result type in getType.
     */
    public enum Method {
        /**
         * Return the average of the numeric value of the expression from all records.
         */
        AVG,

        /**
         * Return the smallest numeric value of the expression from all records.
         */
        MIN,

        /**
         * Return the largest numeric value of the expression from all records.
         */
        MAX,

        /**
         * Return the sum of the numeric value of the expression from all records.
         */
        SUM,

        /**
         * Return the standard deviation of the numeric values of the expression from all records,
         * treating the records as a sampling of a larger population.
         */
        STDEV,

        /**
         * Return the standard deviation of the numeric values of the expression from all records,
         * treating the records as the entire population.
         */
        STDEVP,

        /**
         * Return the variance of the numeric values of the expression from all records, treating
         * the records as a sampling of a larger population.
         */
        VAR_SAMP,

        /**
         * Return the variance of the numeric values of the expression from all records, treating
         * the records as the entire population.
         */
        VAR_POP,

        /**
         * Return the count of values for the expression from all records.
         */
        COUNT,

        /**
         * Return the numeric value of the expression from the first record.
         */
        FIRST,

        /**
         * Return the numeric value of the expression from the last record.
         */
        LAST,

        /**
         * Return the distinct values of the expression from all records.
         */
        DISTINCT,
    }

    /**
     * Always replaced in the constructor, which rejects null.
     */
    private Method method = Method.AVG;

    /**
     * Creates a new expression using the specified aggregation method on the named field.
     * 
     * @param method
     *            Aggregation method.
     * @param fieldName
     *            Source field name.
     */
    public AggregateExpression(Method method, String fieldName) {
        this(method, fieldName, null);
    }

    /**
     * Creates a new expression using the specified aggregation method on the named field.
     * 
     * @param method
     *            Aggregation method.
     * @param fieldName
     *            Source field name.
     * @param alias
     *            Expression alias.
     */
    public AggregateExpression(Method method, String fieldName, String alias) {
        // A plain field name is wrapped in a StoredField.
        this(method, new StoredField(fieldName), alias);
    }

    /**
     * Creates a new expression using the specified aggregation method on the given expression.
     * 
     * @param method
     *            Aggregation method.
     * @param expression
     *            Source expression.
     */
    public AggregateExpression(Method method, FieldExpression expression) {
        this(method, expression, null);
    }

    /**
     * Creates a new expression using the specified aggregation method on the given expression.
     * 
     * @param method
     *            Aggregation method.
     * @param expression
     *            Source expression.
     * @param alias
     *            Expression alias.
     */
    public AggregateExpression(Method method, FieldExpression expression, String alias) {
        super(expression, alias);
        if (method == null)
            throw new IllegalArgumentException("method cannot be null");
        this.method = method;
    }

    @Override
    public boolean isConstant() {
        // The result depends on how many records the query returns, so it is never constant, even
        // over a constant argument.
        return false;
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        // With no source expression the result type falls back to STRING.
        if (expression != null) {
            SchemaField.Type type = expression.getType(schema);
            switch (method) {
                // A count is LONG whatever the source type is.
                case COUNT:
                    return SchemaField.Type.LONG;
                // Deviation and variance are always DOUBLE.
                case STDEV:
                case STDEVP:
                case VAR_SAMP:
                case VAR_POP:
                    return SchemaField.Type.DOUBLE;
                // The average keeps MONEY and DECIMAL precision; every other type becomes DOUBLE.
                case AVG:
                    switch (type) {
                        case MONEY:
                            return SchemaField.Type.MONEY;
                        case DECIMAL:
                            return SchemaField.Type.DECIMAL;
                        default:
                            return SchemaField.Type.DOUBLE;
                    }
                // Sums are widened: INTEGER becomes LONG and FLOAT becomes DOUBLE. Non-numeric
                // sources give STRING.
                case SUM:
                    switch (expression.getType(schema)) {
                        case MONEY:
                            return SchemaField.Type.MONEY;
                        case DECIMAL:
                            return SchemaField.Type.DECIMAL;
                        case INTEGER:
                            return SchemaField.Type.LONG;
                        case LONG:
                            return SchemaField.Type.LONG;
                        case FLOAT:
                            return SchemaField.Type.DOUBLE;
                        case DOUBLE:
                            return SchemaField.Type.DOUBLE;
                        default:
                            return SchemaField.Type.STRING;
                    }
                // MIN, MAX, FIRST, LAST and DISTINCT keep the source type.
                default:
                    return type;
            }
        }
        return SchemaField.Type.STRING;
    }

    /**
     * @return Aggregation method.
     */
    public Method getMethod() {
        return method;
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        // Example output: AVG(price).
        buffer.append(method.toString()).append('(');
        mode.toString(buffer, expression);
        buffer.append(')');
    }

    @Override
    protected boolean parametersEqual(FieldExpression other) {
        // Only the method is compared here; the base class compares the argument and alias.
        return (other instanceof AggregateExpression)
                && (method == ((AggregateExpression) other).method);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hashCode(super.hashCode(), method);
    }

    @Override
    public AggregateExpression clone() {
        return (AggregateExpression) super.clone();
    }

    @Override
    protected AggregateExpression clone(FieldExpression e) {
        // Rebuilds the expression around a rewritten argument and keeps the method and alias.
        return new AggregateExpression(method, e, alias);
    }
}
