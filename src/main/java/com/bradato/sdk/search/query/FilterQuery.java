/*
 * Pairs a main query, held in the inherited query field, with a filter query, and prints them as
 * FILTER(query, filter, parameters). rewrite lets the handler replace the whole node first, and
 * recurses into both sides only when the node is kept. rewriteChildren applies the handler once to
 * each direct child. Node searches and node lists cover the base-class part before the filter.
 * optimize collapses a wrapper that is missing a side: with no filter it returns the query, and
 * with no query it returns null.
 */
package com.bradato.sdk.search.query;

import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;
import com.bradato.util.query.QueryHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class FilterQuery extends AbstractFilterQuery
{
    private Query filter;

    public FilterQuery()
    {
    }

    public FilterQuery(Query query, Query filter)
    {
        super(query);
        this.filter = filter;
    }

    public Query getFilter()
    {
        return filter;
    }

    public void setFilter(Query filter)
    {
        this.filter = filter;
    }

    @Override
    public Query rewrite(QueryHandler handler)
    {
        Query result = handler.handleQuery(this);
        if (result == this)
        {
            if (query != null)
            {
                // Each side is reassigned with its rewritten result, so a handler can swap out the
                // query, the filter or both.
                query = query.rewrite(handler);
            }
            if (filter != null)
            {
                filter = filter.rewrite(handler);
            }
        }
        return result;
    }

    @Override
    public void rewriteChildren(QueryHandler handler)
    {
        if (query != null)
        {
            // This goes only one level deep: the handler sees each child itself, not the child's
            // descendants as in rewrite.
            query = handler.handleQuery(query);
        }
        if (filter != null)
        {
            filter = handler.handleQuery(filter);
        }
    }

    @Override
    public Query getFirstNode(QueryHandler selector)
    {
        // The filter is searched only after this node and the query yield no match.
        Query result = super.getFirstNode(selector);
        if (result == null && filter != null)
        {
            return filter.getFirstNode(selector);
        }
        return result;
    }

    @Override
    protected void getNodes(List<Query> nodes, QueryHandler selector)
    {
        super.getNodes(nodes, selector);
        if (filter != null)
        {
            // Filter nodes are appended after those the base class collects, so filter matches
            // come last in the list.
            filter.getNodes(nodes, selector);
        }
    }

    @Override
    public Query optimize()
    {
        // A missing filter makes the wrapper pointless, so FILTER(a) optimizes to a alone, or to
        // null if a is also null.
        if (this.filter == null)
            return this.query;
        // With no query there is nothing to filter, so the node is dropped and the caller receives
        // null.
        if (this.query == null)
            return null;
        return this;
    }

    @Override
    protected void prettyFormat(StringBuilder buffer, int indent)
    {
        if (query == null)
        {
            // With no query, only FALSE() is printed; the filter and parameters are left out.
            ModelStringUtils.repeat(buffer, "  ", indent).append("FALSE()\n");
        }
        else
        {
            if (filter == null)
            {
                // Without a filter, the pretty form shows only the inner query, and this node's
                // parameters are not printed.
                query.prettyFormat(buffer, indent);
            }
            else
            {
                ModelStringUtils.repeat(buffer, "  ", indent).append("FILTER(\n");
                query.prettyFormat(buffer, indent + 1);
                filter.prettyFormat(buffer, indent + 1);
                prettyFormatParameters(buffer, indent + 1);
                ModelStringUtils.repeat(buffer, "  ", indent).append(")\n");
            }
        }
    }

    @Override
    protected void toString(StringBuilder buffer, boolean compact)
    {
        buffer.append("FILTER(");
        if (query == null)
        {
            // Unlike the pretty form, this always prints both sides, writing FALSE() in place of
            // either one that is null.
            buffer.append("FALSE()");
        }
        else
        {
            query.toString(buffer, compact);
        }
        buffer.append(',');
        if (filter != null)
        {
            filter.toString(buffer, compact);
        }
        else
        {
            buffer.append("FALSE()");
        }
        appendParameters(buffer, compact);
        buffer.append(')');
    }

    @Override
    protected boolean equals(Object other, Map<String,Object> defaults, Set<String> ignore)
    {
        if (other instanceof FilterQuery)
        {
            FilterQuery o = (FilterQuery)other;
            // The filter is compared using the same defaults and ignore set, then the base class
            // compares its own state.
            return equals(filter, o.filter, defaults, ignore) && super.equals(other, defaults, ignore);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Combines the base hash with the filter's, so both sides contribute.
        return ObjectUtils.hashCode(super.hashCode(), filter);
    }

    @Override
    public FilterQuery clone()
    {
        FilterQuery e = (FilterQuery)super.clone();
        e.filter = filter == null ? null : filter.clone();
        return e;
    }
}
