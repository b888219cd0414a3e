/*
 * Points at a filter saved on a content pointer, naming the pointer by URI and the filter by UUID.
 * Both fields are kept non-null, with null turned into "". A "uuid" parameter is caught in
 * setParameter and written to the field rather than to the generic parameters. The string form
 * leaves out an empty UUID, and equality needs both the URI and the UUID to match.
 */
package com.bradato.sdk.search.query;

import com.bradato.util.ModelStringUtils;

import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A query that references a content pointer and a filter saved on the content pointer, referenced by UUID, so it can 
 * be part of another query.
 * 
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class SavedFilter extends Query {
    
    /**
     * Name of the parameter that sets the UUID of this filter.
     */
    public static final String UUID_PARAMETER = "uuid";

    /**
     * The "" defaults and the setters that map null to "" let toString, hashCode and equals use
     * the fields without null checks.
     */
    private String contentPointerUri = "";
    private String uuid = "";
    
    /**
     * Starts with an empty URI and an empty UUID.
     */
    private SavedFilter() {
        this("", "");
    }
    
    public SavedFilter(String contentPointerUri) {
        this(contentPointerUri, "");
    }
    
    public SavedFilter(String contentPointerUri, String uuid) {
        setContentPointerUri(contentPointerUri);
        setUUID(uuid);
    }
    
    /**
     * Stores the UUID_PARAMETER in the uuid field instead of
     * the generic parameters.
     */
    @Override
    public void setParameter(String key,  Object value) {
        // The key is matched ignoring case, so "UUID" is routed here too. A non-null value is
        // turned into a string, so Integer 42 becomes "42", and null becomes "".
        if (UUID_PARAMETER.equalsIgnoreCase(key)) {
            this.uuid = value != null ? value.toString() : "";
        }
        else {
            super.setParameter(key, value);
        }
    }

    public String getContentPointerUri() {
        return this.contentPointerUri;
    }

    public void setContentPointerUri(String value) {
        this.contentPointerUri = value != null ? value : "";
    }

    public String getUUID() {
        return this.uuid;
    }
    
    public void setUUID(String value) {
        this.uuid = value != null ? value : "";
    }
    
    @Override
    protected void toString(StringBuilder buffer, boolean compact) {
        buffer.append("SAVEDFILTER(");
        ModelStringUtils.quoteFieldName(buffer, this.contentPointerUri);
        // With an empty UUID the output is just SAVEDFILTER(uri and then the parameters.
        if (this.uuid.length() != 0) {
            buffer.append(", uuid=");
            ModelStringUtils.quoteFieldName(buffer, this.uuid);
        }
        appendParameters(buffer, compact);
        buffer.append(")");
    }

    @Override
    public int hashCode() {
        // Uses the URI alone. This still agrees with equals, because equal filters must have equal
        // URIs.
        return this.contentPointerUri.hashCode();
    }

    @Override
    protected boolean equals(Object other, Map<String,Object> defaults, Set<String> ignore) {
        if (other instanceof SavedFilter && super.equals(other, defaults, ignore)) {
            SavedFilter o = (SavedFilter)other;
            // Plain equals calls are enough here because neither field is ever null.
            return this.contentPointerUri.equals(o.contentPointerUri) && this.uuid.equals(o.uuid);
        }
        else {
            return false;
        }
    }
    
    @Override
    public SavedFilter clone() {
        return (SavedFilter)super.clone();
    }
    
}
