package com.bradato.sdk.search.facet;

import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.util.FieldExpressionFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The <code>DateFacetRequest</code> object holds the parameters for a facet request
 * that is in the form of a date facet request.  A date facet request is used for
 * Date facets.
 * 
 *
 */
public class DateFacetRequest extends FacetRequest {

    /** 
     * Short name of the attribute containing the date rounding time zone.
     */
    public static final String TIME_ZONE_ATTRIBUTE = "date.tz";

    /**
     * Short name of the attribute containing the date facet scale.
     */
    public static final String DATE_SCALE_ATTRIBUTE = "date.scale";

    /**
     * Short name of the attribute containing the date intervals step.
     */
    public static final String DATE_STEP_ATTRIBUTE = "date.step";


    /**
     * Enumeration to represent datetime fields and values.
     * 
     *
     */
    public enum DateFacetResolution {
    
        /**
         * The MILLISECOND field. (Lowest)
         */
        MILLISECOND,
        
        /**
         * The SECOND field.
         */
        SECOND,
        
        /**
         * The MINUTE field.
         */
        MINUTE,
        
        /**
         * The HOUR field.
         */
        HOUR,
        
        /**
         * The DAY field.
         */
        DAY,
        
        /**
         * The WEEK field.
         */
        WEEK,
        
        /**
         * The MONTH field.
         */
        MONTH,
        
        /**
         * The YEAR field. (Highest)
         */
        YEAR
    }

    /**
     * The list of date intervals that will be generated.
     */
    private List<DateFacetInterval> intervals = new ArrayList<DateFacetInterval>();

    /**
     * Create an empty <code>DateFacetRequest</code>.
     */
    public DateFacetRequest() {
        // Date facets are never facet-finder facets, and isFacetFinder and setFacetFinder are
        // final, so no subclass can turn that on.
        super(false);
    }

    /**
     * Create an <code>DateFacetRequest</code> object.
     *
     *
     * @param field
     *     The date field containing the values to facet on.
     */
    public DateFacetRequest(String field) {
        this(FieldExpressionFactory.parseFieldExpression(field));
    }

    /**
     * Create an <code>DateFacetRequest</code> object.
     *
     *
     * @param field
     *     The date field containing the values to facet on.
     * @param intervals
     *     The intervals to calculate.
     */
    public DateFacetRequest(String field, List<DateFacetInterval> intervals) {
        this(FieldExpressionFactory.parseFieldExpression(field), intervals);
    }

    /**
     * Create an <code>DateFacetRequest</code> object.
     *
     *
     * @param field
     *     The date field containing the values to facet on.
     */
    public DateFacetRequest(FieldExpression field) {
        super(field, false);
    }

    /**
     * Create an <code>DateFacetRequest</code> object.
     *
     *
     * @param field
     *     The date field containing the values to facet on.
     * @param intervals
     *     The intervals to calculate.
     */
    public DateFacetRequest(FieldExpression field, List<DateFacetInterval> intervals) {
        // The field is set first, then the intervals are copied in. A null list leaves an empty
        // list, which is sent as "auto".
        this(field);
        setIntervals(intervals);
    }

    /**
     * Is this a Filter Finder Facet.
     * Date facets cannot be filter finder facets so this will always return <code>false</code>.
     *
     * @return <code>false</code>
     */
    @Override
    public final boolean isFacetFinder() {
        return false;
    }

    /**
     * Ignored.
     * Date facets cannot be filter finder facets so this setter is ignored.
     *
     * @param value
     *     The new filter finder value
     */
    @Override
    public final void setFacetFinder(boolean value) {
    }

    /**
     * Get the list of intervals that will be generated.
     *
     * @return <code>List&lt;DateFacetInterval&gt;</code>
     */
    public List<DateFacetInterval> getIntervals() {
        // This returns the live list, not a copy. Changes made through it show up in equals and in
        // the generated parameters.
        return intervals;
    }

    /**
     * Set the intervals to generate.
     *
     * @param value
     *     The new intervals to generate, or <code>null</code>
     */
    public void setIntervals(DateFacetInterval... value) {
        // Arrays.asList gives a fixed-size view over the caller's array. The list overload copies
        // it, so addInterval can still append afterwards.
        setIntervals(value != null ? Arrays.asList(value) : null);
    }

    /**
     * Set a new list of intervals to generate.
     *
     * @param value
     *     The new list containing intervals to generate, or <code>null</code>
     */
    public void setIntervals(List<DateFacetInterval> value) {
        // The list is always copied, so later changes to the caller's list do not reach this
        // request. Null becomes an empty list, so intervals is never null.
        intervals = value != null ? new ArrayList<DateFacetInterval>(value) : new ArrayList<DateFacetInterval>();
    }

    /**
     * Add a new interval with increment of 1.
     *
     * @param resolution
     * the resolution to add interval
     */
    public void addInterval(DateFacetResolution resolution) {
        addInterval(resolution, 1);
    }

    /**
     * Add a new interval with the given increment.
     *
     * @param resolution
     *     The resolution to add interval.
     * @param step
     *     The step to generate interval.
     */
    public void addInterval(DateFacetResolution resolution, int step) {
        // Intervals are kept in insertion order, and that order is the order they are sent in.
        intervals.add(new DateFacetInterval(resolution, step));
    }

    @Override
    public DateFacetRequest clone() {
        DateFacetRequest clone = (DateFacetRequest) super.clone();
        clone.intervals = new ArrayList<DateFacetInterval>(intervals);
        return clone;
    }

    /**
     * Equal requests must already satisfy super.equals, so the parent hash alone stays consistent
     * with equals. Requests that differ only in intervals share a hash.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof DateFacetRequest && super.equals(other)) {
            DateFacetRequest o = (DateFacetRequest)other;
            // List equality depends on order, so [DAY, MONTH] and [MONTH, DAY] are not equal.
            return this.intervals.equals(o.intervals);
        } else {
            return false;
        }
    }

    /**
     * Simple bean representing resolution and optional step.
     * 
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class  DateFacetInterval implements Serializable {

        /**
         * The date field.
         */
        private final DateFacetResolution resolution;

        /**
         * The interval step value.
         */
        private final int step;

        /**
         * For JAXB, which then sets the final fields by reflection.
         */
        private DateFacetInterval() {
            this(null, 1);
        }

        /**
         * Construct the interval.
         *
         * @param resolution
         *     The date field
         * @param step
         *     The interval step value
         */
        public DateFacetInterval(DateFacetResolution resolution, int step) {
            this.resolution = resolution;
            // Any step below 1 is raised to 1. For example, new DateFacetInterval(DAY, 0) and new
            // DateFacetInterval(DAY, -5) both store step 1, so step is always at least 1.
            this.step = Math.max(step, 1);
        }

        /**
         * Get the the date field.
         *
         * @return <code>DateFacetResolution</code>
         */
        public DateFacetResolution getResolution() {
            return resolution;
        }

        /**
         * Get the interval step value.
         *
         * @return <code>int</code>
         */
        public int getStep() {
            return step;
        }

        @Override
        public String toString() {
            // A step of 1 is written as the bare resolution, so (DAY, 1) gives "DAY" and (MONTH,
            // 3) gives "MONTH(3)". addParameters relies on this form.
            return (step == 1) ? resolution.toString() : resolution.toString() + '(' + step + ')';
        }

        @Override
        public boolean equals(Object other) {
            if(other instanceof DateFacetInterval) {
                DateFacetInterval o = (DateFacetInterval)other;
                return this.resolution == o.resolution && this.step == o.step;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + step;
            // Resolution is hashed by enum identity, which matches the == comparison in equals. A
            // null resolution contributes 0.
            result = prime * result + ((resolution == null) ? 0 : resolution.hashCode());
            return result;
        }
    }

    @Override
    protected int addParameters(StringBuilder buffer, int index) {
        // Add the base parameters then add an interval for each step and resolution
        index = super.addParameters(buffer, index);
        Iterator<DateFacetInterval> iter = intervals.iterator();
        // A non-empty list becomes one parenthesised, comma-separated value. For example, [DAY,
        // MONTH(3)] gives "dateIntervals" = "(DAY,MONTH(3))" with no spaces.
        if (iter.hasNext()) {
            StringBuilder arg = new StringBuilder();
            arg.append('(');
            arg.append(iter.next());
            while (iter.hasNext()) {
                arg.append(',');
                arg.append(iter.next());
            }
            arg.append(')');
            return addParameter(buffer, index, "dateIntervals", arg);
        } else {
            // With no intervals the parameter is still sent, with the value "auto".
            return addParameter(buffer, index, "dateIntervals", "auto");
        }
    }

}
