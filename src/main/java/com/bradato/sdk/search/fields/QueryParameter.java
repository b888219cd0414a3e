/*
 * Stands for a named query parameter that carries a constant default value, and its type is the
 * type of that default. Setters turn a null name into an empty string and a null default into a
 * Constant of an empty string. As a result, name and defaultValue are never null for getType,
 * toString and equalsIgnoreAlias.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.FieldExpressionHandler;
import com.bradato.util.ObjectUtils;

/**
 * A field expression representing a parameter in a query.
 *
 */
public class QueryParameter extends FieldExpression {
    private String name = "";
    private Constant defaultValue;

    /**
     * Constructs a new query parameter expression using the provided parameter name and constant value.
     * @param name
     * @param defaultValue
     */
    public QueryParameter(String name, Constant defaultValue) {
        this.setName(name);
        this.setDefaultValue(defaultValue);
    }

    @Override
    public boolean isConstant(){

        return(false);
    }

    @Override
    public boolean hasChildren() {
        return(false);
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        // Resolves through the default value, so a parameter given a null default reports whatever
        // type the empty-string Constant reports.
        return(this.defaultValue.getType(schema));
    }

    public String getName() {
        return(this.name);
    }

    public void setName(String value) {
        this.name = (value != null) ? value : "";
    }

    public Constant getDefaultValue() {
        return(this.defaultValue);
    }

    public void setDefaultValue(Constant value) {
        this.defaultValue = (value != null) ? value : new Constant("");
    }

    @Override
    public void toString(StringBuilder buffer, StringMode mode) {
        buffer.append("QueryParameter(");
        quote(buffer, this.name);
        buffer.append(", ");
        this.defaultValue.toString(buffer, mode);
        buffer.append(')');
    }

    @Override
    public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
        return(this);
    }

    @Override
    public boolean equalsIgnoreAlias(FieldExpression other) {
        if (other instanceof QueryParameter) {
            QueryParameter o = (QueryParameter)other;
            // Two parameters match only when both the name and the default match, with the default
            // also compared ignoring its alias.
            return(ObjectUtils.equals(this.name, o.name)
                    &&
                            this.defaultValue.equalsIgnoreAlias(o.defaultValue));
        } else {
            return(false);
        }
    }

    @Override
    public int hashCode() {
        // Only the name feeds the hash, which is enough because equal parameters always have equal
        // names.
        return(ObjectUtils.hashCode(super.hashCode(), this.name));
    }

}
