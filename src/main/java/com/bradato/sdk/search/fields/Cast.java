package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.util.TimeResolution;
import com.bradato.util.ObjectUtils;

/**
 * Represents a field expression evaluated with the intent of converting to a target type. By
 * default, the expression is converted to a string. If the expression is over a date field, then an
 * alternative type can specify the resolution of the conversion.
 */
public class Cast extends UnaryFieldExpression {

    public static final String EXPRESSION_NAME = "CAST";

    /**
     * STRING is the default target when no type is given.
     */
    private SchemaField.Type type = SchemaField.Type.STRING;

    /**
     * MILLISECONDS is the default and is left out of toString.
     */
    private TimeResolution dateResolution = TimeResolution.MILLISECONDS;

    /**
     * Zero means no scale and is left out of toString.
     */
    private int scale = 0;

    /**
     * Create an instance from an attribute field.
     *
     * @param fieldName
     *            Name of the field to cast.
     * @param type
     *            Specific cast type to use.
     */
    public Cast(String fieldName, SchemaField.Type type) {
        this(fieldName, type, null);
    }

    /**
     * Create an instance that casts a date by converting using an instance of
     * <code>TimeResolution</code> passed into the constructor.
     *
     * @param fieldName
     *            Name of the field to cast.
     * @param resolution
     *            Resolution to convert dates to.
     */
    public Cast(String fieldName, TimeResolution resolution) {
        this(fieldName, resolution, null);
    }

    /**
     * Create an instance from an attribute field.
     *
     * @param fieldName
     *            Name of the field to cast.
     * @param type
     *            Specific cast type to use.
     * @param alias
     *            Alias to use in the results.
     */
    public Cast(String fieldName, SchemaField.Type type, String alias) {
        this(new StoredField(fieldName), type, alias);
    }

    /**
     * Create an instance that casts a date by converting using an instance of
     * <code>TimeResolution</code> passed into the constructor.
     *
     * @param fieldName
     *            Name of the field to cast.
     * @param resolution
     *            Resolution to convert dates to.
     * @param alias
     *            Alias to use in the results.
     */
    public Cast(String fieldName, TimeResolution resolution, String alias) {
        this(new StoredField(fieldName), resolution, alias);
    }

    /**
     * Create an instance with a target cast type.
     *
     * @param expression
     *            Expression to cast.
     * @param type
     *            Specific cast type to use.
     */
    public Cast(FieldExpression expression, SchemaField.Type type) {
        this(expression, type, (String) null);
    }

    /**
     * Create an instance with a target cast type and scale.
     *
     * @param expression
     *            Expression to cast.
     * @param type
     *            Specific cast type to use.
     * @param scale
     *            Number of digits to the right of the decimal point to round to.
     */
    public Cast(FieldExpression expression, SchemaField.Type type, int scale) {
        this(expression, type, (String) null);
        // The scale is set after the delegated constructor, which leaves it at 0.
        this.scale = scale;
    }

    /**
     * Create an instance that casts a date by converting using an instance of
     * <code>TimeResolution</code> passed into the constructor.
     *
     * @param expression
     *            Expression to cast.
     * @param resolution
     *            Resolution to convert dates to.
     */
    public Cast(FieldExpression expression, TimeResolution resolution) {
        this(expression, resolution, (String) null);
    }

    /**
     * Create an instance with a target cast type.
     *
     * @param expression
     *            Expression to cast.
     * @param type
     *            Specific cast type to use.
     * @param alias
     *            Alias to use in the results.
     */
    public Cast(FieldExpression expression, SchemaField.Type type, String alias) {
        super(expression, alias);
        // The date resolution stays at MILLISECONDS here.
        this.type = type;
    }

    /**
     * Create an instance that casts to a date using an instance of
     * <code>TimeResolution</code> passed into the constructor.
     *
     * @param expression
     *            Expression to cast.
     * @param resolution
     *            Resolution to convert dates to.
     * @param alias
     *            Alias to use in the results.
     */
    public Cast(FieldExpression expression, TimeResolution resolution, String alias) {
        // A resolution-only cast always targets DATE.
        this(expression, SchemaField.Type.DATE, resolution, alias);
    }

    /**
     * Create an instance with a target cast type and date resolution.
     *
     * @param expression
     *            Expression to cast.
     * @param type
     *            Specific cast type to use.
     * @param resolution
     *            Resolution to convert dates to.
     */
    public Cast(FieldExpression expression, SchemaField.Type type, TimeResolution resolution) {
        this(expression, type, resolution, null);
    }

    /**
     * Create an instance with a target cast type and date resolution.
     *
     * @param expression
     *            Expression to cast.
     * @param type
     *            Specific cast type to use.
     * @param resolution
     *            Resolution to convert dates to.
     * @param alias
     *            Alias to use in the results.
     */
    public Cast(FieldExpression expression, SchemaField.Type type, TimeResolution resolution,
            String alias) {
        super(expression, alias);
        this.type = type;
        this.dateResolution = resolution;
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        return type;
    }

    /**
     * @return Field type to cast to.
     */
    public SchemaField.Type getType() {
        return type;
    }

    /**
     * Sets the field type to cast to.
     * 
     * @param type
     *            Target cast field type.
     */
    public void setType(SchemaField.Type type) {
        this.type = type;
    }

    /**
     * @return The number of digits to round to to the right of the decimal point.
     */
    public int getScale() {
        return scale;
    }

    /**
     * Sets the number of digits past the decimal point to round to.
     *
     * @param value
     *            Number of decimal places for rounding to.
     */
    public void setScale(int value) {
        this.scale = value;
    }

    /**
     * @return Resolution to which a date is converted.
     */
    public TimeResolution getDateResolution() {
        return dateResolution;
    }

    /**
     * Sets the resolution to which a date is converted.
     *
     * @param value
     *            Date resolution.
     */
    public void setDateResolution(TimeResolution value) {
        dateResolution = value;
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        buffer.append("CAST(");
        mode.toString(buffer, expression);
        buffer.append(" as ").append(type);
        // A non-default resolution is added after the type, separated by a dot.
        if (dateResolution != TimeResolution.MILLISECONDS)
            buffer.append('.').append(dateResolution);
        if (scale != 0) {
            // Example: scale 2 adds "(*,2)" after the type.
            buffer.append("(*,").append(scale).append(')');
        }
        buffer.append(')');
    }

    @Override
    public int hashCode() {
        // Only type is hashed. Equal casts also share resolution and scale, so they still hash the
        // same.
        return ObjectUtils.hashCode(super.hashCode(), type);
    }

    @Override
    protected boolean parametersEqual(FieldExpression other) {
        if (other instanceof Cast) {
            Cast o = (Cast) other;
            // Type, date resolution and scale must all match for equality.
            return (type == o.type) && (dateResolution == o.dateResolution) && (scale == o.scale);
        }
        return false;
    }

    @Override
    public Cast clone() {
        return (Cast) super.clone();
    }

    @Override
    protected Cast clone(FieldExpression e) {
        // The three-argument constructor leaves resolution and scale at their defaults, so both
        // are copied here.
        Cast clone = new Cast(e, type, alias);
        clone.dateResolution = dateResolution;
        clone.scale = scale;
        return clone;
    }
}
