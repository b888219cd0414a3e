package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * A field expression that yields the input field expression in Title Case.
 */
public class TitleCase extends UnaryFieldExpression {

    /**
     * Constructor.
     * 
     * @param fieldName the name of a stored field
     */
    public TitleCase(String fieldName) {
        this(fieldName, null);
    }

    /**
     * Constructor.
     * 
     * @param fieldName the name of a stored field
     * @param alias the name for the result field
     */
    public TitleCase(String fieldName, String alias) {
        this(new StoredField(fieldName), alias);
    }

    /**
     * Constructor.
     * 
     * @param expression the expression to apply title-casing to
     */
    public TitleCase(FieldExpression expression) {
        this(expression, null);
    }

    /**
     * Constructor.
     * 
     * @param expression the expression to apply title-casing to
     * @param alias the name for the result field
     */
    public TitleCase(FieldExpression expression, String alias) {
        super(expression, alias);
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        return SchemaField.Type.STRING;
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        buffer.append("TITLECASE(");
        mode.toString(buffer, this.expression);
        buffer.append(')');
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    protected boolean parametersEqual(FieldExpression other) {
        // TitleCase has no parameters of its own, so any other TitleCase matches here. The input
        // is compared by the base class.
        return (other instanceof TitleCase);
    }

    @Override
    public TitleCase clone() {
        return (TitleCase) super.clone();
    }

    @Override
    protected TitleCase clone(FieldExpression e) {
        // rewriteChildren uses this to rebuild around a new input while keeping the alias.
        return new TitleCase(e, this.alias);
    }
}
