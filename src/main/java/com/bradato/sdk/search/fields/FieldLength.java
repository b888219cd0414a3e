package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.FieldExpressionHandler;
import com.bradato.util.ObjectUtils;

/**
 * A {@link FieldExpression} that returns the length (i.e. the number of individual
 * values) within the specified field.
 * 
 *
 */
public class FieldLength extends FieldExpression {

    /**
     * Field to get
     */
    private String fieldName = "";

    /**
     * Create a new instance with the given arguments. The fieldLength will be returned as a {@link SchemaField.Type#FLOAT}
     * 
     * @param fieldName The name of the field for which to get the value
     */
    public FieldLength(String fieldName) {
        this(fieldName, null);
    }

    /**
     * Create a new instance with the given arguments. The fieldLength will be returned as a {@link SchemaField.Type#FLOAT}.
     * 
     * @param fieldName The name of the field for which to get the length
     * @param alias The alias to use for this expression
     */
    public FieldLength(String fieldName, String alias) {
        super(alias);
        this.setFieldName(fieldName);
    }

    @Override
    public boolean isConstant() {
        // The length differs per document, so this is never constant.
        return false;
    }

    @Override
    public boolean hasChildren() {
        return false;
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        // Reported as FLOAT, as the constructor docs state, although the value is a count.
        return SchemaField.Type.FLOAT;
    }

    /**
     * Returns the name of the field for which the value is to be retrieved.
     */
    @Override
    public String getFieldName() {
        return this.fieldName;
    }

    /**
     * @param value Sets the name of the field for which to retrieve the value.
     */
    public void setFieldName(String value) {
        // Null becomes the empty string, so fieldName is never null when hashed, compared or
        // quoted.
        this.fieldName = (value != null ? value : "");
    }

    @Override
    public void toString(StringBuilder buffer, StringMode mode) {
        // The mode is ignored: the argument is a field name rather than a child expression, and it
        // is always quoted.
        buffer.append("FIELDLENGTH(");
        quote(buffer, this.fieldName);
        buffer.append(')');
    }

    @Override
    public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
        return this;
    }

    @Override
    public boolean equalsIgnoreAlias(FieldExpression other) {
        return (other instanceof FieldLength) && ObjectUtils.equals(this.fieldName, ((FieldLength) other).fieldName);
    }

    @Override
    public int hashCode() {
        // Adds the field name to the base hash, matching equalsIgnoreAlias.
        return ObjectUtils.hashCode(super.hashCode(), this.fieldName);
    }
}
