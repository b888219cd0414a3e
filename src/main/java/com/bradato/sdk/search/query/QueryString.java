/*
 * Holds raw, unparsed query text together with the language it is written in. The language is not
 * a field: it is kept as the "qlang" parameter. Both constructors go through the setters, so the
 * text is always trimmed and the language lowercased or given the default. optimize discards a
 * query with no text. Equality compares both the text and the language.
 */
package com.bradato.sdk.search.query;

import com.bradato.sdk.search.QueryLanguages;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This represents an unparsed query string in a given query language.
 * 
 * Note: The setQueryLanguage() method actually sets the "qlang" parameter of this query.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class QueryString extends Query {
    
    @XmlElement(name="unparsedQuery")
    private String query;

    private QueryString() { }
    
    public QueryString(String query) {
        // Takes the language from QueryLanguages.getDefault(), so the text alone is enough.
        this(query, QueryLanguages.getDefault() );
    }
    
    public QueryString(String query, String language) {
        setQueryString(query);
        setQueryLanguage(language);
    }
 
    @Override
    public String getQueryString() {
        return this.query;
    }
    
    /**
     * Sets the query string to be queried, and strips whitespace 
     * from the query.
     */
    public void setQueryString(String value) {
        // Because of the trim, an input of "  " is stored as "", which optimize then treats as
        // empty.
        this.query = (value == null) ? null : value.trim();
    }

    @Override
    @XmlAttribute
    public String getQueryLanguage() {
        return super.getQueryLanguage();
    }

    public void setQueryLanguage(String language) {
        if (language != null ) {
            // The value is lowercased before it is stored, so "ABC" and "abc" end up as the same
            // parameter value.
            setParameter(QueryParameters.QUERY_LANGUAGE, language.toLowerCase() );
        }
        else {
            // A null language falls back to the default, so after construction the qlang parameter
            // is always present.
            setParameter(QueryParameters.QUERY_LANGUAGE, QueryLanguages.getDefault() );
        }
    }
    

    @Override
    public Query optimize() {
        // Returns null for null or empty text; callers must be ready to drop the node.
        // Whitespace-only text counts as empty here because the setter already trimmed it.
        return (this.query != null && this.query.length() != 0) ? this : null;
    }
    
    
    
    /**
     * Treats every parameter as compact.
     */
    @Override
    protected boolean isCompactParameter(String key, Object value) {
        // Returns true for every key and value, without looking at either.
        return true;
    }
    
    @Override
    protected void toString(StringBuilder buffer, boolean compact) {
        buffer.append("QUERY(");
        if (this.query == null) {
            // Null text is written as an empty quoted string, giving QUERY("" and then any
            // parameters.
            buffer.append("\"\"");
        }
        else {
            ModelStringUtils.quoteQueryTerm(buffer, this.query);
        }
        appendParameters(buffer, compact);
        buffer.append(')');
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hashCode(super.hashCode(), this.query);
    }
    
    @Override
    protected boolean equals(Object other, Map<String,Object> defaults, Set<String> ignore) {
        if (other instanceof QueryString && super.equals(other, defaults, ignore)) {
            // The language is among the ignored parameters, but it decides what the text matches.
            return ObjectUtils.equals(this.query, ((QueryString)other).query)
                    && getQueryLanguage().equals(((QueryString)other).getQueryLanguage());
        }
        else {
            return false;
        }
    }
    
    @Override
    public QueryString clone() {
        // No extra copying is needed, since the only field is an immutable String.
        return (QueryString)super.clone();
    }
    
}
