/*
 * Represents a query by the name of the plug-in that handles it. The name is the only state this
 * class adds, and it feeds the string form, the hash and equality alongside whatever the base
 * Query holds.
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
 * A query identified by the name of the plug-in that handles it.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class QueryPlugin extends Query {
    
    private String name;
    
    /**
     * Leaves the name null, which sends toString down its else branch.
     */
    private QueryPlugin() { }
    
    public QueryPlugin(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String value) {
        this.name = value;
    }

    @Override
    protected void toString(StringBuilder buffer, boolean compact) {
        buffer.append("PLUGIN(");
        // With a name the output is PLUGIN("name" followed by the parameters; without one it is
        // PLUGIN( followed by the parameters through addParameters instead.
        if (name != null) {
            buffer.append(ModelStringUtils.quote(name));
            appendParameters(buffer, compact);
        }
        else {
            addParameters(buffer, compact);
        }
        buffer.append(')');
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hashCode(super.hashCode(), this.name);
    }

    @Override
    protected boolean equals(Object other, Map<String, Object> defaults, Set<String> ignore) {
        if (other instanceof QueryPlugin && super.equals(other, defaults, ignore)) {
            // Checked only after base equality passes; ObjectUtils.equals lets two null names
            // compare as equal.
            return ObjectUtils.equals(this.name, ((QueryPlugin)other).name);
        }
        else {
            return false;
        }
    }
    
    @Override
    public QueryPlugin clone() {
        return (QueryPlugin)super.clone();
    }
    
}
