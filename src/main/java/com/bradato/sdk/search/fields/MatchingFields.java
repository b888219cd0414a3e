package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.FieldExpressionHandler;
import com.bradato.util.ObjectUtils;

/**
 * The names of the fields of a document in which the query matched, optionally for the part of the
 * query with a given label. It renders as <code>MatchingFields()</code> or
 * <code>MatchingFields(label)</code>.
 */
public class MatchingFields extends FieldExpression {

    /**
     * The query label, or null for the whole query.
     */
    private String label = null;

    /**
     * The fields matched by the whole query.
     */
    public MatchingFields() {
        // do nothing
    }

    /**
     * @param value the query label, or null for the whole query
     */
    public void setLabel(String value) {
        // The label takes part in equality and the hash; null returns to the whole query.
        this.label = value;
    }

    @Override
    public boolean isConstant() {
        // The matching fields differ per document.
        return false;
    }

    @Override
    public boolean hasChildren() {
        // With no children, rewriteChildren returns this same instance.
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
        buffer.append("MatchingFields(");
        // A null label leaves the parentheses empty: MatchingFields().
        if (this.label != null) {
            quote(buffer, this.label);
        }
        buffer.append(')');
    }

    @Override
    public boolean equalsIgnoreAlias(FieldExpression other) {
        // Equal only to another MatchingFields with an equal label; the alias is not compared.
        return (other instanceof MatchingFields) && ObjectUtils.equals(this.label, ((MatchingFields) other).label);
    }

    @Override
    public int hashCode() {
        // Mixes in the label, matching equalsIgnoreAlias.
        return ObjectUtils.hashCode(super.hashCode(), this.label);
    }
}
