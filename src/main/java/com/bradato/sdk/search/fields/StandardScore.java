package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.ObjectUtils;

/**
 * A unary arithmetic operation that computes a standard score (a.k.a. z-score) for a numeric
 * value.
 *
 */
public class StandardScore extends UnaryFieldExpression {
    /**
     * Both values default to 0.0 and are used only as given.
     */
    private double mean = 0.0;
    private double stdev = 0.0;

    /**
     *  Constructs a new StandardScore expression using the provided expression, mean, and
     * standard deviation.
     */
    public StandardScore(FieldExpression input, double mean, double stdev) {
        // The z-score is (value - mean) / stdev. For example, a value of 14 with mean 10 and stdev
        // 2 gives 2.0.
        this(input, mean, stdev, null);
    }

    /**
     * Constructs a new StandardScore expression using the provided expression, mean, standard
     * deviation, and alias.
     */
    public StandardScore(FieldExpression input, double mean, double stdev, String alias) {
        super(input, alias);
        this.mean = mean;
        this.stdev = stdev;
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        return SchemaField.Type.DOUBLE;
    }

    /**
     * Gets the mean.
     */
    public double getMean() {
        return(this.mean);
    }

    /**
     * Sets the mean.
     */
    public void setMean(double value) {
        this.mean = value;
    }

    /**
     * Gets the standard deviation.
     */
    public double getStandardDeviation() {
        return(this.stdev);
    }

    /**
     * Sets the standard deviation.
     * @param value
     */
    public void setStandardDeviation(double value) {
        this.stdev = value;
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        buffer.append("ZSCORE(");
        mode.toString(buffer, this.expression);
        // The printed form is, for example, ZSCORE(expr,10.0,2.0), using Java's default double
        // formatting.
        buffer.append(',').append(this.mean).append(',').append(this.stdev).append(')');
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = ObjectUtils.hashCode(hash, this.mean);
        hash = ObjectUtils.hashCode(hash, this.stdev);
        return hash;
    }

    @Override
    protected boolean parametersEqual(FieldExpression other) {
        if (other instanceof StandardScore) {
            StandardScore o = (StandardScore)other;
            // Double.compare keeps this consistent with the hash of the doubles.
            return(Double.compare(this.mean, o.mean) == 0
                    &&
                            Double.compare(this.stdev, o.stdev) == 0);
        } else {
            return false;
        }
    }

    @Override
    public StandardScore clone() {
        return((StandardScore)super.clone());
    }

    @Override
    protected StandardScore clone(FieldExpression e) {
        // The copy is built over the given input, keeping mean, deviation and alias.
        return(new StandardScore(e, this.mean, this.stdev, this.alias));
    }
}
