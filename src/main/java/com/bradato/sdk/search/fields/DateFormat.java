package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.ObjectUtils;

import java.text.SimpleDateFormat;

/**
 * A {@link FieldExpression} that formats a Date object using a specified format
 * 
 * 
 */
public class DateFormat extends UnaryFieldExpression {

    /**
     * The format of the output date (eg MM/DD/YY)
     */
    private String format = null;

    /**
     * Creates a new {@link DateFormat} object based on the specified values
     * 
     * @param field The field to apply the formatting to
     * @param format The format of the date
     */
    public DateFormat(String field, String format) {
        this(field, format, (String)null);
    }

    /**
     * Creates a new {@link DateFormat} object based on the specified values
     * 
     * @param field The field to apply the formatting to
     * @param format The format of the date
     * @param alias The alias for the new field
     */
    public DateFormat(String field, String format, String alias) {
        this(new StoredField(field), format, alias);
    }

    /**
     * Creates a new {@link DateFormat} object based on the specified values
     * 
     * @param fe The field expression to apply the formatting to
     * @param format The format of the date
     */
    public DateFormat(FieldExpression fe, String format) {
        this(fe, format, (String)null);
    }

    /**
     * Creates a new {@link DateFormat} object based on the specified values
     * 
     * @param fe The field expression to apply the formatting to
     * @param format The format of the date
     * @param alias The alias for the new field
     */
    public DateFormat(FieldExpression fe, String format, String alias) {
        super(fe, alias);
        // Going through setFormat means every instance holds a checked, non-null pattern.
        setFormat(format);
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        return SchemaField.Type.STRING;
    }

    /**
     * Returns the format to use
     */
    public String getFormat() {
        return format;
    }

    /**
     * Sets the format to use (eg, "yyyy-mm-dd")
     */
    public void setFormat(String value) {
        // An explicit check gives IllegalArgumentException rather than the NullPointerException
        // SimpleDateFormat would throw; the format is later hashed, compared and quoted.
        if (value == null) {
            throw new IllegalArgumentException("Date format cannot be null");
        }

        // Create a Java formatter to verify it's compatible
        new SimpleDateFormat(value);
        format = value;
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        buffer.append("DATEFORMAT(");
        mode.toString(buffer, expression);
        buffer.append(',');
        // The pattern is written with the same quoting as field names.
        quote(buffer, format);
        buffer.append(')');
    }

    // Override to include the format
    @Override
    public int hashCode() {
        return ObjectUtils.hashCode(super.hashCode(), format);
    }

    @Override
    protected boolean parametersEqual(FieldExpression other) {
        return other instanceof DateFormat && ObjectUtils.equals(format, ((DateFormat) other).format);
    }

    @Override
    public DateFormat clone() {
        return (DateFormat)super.clone();
    }

    @Override
    protected DateFormat clone(FieldExpression e) {
        // Building a new instance repeats the pattern check and carries the alias over.
        return new DateFormat(e, format, alias);
    }
}
