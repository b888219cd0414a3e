package com.bradato.sdk.search.facet;

import com.bradato.sdk.geo.Point;
import com.bradato.sdk.search.query.FacetQuery;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.util.BradatoDateFormat;
import com.bradato.util.DateUtils;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A term facet result bucket, holding the term value shared by all documents in the bucket.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class TermFacetBucket extends FacetBucket {

    /**
     * Holds a String, Number, Date, Boolean or Point, as the typed constructors and setters allow,
     * or null for an empty instance.
     */
    private Object value;

    /**
     * Constructs an empty instance.
     *
     * This private constructor is provided so that JAXB field/property injection can occur.
     */
    private TermFacetBucket() {

    }

    /**
     * JAXB reads a date value back as an XMLGregorianCalendar; this makes it a Date again.
     */
    @SuppressWarnings("unused")
    private void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        value = BaseTypesMap.fromXml(value);
    }

    /**
     * Constructs an instance with the specified value and count.
     *
     * @param value
     *            Bucket value towards which all parents share.
     * @param count
     *            Number of parent documents that hold this value.
     */
    private TermFacetBucket(Object value, long count) {
        // Every public constructor calls this one after casting to Object, so all value types
        // share one field.
        super(count);
        this.value = value;
    }

    /**
     * Constructs an instance with the specified value and count.
     *
     * @param value
     *            Bucket value towards which all parents share.
     * @param count
     *            Number of parent documents.
     */
    public TermFacetBucket(String value, long count) {
        this((Object) value, count);
    }

    /**
     * Constructs an instance with the specified value and count.
     *
     * @param value
     *            Bucket value towards which all parents share.
     * @param count
     *            Number of parent documents.
     */
    public TermFacetBucket(Number value, long count) {
        this((Object) value, count);
    }

    /**
     * Constructs an instance with the specified value and count.
     *
     * @param value
     *            Bucket value towards which all parents share.
     * @param count
     *            Number of parent documents.
     */
    public TermFacetBucket(Date value, long count) {
        this((Object) value, count);
    }

    /**
     * Constructs an instance with the specified value and count.
     *
     * @param value
     *            Bucket value towards which all parents share.
     * @param count
     *            Number of parent documents that hold this value.
     */
    public TermFacetBucket(Boolean value, long count) {
        this((Object) value, count);
    }

    /**
     * Constructs an instance with the specified value and count.
     *
     * @param value
     *            Bucket value towards which all parents share.
     * @param count
     *            Number of parent documents that hold this value.
     */
    public TermFacetBucket(Point value, long count) {
        this((Object) value, count);
    }

    /**
     * Returns the bucket value as an object. The type of the object will match the type of the field
     * to which it belongs.
     *
     * @return Bucket value.
     */
    public Object getValue() {
        return value;
    }

    /**
     * Returns the bucket value as a string.
     *
     * @return Bucket value.
     */
    public String stringValue() {
        // Throws NullPointerException when no value has been set.
        return value.toString();
    }

    /**
     * Returns the bucket value as an integer.
     *
     * @return Bucket value.
     *
     * @throws NumberFormatException
     *             if the value cannot be parsed as an integer.
     */
    public int intValue() {
        // The typed accessors convert on demand, so a string value such as "42" can be read with
        // intValue as well as an Integer.
        return ObjectUtils.parseInt(value);
    }

    /**
     * Returns the bucket value as a long.
     *
     * @return Bucket value.
     *
     * @throws NumberFormatException
     *             if the value cannot be parsed as a long.
     */
    public long longValue() {
        return ObjectUtils.parseLong(value);
    }

    /**
     * Returns the bucket value as a double.
     *
     * @return Bucket value.
     *
     * @throws NumberFormatException
     *             if the value cannot be parsed as a double.
     */
    public double doubleValue() {
        return ObjectUtils.parseDouble(value);
    }

    /**
     * Returns the bucket value as a float.
     *
     * @return Bucket value.
     *
     * @throws NumberFormatException
     *             if the value cannot be parsed as a float.
     */
    public float floatValue() {
        return ObjectUtils.parseFloat(value);
    }

    /**
     * Returns the bucket value as a date.
     *
     * @return Bucket value.
     *
     * @throws IllegalArgumentException
     *             if the value cannot be parsed as a date.
     */
    public Date dateValue() {
        return BradatoDateFormat.parse(value);
    }

    /**
     * Returns the bucket value as a boolean.
     *
     * @return Bucket value.
     *
     * @throws IllegalArgumentException
     *             if the value cannot be parsed as a boolean.
     */
    public boolean booleanValue() {
        Boolean b = ObjectUtils.parseBoolean(value);
        // A null result means the value could not be read as a boolean, and this is reported as
        // IllegalArgumentException.
        if (b != null)
            return b;
        throw new IllegalArgumentException("Value is not a boolean: " + value);
    }

    /**
     * Returns the bucket value as a point.
     *
     * @return Bucket value.
     *
     * @throws IllegalArgumentException
     *             if the value cannot be parsed as a point.
     */
    public Point pointValue() {
        return Point.valueOf(value);
    }

    /**
     * Returns the bucket value as a decimal number.
     *
     * @return Bucket value.
     *
     * @throws NumberFormatException
     *             if the value cannot be parsed as a number.
     */
    public BigDecimal decimalValue() {
        return ObjectUtils.parseDecimal(value);
    }

    /**
     * Sets the term value to a string.
     *
     * @param value
     *            Term to set.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Sets the term value to a number.
     *
     * @param value
     *            Term to set.
     */
    public void setValue(Number value) {
        this.value = value;
    }

    /**
     * Sets the term value to a date.
     *
     * @param value
     *            Term to set.
     */
    public void setValue(Date value) {
        this.value = value;
    }

    /**
     * Sets the term value to a boolean.
     *
     * @param value
     *            Term to set.
     */
    public void setValue(Boolean value) {
        this.value = value;
    }

    /**
     * Sets the term value to a point.
     *
     * @param value
     *            Term to set.
     */
    public void setValue(Point value) {
        this.value = value;
    }

    /**
     * Returns a representative string for the term. If the term is a date, it will be formatted.
     *
     * @return Searchable string form of term.
     */
    @Override
    public String getDisplayValue() {
        return getDisplayValue(value, null);
    }

    /**
     * Returns an object that can be used for sorting the bucket.
     *
     * @return Object that can be used for sorting the bucket.
     */
    @Override
    public Comparable<?> getSortValue() {
        // Every type the setters accept is Comparable, so this cast holds for any value set
        // through the public API.
        return (Comparable<?>) value;
    }

    /**
     * Returns a query that can be used to filter a source query by this bucket value.
     *
     * @param facet
     *            Parent facet response.
     *
     * @return Query that can be used to filter a parent query by this bucket value.
     */
    @Override
    public Query getQueryFilter(FacetResponse facet) {
        // Falls back to the facet name when the response has no field.
        String field = facet.getField() != null ? facet.getField() : facet.getName();
        // A tokenized facet is filtered with a phrase query on the term. Otherwise the raw value
        // is matched exactly through a FacetQuery.
        if (facet.getAttribute("tokenized", false)) {
            return new PhraseQuery(field, SearchTerm.valueOf(value));
        } else {
            return new FacetQuery(field, value);
        }
    }

    /**
     * Compares the bucket value to another value. Strings are compared ignoring case.
     *
     * @param other
     *            Other bucket to which the compare.
     *
     * @return Negative if the bucket value is less than the other value, zero if the values are the
     *         same, or positive if the first is greater than the second.
     */
    @Override
    public int compareValue(FacetBucket other) {
        Comparable<?> o = other.getSortValue();
        // Two strings are compared ignoring case, so "Apple" and "apple" sort the same. Other
        // types use the general comparison.
        if ((value instanceof String) && (o instanceof String))
            return ((String) value).compareToIgnoreCase((String) o);
        return ObjectUtils.compareTo(getSortValue(), o);
    }

    @Override
    public String toString() {
        // Example output: "red"=12. Quotes and backslashes are escaped, as FacetFilter reads it.
        StringBuilder buffer = ModelStringUtils.quote(new StringBuilder(), String.valueOf(value));
        return buffer.append('=').append(count).toString();
    }

    @Override
    public int hashCode() {
        // The hash combines the parent hash with the value's hash, decimals by value as equals
        // compares them; ObjectUtils.hashCodeByValue accepts a null value.
        return super.hashCode() ^ ObjectUtils.hashCodeByValue(value);
    }

    @Override
    public boolean equals(Object other) {
        if ((other instanceof TermFacetBucket) && super.equals(other)) {
            TermFacetBucket o = (TermFacetBucket) other;
            // Covers the case where both values are null or are the same object.
            if (value == o.value)
                return true;
            if ((value == null) || (o.value == null))
                return false;
            // Uses compareTo so decimals that differ only in scale, such as 1.0 and 1.00, count as
            // equal.
            if ((value instanceof BigDecimal) && (o.value instanceof BigDecimal))
                return ((BigDecimal) value).compareTo((BigDecimal) o.value) == 0;
            return value.equals(o.value);
        }
        return false;
    }

    /**
     * Shared helper that formats a term as text. defaultValue is returned only when value is null.
     */
    static String getDisplayValue(Object value, String defaultValue) {
        // toPlainString avoids exponent notation, e.g. 1E+3 is shown as 1000.
        if (value instanceof BigDecimal)
            return ((BigDecimal) value).toPlainString();
        if (value instanceof Date) {
            // format the date in GMT, dropping a midnight time part
            String s = DateUtils.formatDate((Date) value, "yyyy-MM-dd HH:mm:ss", DateUtils.GMT);
            // Removes the time part when it is midnight, so a midnight date is shown as the date
            // alone.
            if (s.endsWith(".000"))
                s = s.substring(0, s.length() - 4);
            if (s.endsWith(" 00:00:00"))
                s = s.substring(0, s.length() - 9);
            return s;
        }
        if ((value instanceof Double) || (value instanceof Float)) {
            // format up to 6 decimals without excess trailing zeros
            String str = String.format(Locale.ROOT, "%.6f", value);
            // Example: 2.5 formats to "2.500000" and is trimmed to "2.5".
            int end = str.length();
            while ((end > 0) && (str.charAt(end - 1) == '0'))
                --end;
            // If trimming stops at the decimal point, one zero is kept: 3.0 gives "3.0", not "3.".
            if ((end > 0) && (str.charAt(end - 1) == '.'))
                ++end;
            return str.substring(0, end);
        }
        return (value != null) ? value.toString() : defaultValue;
    }
}
