package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.FieldExpressionHandler;

import java.util.Objects;

/**
 * Represents the scope and field frequency (the total number of occurrences of a specified field in
 * the specified scope).
 */
public final class TotalScopeFrequency extends FieldExpression {

    private String fieldName;
    private String scope;

    /**
     * Constructor.
     * 
     * @param fieldName the name of the field
     * @param scope the scope
     */
    public TotalScopeFrequency(String fieldName, String scope) {
        // The setters are used so that null becomes an empty string, and neither field is ever
        // null.
        setFieldName(fieldName);
        setScope(scope);
    }

    @Override
    public String getFieldName() {
        return this.fieldName;
    }

    /**
     * @param value the field name to set; {@code null} is stored as an empty string
     */
    public void setFieldName(String value) {
        this.fieldName = value != null ? value : "";
    }

    /**
     * @return the scope
     */
    public String getScope() {
        return this.scope;
    }

    /**
     * @param value the scope to set
     */
    public void setScope(String value) {
        this.scope = value != null ? value : "";
    }

    @Override
    public boolean hasChildren() {
        return false;
    }

    @Override
    public boolean isConstant() {
        // Reported as constant and childless, so rewriteChildren has nothing to visit and returns
        // this instance.
        return true;
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        return SchemaField.Type.LONG;
    }

    @Override
    public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
        return this;
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        buffer.append("TotalScopeFrequency(");
        quote(buffer, this.fieldName);
        buffer.append(", ");
        quote(buffer, this.scope);
        buffer.append(')');
    }

    @Override
    public boolean equalsIgnoreAlias(FieldExpression other) {
        if (other instanceof TotalScopeFrequency) {
            TotalScopeFrequency o = (TotalScopeFrequency) other;
            // Field name and scope are compared. The alias is ignored.
            return Objects.equals(this.fieldName, o.fieldName) && Objects.equals(this.scope, o.scope);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The hash leaves out the field name and scope. This stays consistent with equality,
        // because equal objects still hash alike.
        return super.hashCode();
    }
}
