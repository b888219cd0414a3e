package com.bradato.sdk.search.facet;

import com.bradato.sdk.search.query.Query;
import com.bradato.util.DateUtils;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;
import com.bradato.util.parser.QueryParsers;
import com.bradato.util.parser.StringParser;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

/**
 * The <code>FacetFilter</code> is a simple bean used to represent a query filter
 * within a series of filters.
 * 
 *
 */
public class FacetFilter implements Cloneable, Serializable {

    /**
     * The name of the filter.
     */
    private String name;

    /**
     * The label for display.
     */
    private String label;

    /**
     * The filter query.
     */
    private Query filter;

    /**
     * Get the name of the filter.
     *
     * @return <code>String</code>
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name of the filter.
     *
     * @param value
     *     The new name to apply.
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Get the label for display for this filter.
     *
     * @return <code>String</code>
     */
    public String getLabel() {
        return label;
    }

    /**
     * Set the label for display for this filter.
     *
     * @param value
     *     The new label to apply.
     */
    public void setLabel(String value) {
        this.label = value;
    }

    /**
     * Get the filter query.
     *
     * @return <code>Query</code>
     */
    public Query getFilter() {
        return filter;
    }

    /**
     * Set a new filter query.
     *
     * @param value
     *     The new filter query to apply.
     */
    public void setFilter(Query value) {
        this.filter = value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The filter also takes part in equals, so equal filters hash alike. When there is no
        // query the hash is the constant 17.
        return filter != null ? filter.hashCode() : 17;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object other) {
        if(other instanceof FacetFilter) {
            FacetFilter o = (FacetFilter)other;
            return
                ObjectUtils.equals(this.name, o.name) &&
                ObjectUtils.equals(this.label, o.label) &&
                ObjectUtils.equals(this.filter, o.filter);
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FacetFilter clone() {
        try {
            FacetFilter clone = (FacetFilter)super.clone();
            // The query is cloned, so changing the copy's query does not affect this filter. Name
            // and label are immutable strings and stay shared.
            clone.filter = (filter != null) ? filter.clone() : null;
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // The output uses the bracketed form that valueOf(String) reads back. A null name or label
        // is written as the keyword null, which valueOf checks for.
        StringBuilder buffer = new StringBuilder();
        buffer.append('[');
        if (name != null) ModelStringUtils.quote(buffer, name);
        else buffer.append("null");
        buffer.append(", ");
        if (label != null) ModelStringUtils.quote(buffer, label);
        else buffer.append("null");
        buffer.append(", ");
        if (filter != null) buffer.append(filter.toString(true));
        else buffer.append("null()");
        buffer.append(']');
        return buffer.toString();
    }


    /**
     * Convert the specified value into a <code>FacetFilter</code>.
     *
     * @param value
     *     The value to be converted.
     *
     * @return <code>FacetFilter</code>
     */
    public static FacetFilter valueOf(Object value) {
        // Any other non-null object goes through its toString form. Null maps to null rather than
        // throwing.
        if (value instanceof FacetFilter) return (FacetFilter)value;
        else if (value != null) return valueOf(value.toString());
        else return null;
    }

    /**
     * Convert the specified string into a <code>FacetFilter</code>. Format is either
     * <code>[name, label, query]</code> or <code>field:bucket</code>
     *
     * @param value
     *     The value to be converted.
     * @return <code>FacetFilter</code>
     * @throws IllegalArgumentException if the syntax is invalid
     */
    public static FacetFilter valueOf(String value) {
        StringParser parser = StringParser.valueOf(value);
        if (parser.expect(StringParser.TokenType.LSQUARE)) {
            FacetFilter filter = new FacetFilter();
            // The keyword null leaves the name unset, which matches what toString writes for a
            // missing name.
            if (!parser.expectKeyword("null")) {
                filter.setName(parser.readString());
            }
            parser.require(StringParser.TokenType.COMMA);
            if (!parser.expectKeyword("null")) {
                filter.setLabel(parser.readString());
            }
            parser.require(StringParser.TokenType.COMMA);
            try {
                filter.setFilter(new QueryParsers().parseQuery(null, parser));
            } catch (ParseException e) {
                // The parse offset counts from 0. One is added so the message reports a column
                // counting from 1.
                throw new IllegalArgumentException(String.format("Parse error at column %d: %s",
                    e.getErrorOffset()+1, e.getMessage()));
            }
            parser.require(StringParser.TokenType.RSQUARE);
            return filter;
        } else {
            // Field
            String fieldName = parser.readString();

            // Bucket
            parser.require(StringParser.TokenType.COLON);
            // This handles the "field:bucket" form, for example "color:red" or "price:[10 TO *]".
            FacetBucket bucket = parseBucket(parser);

            // Optional count
            if (parser.expect(StringParser.TokenType.EQ)) {
                // An optional "=count" is read so parsing can continue past it, but the value is
                // dropped. The bucket's count stays 0.
                parser.readLong();
            }

            // This facet only supplies the field name that getQueryFilter needs for building the
            // filter.
            FacetResponse facet = new FacetResponse(fieldName);
            facet.setField(fieldName);

            FacetFilter filter = new FacetFilter();
            filter.setLabel(bucket.getDisplayValue());
            filter.setName(fieldName);
            filter.setFilter(bucket.getQueryFilter(facet));
            return filter;
        }
    }

    private static FacetBucket parseBucket(StringParser parser) {
        // Either bracket may open a range and either may close it, in any pairing. FacetRange has
        // no inclusive or exclusive flag, so which bracket was used is not recorded.
        if (parser.expect(StringParser.TokenType.LSQUARE, StringParser.TokenType.LCURLY)) {
            // Range
            FacetRange range = new FacetRange();
            Object min = parseValue(parser);
            if (min instanceof Number) range.setMinValue((Number)min);
            else if (min instanceof Date) range.setMinValue((Date)min);
            else if (min != null) throw new IllegalArgumentException("Illegal Range Value: " + min);
            parser.requireKeyword("TO");
            Object max = parseValue(parser);
            if (max instanceof Number) range.setMaxValue((Number)max);
            else if (max instanceof Date) range.setMaxValue((Date)max);
            else if (max != null) throw new IllegalArgumentException("Illegal Range Value: " + max);
            parser.require(StringParser.TokenType.RSQUARE, StringParser.TokenType.RCURLY);
            return new RangeFacetBucket(range, 0L);
        } else {
            // Value
            return new TermFacetBucket(parser.readString(), 0L);
        }
    }
    private static Object parseValue(StringParser parser) {
        // "*" yields null, which leaves that end of the range open.
        if (parser.expectKeyword("*")) {
            return null;
        } else if (parser.expectNumber()) {
            return parser.getDecimal();
        } else if (parser.expectDate()) {
            // Untyped dates are read in UTC, the same as the date(...) form below.
            return parser.getDate(DateUtils.UTC);
        } else {
            String key = parser.readString();
            // A word directly followed by "(" is a typed literal, for example long(5) or
            // decimal(1.5). Any other type name throws.
            if (parser.expect(StringParser.TokenType.LPAREN)) {
                Object value = null;
                if ("integer".equalsIgnoreCase(key)) value = parser.readInteger();
                else if ("long".equalsIgnoreCase(key)) value = parser.readLong();
                else if ("float".equalsIgnoreCase(key)) value = parser.readFloat();
                else if ("double".equalsIgnoreCase(key)) value = parser.readDouble();
                else if ("date".equalsIgnoreCase(key)) value = parser.readDate(DateUtils.UTC);
                else if ("decimal".equalsIgnoreCase(key)) value = parser.readDecimal();
                else throw new IllegalArgumentException("Unexpected type: " + key);
                parser.require(StringParser.TokenType.RPAREN);
                return value;
            } else {
                // A word without parentheses is returned unchanged as a String.
                return key;
            }
        }
    }

}
