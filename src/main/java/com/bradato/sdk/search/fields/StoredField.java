package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.FieldExpressionHandler;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

/**
 * A field expression representing a stored field in a document.
 *
 */
public class StoredField extends FieldExpression {

    /**
     * The name of the referenced field.
     */
    private String fieldName = "";

    /**
     * Constructs a new stored field expression using the provided name.
     * @param fieldName
     */
    public StoredField(String fieldName) {
        this(fieldName, null);
    }

    /**
     * Constucts a new stored field expression using the provided name and alias.
     * @param fieldName
     * @param alias
     */
    public StoredField(String fieldName, String alias) {
        super(alias);
        this.setFieldName(fieldName);
    }

    @Override
    public boolean isConstant() {
        return(false);   //values from fields should be evaluated each time in documents
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        // ".score" is treated as FLOAT without looking it up in the schema.
        if (".score".equals(this.fieldName)) {
            return(SchemaField.Type.FLOAT);
        } else {
            final SchemaField field = schema.getField(this.fieldName);
            // A field missing from the schema is typed as STRING.
            return(field != null ? field.getType() : SchemaField.Type.STRING);
        }
    }

    /**
     * @return the field name referenced by this expression
     */
    @Override
    public String getFieldName() {
        return(this.fieldName);
    }

    @Override
    public boolean hasChildren() {
        return(false);
    }

    /**
     * Sets the field name.
     */
    public void setFieldName(String fieldName) {
        // A null name becomes the empty string, so fieldName is never null.
        this.fieldName = (fieldName != null) ? fieldName : "";
    }

    @Override
    public void toString(StringBuilder buffer, FieldExpression.StringMode mode) {
        if (mode == FieldExpression.StringMode.ALIAS) {
            buffer.append(this.fieldName);
        } else if ("*".equals(this.fieldName)) {
            buffer.append("*");
        } else if ("NULL".equalsIgnoreCase(this.fieldName)) {
            buffer.append('\'').append(this.fieldName).append('\'');
        } else if ("TRUE".equalsIgnoreCase(this.fieldName)) {
            buffer.append('\'').append(this.fieldName).append('\'');
        } else if ("FALSE".equalsIgnoreCase(this.fieldName)) {
            buffer.append('\'').append(this.fieldName).append('\'');
        } else {
            ModelStringUtils.quoteFieldName(buffer, this.fieldName, '\'');
        }
    }

    @Override
    public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
        return(this);
    }

    @Override
    public boolean equalsIgnoreAlias(FieldExpression other) {
        if (other instanceof StoredField) {
            return(ObjectUtils.equals(this.fieldName, ((StoredField)other).fieldName));
        } else {
            return(false);
        }
    }

    @Override
    public int hashCode() {
        return(ObjectUtils.hashCode(super.hashCode(), this.fieldName));
    }
}
