package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.FieldExpressionHandler;
import com.bradato.util.ObjectUtils;

/**
 * The terms of the query that matched in a field of a document, optionally only within a scope of
 * that field. It renders as <code>MatchingTerms(field)</code> or
 * <code>MatchingTerms(field:scope)</code>.
 */
public class MatchingTerms extends FieldExpression {

    /**
     * The field name is fixed at construction; only the scope can change afterwards.
     */
    private final String fieldName;

    /**
     * The scope within the field, or null for the whole field.
     */
    private String scope = null;

    /**
     * @param fieldName the field in which to look for matching terms
     */
    public MatchingTerms(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * @param value the scope within the field, or null for the whole field
     */
    public void setScope(String value) {
        // The scope takes part in equality and the hash, so setting it changes both.
        this.scope = value;
    }

    @Override
    public boolean isConstant() {
        // The matching terms differ per document.
        return false;
    }

    @Override
    public boolean hasChildren() {
        return false;
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        return SchemaField.Type.STRING;
    }

    @Override
    public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
        // There are no children, so this same instance is returned.
        return this;
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        buffer.append("MatchingTerms(");
        // Field name and scope are quoted separately and joined by a colon outside the quotes.
        quote(buffer, this.fieldName);
        // A null scope leaves out the colon and the scope.
        if (this.scope != null) {
            buffer.append(':');
            quote(buffer, this.scope);
        }
        buffer.append(')');
    }

    @Override
    public boolean equalsIgnoreAlias(FieldExpression other) {
        if (other instanceof MatchingTerms) {
            MatchingTerms o = (MatchingTerms) other;
            // Both the field name and the scope must match; the alias is not compared.
            return ObjectUtils.equals(this.fieldName, o.fieldName) && ObjectUtils.equals(this.scope, o.scope);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = ObjectUtils.hashCode(hash, this.fieldName);
        // The scope is mixed in after the field name, matching equalsIgnoreAlias.
        hash = ObjectUtils.hashCode(hash, this.scope);
        return hash;
    }
}
