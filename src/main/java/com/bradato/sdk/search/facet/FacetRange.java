package com.bradato.sdk.search.facet;

import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.util.BradatoDateFormat;
import com.bradato.util.ObjectUtils;
import com.bradato.util.parser.StringParser;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The <code>FacetRange</code> is a simple bean to hold the details of a numeric or date range.
 * 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FacetRange implements Cloneable, Serializable {

    /**
     * Empty range array.
     */
    public static final FacetRange[] EMPTY_ARRAY = new FacetRange[0];

    /**
     * The label of the range.
     */
    private String label;

    /**
     * The minimum value of the range. Should be {@link Number} or {@link Date}
     */
    private Object minValue;

    /**
     * The maximum value of the range. Should be {@link Number} or {@link Date}
     */
    private Object maxValue;

    /**
     * Create an empty <code>FacetRange</code>.
     */
    public FacetRange() {
        this(null);
    }

    /**
     * JAXB reads date bounds back as XMLGregorianCalendar; this makes them Dates again.
     */
    @SuppressWarnings("unused")
    private void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        minValue = BaseTypesMap.fromXml(minValue);
        maxValue = BaseTypesMap.fromXml(maxValue);
    }

    /**
     * Create an <code>FacetRange</code> object.
     *
     * @param label
     *     The <code>label</code> initial value.
     */
    public FacetRange(String label) {
        this.label = label;
    }

    /**
     * Create an <code>FacetRange</code> object with {@link Number} bounds.
     *
     * @param minValue
     *     The lower end of the range
     * @param maxValue
     *     The upper end of the range
     */
    public FacetRange(Number minValue, Number maxValue) {
        this(null, minValue, maxValue);
    }

    /**
     * Create an <code>FacetRange</code> object with {@link Date} bounds.
     *
     * @param minValue
     *     The lower end of the range
     * @param maxValue
     *     The upper end of the range
     */
    public FacetRange(Date minValue, Date maxValue) {
        this(null, minValue, maxValue);
    }

    /**
     * Create an <code>FacetRange</code> object.
     *
     * @param label
     *     The <code>label</code> initial value.
     * @param minValue      
     *     The lower end of the range
     * @param maxValue
     *     The upper end of the range
     */
    public FacetRange(String label, Number minValue, Number maxValue) {
        this(label);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Create an <code>FacetRange</code> object.
     *
     * @param label
     *     The <code>label</code> initial value.
     * @param minValue      
     *     The lower end of the range
     * @param maxValue
     *     The upper end of the range
     */
    public FacetRange(String label, Date minValue, Date maxValue) {
        this(label);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * Get the label of the range.
     *
     * @return <code>String</code>
     */
    public String getLabel() {
        return label;
    }

    /**
     * Set the new label.
     *
     * @param value
     *     The new label value to set.
     */
    public void setLabel(String value) {
        this.label = value;
    }

    /**
     * Get the minimum value of the range.
     *
     * @return <code>Object</code>
     */
    public Object getMinValue() {
        return minValue;
    }

    /**
     * Set the minimum value of the range.
     *
     * @param value
     *     The new <code>minValue</code> to set.
     */
    public void setMinValue(Number value) {
        // The typed setters keep both bounds to Number or Date, although the fields are declared
        // as Object.
        this.minValue = value;
    }

    /**
     * Set the minimum value of the range.
     *
     * @param value
     *     The new <code>minValue</code> to set.
     */
    public void setMinValue(Date value) {
        this.minValue = value;
    }

    /**
     * Get the maximum value of the range.
     *
     * @return <code>Object</code>
     */
    public Object getMaxValue() {
        return maxValue;
    }

    /**
     * Set the maximum value of the range.
     *
     * @param value
     *     The new <code>maxValue</code> to set.
     */
    public void setMaxValue(Number value) {
        this.maxValue = value;
    }

    /**
     * Set the maximum value of the range.
     *
     * @param value
     *     The new <code>maxValue</code> to set.
     */
    public void setMaxValue(Date value) {
        this.maxValue = value;
    }

    /** {@inheritDoc} */
    @Override
    public FacetRange clone() {
        try {
            // Date bounds are mutable, so they are copied; the label and number bounds are shared.
            FacetRange clone = (FacetRange)super.clone();
            if (minValue instanceof Date) clone.minValue = ObjectUtils.clone((Date)minValue);
            if (maxValue instanceof Date) clone.maxValue = ObjectUtils.clone((Date)maxValue);
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // The hash combines the same three fields that equals compares, null included, and number
        // bounds by value.
        int hash = ObjectUtils.hashCode(label);
        hash = ObjectUtils.hashCode(hash, ObjectUtils.hashCodeByValue(minValue));
        hash = ObjectUtils.hashCode(hash, ObjectUtils.hashCodeByValue(maxValue));
        return hash;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object other) {
        if (other instanceof FacetRange) {
            FacetRange o = (FacetRange)other;
            // Number bounds compare by value, so 5, 5L and decimal 5.0 are the same bound.
            return
                ObjectUtils.equals(this.label, o.label) &&
                ObjectUtils.equalsByValue(this.minValue, o.minValue) &&
                ObjectUtils.equalsByValue(this.maxValue, o.maxValue);
        } else {
            return false;
        }
    }


    /** {@inheritDoc} */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        // Here is an example of the output: ("cheap", 0, 10). A null label prints as null and a
        // null bound prints as *, so (null, *, 10) is a range with no lower limit.
        buffer.append('(');
        if (getLabel() != null) buffer.append(StringParser.quote(getLabel()));
        else buffer.append("null");
        buffer.append(", ");
        // Date bounds go through the date formatter instead of Date.toString. Number bounds use
        // their own toString.
        if (minValue instanceof Date) buffer.append(BradatoDateFormat.formatMillisecondsOptional((Date)minValue));
        else if (minValue != null) buffer.append(minValue);
        else buffer.append('*');
        buffer.append(", ");
        if (maxValue instanceof Date) buffer.append(BradatoDateFormat.formatMillisecondsOptional((Date)maxValue));
        else if (maxValue != null) buffer.append(maxValue);
        else buffer.append('*');
        buffer.append(')');
        return buffer.toString();
    }

}
