/*
 * Wraps a filter query and can name it with an alias. Both the alias and the original query text
 * are kept as string parameters, not fields. The string form is SUBQUERY(inner query plus
 * parameters), with FALSE() in place of a missing inner query. Hashing and equality come from
 * AbstractFilterQuery, with only a type check added.
 */
package com.bradato.sdk.search.query;

import com.bradato.util.ModelStringUtils;

import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A sub-query wrapping a filter query, optionally named by an alias.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class SubQuery extends AbstractFilterQuery {
    
    public SubQuery() { }
    
    public SubQuery(Query query) {
        super(query);
    }

    @Override
    public void setParameter(String key, Object value) {
        // The key is matched ignoring case but always stored under "alias", so "ALIAS" and "alias"
        // write the same entry.
        if (QueryParameters.ALIAS.equalsIgnoreCase(key)) {
            setStringParameter(QueryParameters.ALIAS,  value);
        }
        else {
            super.setParameter(key, value);
        }
    }
    
    /**
     * The query string of the filter query.
     */
    public void setQueryString(String value) {
        // Stores the text under the "query" parameter; the wrapped query itself is left unchanged.
        setStringParameter(QueryParameters.QUERY, value);
    }

    /**
     * The alias by which this sub query is referred to.
     */
    public String getAlias() {
        // Returns null when no alias has been set.
        return getParameter(QueryParameters.ALIAS, (String)null);
    }
    
    public void setAlias(String alias) {
        setStringParameter(QueryParameters.ALIAS, alias);
    }
    
    @Override
    protected void toString(StringBuilder buffer, boolean compact) {
        buffer.append("SUBQUERY(");
        if (this.query == null) {
            // A missing inner query prints as SUBQUERY(FALSE() and the parameters are still added
            // after it.
            buffer.append("FALSE()");
        }
        else {
            this.query.toString(buffer, compact);
        }
        appendParameters(buffer, compact);
        buffer.append(')');
    }
    
    @Override
    protected void prettyFormat(StringBuilder buffer, int indent) {
        if (this.query == null) {
            // With no inner query only FALSE() is printed, with no parameters, unlike the other
            // branch.
            ModelStringUtils.repeat(buffer, "  ", indent).append("FALSE()\n");
        }
        else {
            ModelStringUtils.repeat(buffer,  "  ", indent).append("SUBQUERY(\n");
            this.query.prettyFormat(buffer, indent + 1);

            prettyFormatParameters(buffer, indent + 1);
            ModelStringUtils.repeat(buffer,  "  ",  indent).append(")\n");
        }
    }

    @Override
    public int hashCode() {
        // Adds nothing to the hash, because SubQuery has no fields of its own.
        return super.hashCode();
    }

    @Override
    protected boolean equals(Object other, Map<String, Object> defaults, Set<String> ignore) {
        // Only the type check is added, so a different filter-query subclass with the same content
        // is still not equal.
        return other instanceof SubQuery && super.equals(other, defaults, ignore);
    }
    
    @Override
    public SubQuery clone() {
        return (SubQuery)super.clone();
    }
    
}
