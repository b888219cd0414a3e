/*
 * Wraps a query, held in the inherited query field, with a link field and an optional id field,
 * and prints it as GRAPH(query, on="link=id", parameters). The two fields can be set directly or
 * together through the "on" parameter, which is split at the first '='. getJoinKey rebuilds that
 * text for both printed forms. Depth is kept in the base parameters through the unsigned setter
 * and reads back as 0 when unset. Equality compares the link and id fields and the base state.
 */
package com.bradato.sdk.search.query;

import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a graph query, which links the facet results of one query to subsequent queries on another key.  For
 * example, to find all recipes that use the same products this person has bought:
 *  <p><code>
 *    GRAPH(categories:"chocolate", on=product.id)
 *  </code></p>
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class GraphQuery extends AbstractFilterQuery
{
    private String linkField = null;
    private String idField = null;

    public GraphQuery()
    {
    }

    public GraphQuery(Query query, String linkField, String idField)
    {
        super(query);
        setLinkField(linkField);
        setIdField(idField);
    }

    public int getDepth()
    {
        // Returns 0 when no depth parameter has been set.
        return getParameter("depth", 0);
    }

    public void setDepth(int value)
    {
        // This goes through the overridden setParameter, so a depth set here is stored the same
        // way as a parsed depth= parameter.
        setParameter("depth", value);
    }

    public String getLinkField()
    {
        return linkField;
    }

    public void setLinkField(String name)
    {
        this.linkField = name;
    }

    public String getIdField()
    {
        return idField;
    }

    public void setIdField(String name)
    {
        this.idField = name;
    }

    @Override
    public void setParameter(String key, Object value)
    {
        if ("on".equalsIgnoreCase(key))
        {
            String on = value.toString();
            // Splitting happens at the first '=', so "a=b=c" gives link field "a" and id field
            // "b=c", each trimmed.
            int eq = on.indexOf('=');
            if (eq == -1)
            {
                // Without an '=', only the link field changes, and an id field set earlier is
                // kept.
                linkField = on.trim();
            }
            else
            {
                linkField = on.substring(0, eq).trim();
                idField = on.substring(eq+1).trim();
            }
        }
        else if ("depth".equalsIgnoreCase(key))
        {
            // The key is passed on as given, so its case is kept, unlike the fixed lower-case name
            // that setDepth uses.
            super.setUnsignedParameter(key, value);
        }
        else
        {
            super.setParameter(key, value);
        }
    }

    @Override
    protected void toString(StringBuilder buffer, boolean compact)
    {
        buffer.append("GRAPH(");
        if (query == null)
        {
            buffer.append("FALSE()");
        }
        else
        {
            query.toString(buffer, compact);
        }

        // The on= part is "link=id", or the link field alone when no id field is set.
        String on = getJoinKey();
        if (on != null)
        {
            buffer.append(", ").append("on").append('=');
            ModelStringUtils.quote(buffer, on);
        }
        appendParameters(buffer, compact);
        buffer.append(')');
    }

    private String getJoinKey()
    {
        // An id field without a link field yields null, so the id alone is never printed.
        if (idField != null && linkField != null)
        {
            // For example, link "product.id" and id "sku" give the key product.id=sku.
            return linkField + "=" + idField;
        }
        return linkField;
    }

    @Override
    protected void prettyFormat(StringBuilder buffer, int indent)
    {
        if (query == null)
        {
            // With no query, the pretty form prints only FALSE() and drops on= and the parameters,
            // while toString keeps them inside GRAPH(...).
            ModelStringUtils.repeat(buffer, "  ", indent).append("FALSE()\n");
        }
        else
        {
            ModelStringUtils.repeat(buffer, "  ", indent).append("GRAPH(\n");
            query.prettyFormat(buffer, indent + 1);
            String on = getJoinKey();
            if (on != null)
            {
                ModelStringUtils.repeat(buffer, "  ", indent + 1).append("on").append(" = ");
                ModelStringUtils.quote(buffer, on);
                buffer.append('\n');
            }
            prettyFormatParameters(buffer, indent + 1);
            ModelStringUtils.repeat(buffer, "  ", indent).append(")\n");
        }
    }

    @Override
    public int hashCode()
    {
        // The wrapped query is mixed in, but the link and id fields are not, so graphs that differ
        // only in those fields share a hash while equals still separates them.
        return ObjectUtils.hashCode(super.hashCode(), query);
    }

    @Override
    protected boolean equals(Object other, Map<String, Object> defaults, Set<String> ignore)
    {
        if (other instanceof GraphQuery)
        {
            GraphQuery o = (GraphQuery)other;
            return ObjectUtils.equals(linkField, o.linkField) &&
                   ObjectUtils.equals(idField, o.idField) &&
                   super.equals(other, defaults, ignore);
        }
        return false;
    }

    @Override
    public GraphQuery clone()
    {
        // No extra copying is done, because the link and id fields are Strings that cannot change
        // and are shared with the copy.
        return (GraphQuery)super.clone();
    }
}
