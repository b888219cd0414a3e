/*
 * Counts how often a scope occurs in a named field's value and gives an INTEGER result. Setters
 * turn a null field name or scope into an empty string, so toString and equalsIgnoreAlias never
 * see null. The expression has no children, so rewriteChildren returns it unchanged, and equality
 * compares field name and scope.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.FieldExpressionHandler;

import java.util.Objects;

/**
 * A field expression that returns the frequency with which an AQL string filter or scope appears
 * in the specified field value.
 *
 */
public final class ScopeFrequency extends FieldExpression {
    private String fieldName;
    private String scope;

    /**
     * @param fieldName
     * @param scope
     */
    public ScopeFrequency(String fieldName, String scope) {
        // Going through the setters applies the null-to-empty rule to constructor arguments too.
        this.setFieldName(fieldName);
        this.setScope(scope);
    }

    @Override
    public String getFieldName() {
        return(this.fieldName);
    }

    public void setFieldName(String value) {
        this.fieldName = (value != null) ? value : "";
    }

    public String getScope() {
        return(this.scope);
    }

    public void setScope(String value) {
        this.scope = (value != null) ? value : "";
    }

    @Override
    public boolean hasChildren() {
        return(false);
    }

    @Override
    public boolean isConstant() {
        return(false);
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        return(SchemaField.Type.INTEGER);
    }

    @Override
    public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
        return(this);
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        // Prints the field and the scope, each passed through quote, separated by a comma and a
        // space.
        buffer.append("ScopeFrequency(");
        quote(buffer, this.fieldName);
        buffer.append(", ");
        quote(buffer, this.scope);
        buffer.append(')');
    }

    @Override
    public boolean equalsIgnoreAlias(FieldExpression other) {
        if (other instanceof ScopeFrequency) {
            ScopeFrequency o = (ScopeFrequency)other;
            // Objects.equals tolerates null, although the setters already keep both fields
            // non-null.
            return(Objects.equals(this.fieldName, o.fieldName)
                    &&
                            Objects.equals(this.scope, o.scope));
        } else {
            return(false);
        }
    }

    @Override
    public int hashCode() {
        return(super.hashCode());
    }

}
