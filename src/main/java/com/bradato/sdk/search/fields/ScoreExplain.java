package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.FieldExpressionHandler;

/**
 * A field expression that returns a human-readable explanation (as a string) of the score assigned
 * to a particular document in a query result set or flow.
 *
 */
public class ScoreExplain extends FieldExpression {
    public ScoreExplain() {
        super(null);
    }

    public ScoreExplain(String alias) {
        super(alias);
    }

    @Override
    public boolean isConstant() {
        // The explanation is different for each document, so the expression is never constant.
        return(false);
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        return(SchemaField.Type.STRING);
    }

    @Override
    public boolean hasChildren() {
        return(false);
    }

    @Override
    public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
        return(this);
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        // In alias form the name is fixed as "score.explain", whatever alias was set.
        if (mode == StringMode.ALIAS) {
            buffer.append("score.explain");
        } else {
            buffer.append("SCOREEXPLAIN()");
        }
    }

    @Override
    public boolean equalsIgnoreAlias(FieldExpression other) {
        // The class has no state of its own, so any two instances are equal ignoring alias.
        return(other instanceof ScoreExplain);
    }

    @Override
    public int hashCode() {
        return(super.hashCode());
    }

}
