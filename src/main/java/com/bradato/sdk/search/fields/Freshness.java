package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.util.TimeResolution;
import com.bradato.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A {@link FieldExpression} that returns the freshness value of a {@link SchemaField.Type#DATE} field as a double.
 * 
 * 
 */
public class Freshness extends UnaryFieldExpression {
	
	/**
	 * The default decay value.
	 */
	public static final double DEFAULT_DECAY = .085;
	
	/**
	 * {@link TimeResolution#HOURS Hours} are used by default to interpret {@link #setCenter(Date) centers}.
	 */
	public static final TimeResolution DEFAULT_CENTER_RESOLUTION = TimeResolution.HOURS;
    
	/**
	 * These defaults equal the public constants, so toString leaves them out until they are
	 * changed.
	 */
	private double decay = DEFAULT_DECAY;
	private Date defaultValue = null;
	private Date center = null;
	private TimeResolution centerResolution = DEFAULT_CENTER_RESOLUTION;
	private ArrayList<FreshnessRange> ranges = new ArrayList<FreshnessRange>();

	/**
	 * Create a new instance with the given arguments.
	 * 
	 * @param expression
	 *            the field to be used for freshness
	 */
	public Freshness(FieldExpression expression) {
	    super(expression, null);
	}
	
	/**
	 * Create a new instance with the given arguments.
	 * 
	 * @param expression
	 *            the field expression to be used for freshness
	 * @param alias
	 *            an alias for the expression
	 */
	public Freshness(FieldExpression expression, String alias) {
		super(expression, alias);
	}

	/**
	 * Create a new instance with the given arguments.
	 * 
	 * @param fieldName
	 *            the field to be used for freshness
	 */
	public Freshness(String fieldName) {
		this(fieldName, DEFAULT_DECAY, null);
	}

	/**
	 * Create a new instance with the given arguments.
	 * 
	 * @param fieldName
	 *            the field to be used for freshness
	 * @param decay
	 *            the amount of decay, if specified
	 */
	public Freshness(String fieldName, double decay) {
		this(fieldName, decay, null);
	}

	/**
	 * Create a new instance with the given arguments.
	 * 
	 * @param fieldName
	 *            the field to be used for freshness
	 * @param decay
	 *            the amount of decay, if specified
	 * @param center
	 *            the center date for freshness calculation, if any
	 */
	public Freshness(String fieldName, double decay, Date center) {
		this(fieldName, decay, center, null);
	}

	/**
	 * Create a new instance with the given arguments.
	 * 
	 * @param fieldName
	 *            the field to be used for freshness
	 * @param decay
	 *            the amount of decay, if specified
	 * @param center
	 *            the center date for freshness calculation, if any
	 * @param defaultValue
	 *            the default date, if any
	 */
	public Freshness(String fieldName, double decay, Date center, Date defaultValue) {
		// The setters copy the center and default dates instead of keeping the caller's objects.
		super(new StoredField(fieldName), null);
		setDecay(decay);
		setCenter(center);
		setDefault(defaultValue);
	}

	/**
	 * Copy constructor that creates a new Freshness with only the center changed.
	 * @param base the base freshness to copy
	 * @param center a new center to use, if any
	 */
	public Freshness(Freshness base, Date center) {
		// ranges is copied, so addRange on either instance leaves the other alone. The default
		// date is shared, but it is only ever handed out as a copy.
		super(base.expression, base.alias);
		this.decay = base.decay;
		this.centerResolution = base.centerResolution;
		this.defaultValue = base.defaultValue;
		// Only the new center is copied here; base's center is not used.
		this.center = (center != null ? (Date) center.clone() : null);
		this.ranges = new ArrayList<FreshnessRange>(base.ranges);
	}

	@Override
	public SchemaField.Type getType(Schema schema) {
		return SchemaField.Type.DOUBLE;
	}

	/**
	 * Sets the field to use for computing freshness.
	 * 
	 * @param fieldName
	 *            the field name
	 */
	public void setFieldName(String fieldName) {
		// Replaces the whole child expression with a StoredField of that name.
		setExpression(new StoredField(fieldName));
	}

	/**
	 * Returns the default value that should be used in the computation if the
	 * specified result = field doesn't contain an actual value. If specified,
	 * this is used in computing the difference between it and the result = field
	 * X to produce the freshness.
	 * 
	 * @return the default
	 */
	public Date getDefault() {
		// Copies going out and coming in keep callers from changing the stored dates.
		return (defaultValue == null ? null : (Date) this.defaultValue.clone());
	}

	/**
	 * Sets the default value to use in freshness computation if result = field X
	 * is not populated.
	 * 
	 * @param value
	 *            the default date value
	 * @see #getDefault()
	 */
	public void setDefault(Date value) {
		this.defaultValue = (value == null ? null : (Date) value.clone());
	}

	/**
	 * Returns the center value that is used to specify the date about which the
	 * freshness is centered.
	 * 
	 * @return the center value
	 */
	public Date getCenter() {
		return (center == null ? null : (Date) this.center.clone());
	}

	/**
	 * Sets the center date about which the freshness is centered.
	 * 
	 * @param center
	 *            the center date
	 */
	public void setCenter(Date center) {
		this.center = (center == null ? null : (Date) center.clone());
	}
	
	/**
	 * Returns the resolution used to interpret the {@link #setCenter(Date) center}. 
	 * The default resolution is {@link TimeResolution#HOURS}.
	 * @return the time resolution to use when interpreting any center value
	 */
	public TimeResolution getCenterResolution() {
	    return this.centerResolution;
	}
	
	/**
	 * Specifies the resolution used to interpret the {@link #setCenter(Date) center}. 
	 * The default resolution is {@link TimeResolution#HOURS}.
	 * @param timeUnit the time resolution to use when interpreting any center value
	 */
	public void setCenterResolution(TimeResolution timeUnit) {
	    this.centerResolution = timeUnit;
	}

	/**
	 * Returns the amount of decay to use for exponential decay.
	 * @return the decay
	 * @see #Freshness(String, double, Date)
	 */
	public double getDecay() {
		return decay;
	}

	/**
	 * sets the amount of decay to apply when ordering on this field.
	 * @param decay the decay rate
	 */
	public void setDecay(double decay) {
		this.decay = decay;
	}

	/**
	 * @return the rangeInfo
	 */
	public ArrayList<FreshnessRange> getRanges() {
		// The list is copied, but its FreshnessRange elements are shared and can still be changed
		// through their setters.
		return (ArrayList<FreshnessRange>) this.ranges.clone();
	}

	/**
	 * Method for setting a set of time period ranges over which the one or more
	 * components contribute to the final freshness calculation.
	 * @param rangeInfo the rangeInfo to set
	 */
	public void setRanges(List<FreshnessRange> rangeInfo) {
		// A null list throws NullPointerException from the ArrayList constructor; the varargs form
		// accepts null.
		this.ranges = new ArrayList<FreshnessRange>(rangeInfo);
	}

	/**
	 * Method for setting a set of time period ranges over which the one or more
	 * components contribute to the final freshness calculation.
	 * @param rangeInfo the rangeInfo to set
	 */
	public void setRanges(FreshnessRange... rangeInfo) {
		// Null clears the ranges, and so does a call with no arguments.
		if (rangeInfo == null) {
			this.ranges = new ArrayList<FreshnessRange>();
		} else {
			setRanges(Arrays.asList(rangeInfo));
		}
	}

	/**
	 * Method for adding a time period range over which the one or more
	 * components contribute to the final freshness calculation.
	 * @param range the rangeInfo to add
	 */
	public void addRange(FreshnessRange range) {
		this.ranges.add(range);
	}

	/**
	 * Method for adding a time period range over which the one or more
	 * components contribute to the final freshness calculation.
	 */
	public void addRange(long maxDelta, TimeResolution timeUnit, double a, double b, double c) {
		addRange(new FreshnessRange(maxDelta, timeUnit, a, b, c));
	}

	@Override
	public void toString(StringBuilder buffer, StringMode mode) {
		buffer.append("FRESHNESS(");
		mode.toString(buffer, this.expression);
		// Comparing bits leaves out a decay exactly equal to the default: 0.085 renders as
		// "FRESHNESS(<field>)", while 0.1 adds ", decay=0.1".
		if (Double.doubleToLongBits(decay) != Double.doubleToLongBits(DEFAULT_DECAY)) {
			buffer.append(", decay=").append(decay);
		}
		if (center != null) {
			// Dates are written as milliseconds since the epoch.
			buffer.append(", center=").append(center.getTime());
		}
		if (defaultValue != null) {
			buffer.append(", default=").append(defaultValue.getTime());
		}
		if (this.centerResolution != DEFAULT_CENTER_RESOLUTION) {
			buffer.append(", centerResolution=").append(centerResolution);
		}
		// Ranges are written in list order, each by FreshnessRange.toString.
		for (FreshnessRange range : ranges) {
			buffer.append(", ").append(range);
		}

		buffer.append(')');
	}
	
	@Override
	public int hashCode() {
		// Decay, center, default and ranges are not added to the hash here, so instances differing
		// only in those share a hash.
		return super.hashCode();
	}
	
	@Override
	protected boolean parametersEqual(FieldExpression other) {
		if(other instanceof Freshness) {
			Freshness o = (Freshness)other;
			// The ranges compare as lists, so order matters, and each element is compared with
			// FreshnessRange.equals.
			return this.decay == o.decay && ObjectUtils.equals(this.center, o.center) && ObjectUtils.equals(this.defaultValue, o.defaultValue) &&
			    this.centerResolution == o.centerResolution && ObjectUtils.equals((Object) this.ranges, (Object) o.ranges);
		}
		else {
			return false;
		}
	}
	
	@Override
	public Freshness clone() {
		Freshness clone = (Freshness)super.clone();
		clone.ranges = (ArrayList<FreshnessRange>)this.ranges.clone();
		return clone;
	}
	
	@Override
    protected Freshness clone(FieldExpression e) {
        // Swaps in the new child and copies the dates and the range list, so addRange on the copy
        // does not reach the original; the range elements stay shared.
        Freshness clone = (Freshness)super.clone();
        clone.expression = e;
        clone.center = this.center == null ? null : (Date)this.center.clone();
        clone.defaultValue = this.defaultValue == null ? null : (Date)this.defaultValue.clone();
        clone.ranges = (ArrayList<FreshnessRange>)this.ranges.clone();
        return clone;
    }

}
