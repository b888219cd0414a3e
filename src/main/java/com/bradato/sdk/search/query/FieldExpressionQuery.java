/*
 * Wraps a single field expression so it can sit inside the query tree, and prints it as
 * WHERE(expression, parameters), or with NULL when there is no expression. rewrite first offers
 * the whole node to the handler and descends into the expression only if the handler kept this
 * node. rewriteChildren descends without that check, and the two paths pass different flags to the
 * expression's rewrite. Equality and hashing follow the expression, and cloning copies it.
 */
package com.bradato.sdk.search.query;

import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.util.FieldExpressionFactory;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;
import com.bradato.util.query.QueryHandler;

import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a FieldExpression value as a Query, so it can be deposited in non-FieldExpression query clauses.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class FieldExpressionQuery extends Query
{
    private FieldExpression field;

    public FieldExpressionQuery()
    {
    }

    public FieldExpressionQuery(FieldExpression field)
    {
        this.field = field;
    }

    public FieldExpressionQuery(String query)
    {
        // A null string leaves the expression null instead of being parsed.
        this.field = query != null ? FieldExpressionFactory.parseFieldExpression(query) : null;
    }

    public FieldExpression getField()
    {
        return field;
    }

    public void setField(FieldExpression value)
    {
        this.field = value;
    }

    @Override
    public Query rewrite(QueryHandler handler)
    {
        Query result = handler.handleQuery(this);
        // When the handler returns a replacement, the replacement is returned as is and this
        // node's expression is never visited.
        if (result == this && this.field != null)
        {
            // Nothing is assigned back from this call, so any rewrite must change the expression
            // in place.
            this.field.rewrite(handler, true);
        }
        return result;
    }

    @Override
    public void rewriteChildren(QueryHandler handler)
    {
        if (field != null)
        {
            field.rewrite(handler, false);
        }
    }

    @Override
    protected void toString(StringBuilder buffer, boolean compact)
    {
        buffer.append("WHERE(");
        if (field != null)
        {
            // The expression uses its own single format, so the compact flag affects only the
            // parameters.
            field.toString(buffer);
        }
        else
        {
            buffer.append("NULL");
        }
        appendParameters(buffer, compact);
        buffer.append(")");
    }

    @Override
    protected void prettyFormat(StringBuilder buffer, int indent)
    {
        ModelStringUtils.repeat(buffer, "  ", indent).append("WHERE(\n");
        ModelStringUtils.repeat(buffer, "  ", indent + 1);
        if (field != null)
        {
            field.toString(buffer);
            buffer.append("\n");
        }
        else
        {
            buffer.append("NULL\n");
        }
        // Parameters are indented one level deeper than WHERE(, under the expression line.
        prettyFormatParameters(buffer, indent + 1);
        ModelStringUtils.repeat(buffer, "  ", indent).append(")\n");
    }

    @Override
    public int hashCode()
    {
        // An empty wrapper falls back to the base-class hash.
        return field != null ?
                field.hashCode() :
                super.hashCode();
    }

    @Override
    protected boolean equals(Object other, Map<String, Object> defaults, Set<String> ignore)
    {
        if (other instanceof FieldExpressionQuery && super.equals(other, defaults, ignore))
        {
            FieldExpressionQuery o = (FieldExpressionQuery)other;
            return ObjectUtils.equals(field, o.field);
        }
        return false;
    }

    @Override
    public FieldExpressionQuery clone()
    {
        FieldExpressionQuery clone = (FieldExpressionQuery)super.clone();
        // The expression is cloned too, so rewriting the copy in place leaves this query's
        // expression untouched.
        clone.field = this.field != null ? this.field.clone() : null;
        return clone;
    }
}
