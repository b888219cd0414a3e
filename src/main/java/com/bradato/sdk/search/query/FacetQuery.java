/*
 * Models a facet clause that pairs a field name with a phrase term, and prints it as
 * field:FACET(term, parameters). The field is held only as a string, and the FieldExpression
 * accessors convert to and from it. A FieldExpression that is set is therefore stored as text and
 * parsed again on each read. The String and Object constructors and setters all build the term
 * through SearchTerm.valueOf. Equality checks the base-class state, the field and the term, while
 * the hash uses only the term.
 */
package com.bradato.sdk.search.query;

import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.query.phrase.PhraseTerm;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.parser.FieldExpressionParsers;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class FacetQuery extends Query
{
    private String field = null;
    private PhraseTerm term = null;

    public FacetQuery() {
    }

    public FacetQuery(String field, String text) {
        this(field, SearchTerm.valueOf(text));
    }

    public FacetQuery(String field, Object value) {
        this(field, SearchTerm.valueOf(value));
    }

    public FacetQuery(String field, PhraseTerm term) {
        setField(field);
        setTerm(term);
    }

    public FacetQuery(FieldExpression field, String text) {
        this(field, SearchTerm.valueOf(text));
    }

    public FacetQuery(FieldExpression field, Object value) {
        this(field, SearchTerm.valueOf(value));
    }

    public FacetQuery(FieldExpression field, PhraseTerm term) {
        setFieldExpression(field);
        setTerm(term);
    }

    public String getField()
    {
        return field;
    }

    public void setField(String value)
    {
        this.field = value;
    }

    @JsonIgnore
    public FieldExpression getFieldExpression()
    {
        // Parses on every call, so each read pays the parse cost and returns a separate object; a
        // null field returns null without parsing.
        return field != null ? FieldExpressionParsers.parse(field) : null;
    }

    public void setFieldExpression(FieldExpression value)
    {
        // Only the expression's string form is kept, so reading it back through getFieldExpression
        // works only as far as its toString output parses to the same expression.
        this.field = value != null ? value.toString() : null;
    }

    public PhraseTerm getTerm()
    {
        return term;
    }

    public void setTerm(PhraseTerm value)
    {
        this.term = value;
    }

    public void setTerm(String value)
    {
        this.term = SearchTerm.valueOf(value);
    }

    public void setTerm(Object value)
    {
        this.term = SearchTerm.valueOf(value);
    }

    @Override
    public void setParameter(String key, Object value) {
        // The key is matched ignoring case, but the value is always stored under the lower-case
        // name through the unsigned setter; every other key goes to the base setter unchanged.
        if ("boost.position".equalsIgnoreCase(key)) {
            super.setUnsignedParameter("boost.position", value);
        } else {
            super.setParameter(key, value);
        }
    }

    @Override
    public int hashCode() {
        // Field and parameters are left out of the hash, so queries that differ only in those
        // share a hash but still compare unequal; the constant covers a null term.
        return term != null ? term.hashCode() : 2389421;
    }

    @Override
    protected boolean equals(Object other, Map<String,Object> defaults, Set<String> ignore)
    {
        if (other instanceof FacetQuery && super.equals(other, defaults, ignore))
        {
            FacetQuery o = (FacetQuery)other;
            return Objects.equals(field, o.field) && Objects.equals(term, o.term);
        }
        return false;
    }

    @Override
    protected void toString(StringBuilder buffer, boolean compact)
    {
        // With no field, the output starts directly with FACET(.
        if (field != null) {
            ModelStringUtils.quoteFieldName(buffer, field);
            buffer.append(':');
        }
        buffer.append("FACET(");
        if (term != null) {
            term.toString(buffer, compact);
        } else {
            // A null term prints as an empty quoted string, for example FACET("").
            buffer.append("\"\"");
        }
        appendParameters(buffer, compact);
        buffer.append(')');
    }


    @Override
    public FacetQuery clone()
    {
        // The field is a string and can be shared; the term is copied so the clone can change it.
        FacetQuery clone = (FacetQuery)super.clone();
        clone.term = term != null ? (PhraseTerm)term.clone() : null;
        return clone;
    }
}
