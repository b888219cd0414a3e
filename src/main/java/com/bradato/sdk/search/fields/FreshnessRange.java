package com.bradato.sdk.search.fields;

import com.bradato.sdk.util.TimeResolution;

import java.io.Serializable;

/**
 * The FreshnessRange class is used to define ranges over which freshness
 * can be computed using a quadratic interpolation. This class defines the
 * range and interpolation function.
 */
@SuppressWarnings("serial")
public final class FreshnessRange implements Cloneable, Serializable {
	
	/**
	 * The default {@link TimeResolution#SECONDS seconds} are used by default to interpret {@link #setMaxDelta(long) max delta}.
	 */
	public static final TimeResolution DEFAULT_RESOLUTION = TimeResolution.SECONDS;
	
	// Data
	private TimeResolution timeUnit = DEFAULT_RESOLUTION;
	/**
	 * The defaults describe an empty range: zero delta and every coefficient zero.
	 */
	private long maxDelta = 0L;
	private double a = 0.0;
	private double b = 0.0;
	private double c = 0.0;
	
	/**
	 * Constructor for default range (0 -&gt; 0) with a same formula.
	 */
	public FreshnessRange() {
		this(0, DEFAULT_RESOLUTION, 0.0, 0.0, 0.0);
	}
	
	/**
	 * Constructor specifying only the maximum delta from now, using the default
	 * resolution and zero for all components of the equation.
	 * 
	 * @param maxDelta
	 *            the maximum age of the earliest date
	 */
	public FreshnessRange(long maxDelta) {
		this(maxDelta, DEFAULT_RESOLUTION, 0, 0, 0);
	}

	/**
	 * Constructor specifying the maximum delta from now (in the default
	 * resolution) and the quadratic, linear, and constant components of the
	 * equation for calculating the freshness range.
	 * 
	 * @param maxDelta
	 *            the maximum age of the earliest allowed date in this range
	 * @param a
	 *            the x^2 contribution to freshness
	 * @param b
	 *            the x contribution to freshness
	 * @param c
	 *            the constant contribution to freshness
	 */
	public FreshnessRange(long maxDelta, double a, double b, double c) {
		this(maxDelta, DEFAULT_RESOLUTION, a, b, c);
	}

	/**
	 * Constructor specifying the maximum delta from now and the quadratic, linear,
	 * and constant components of the equation for calculating the freshness range.
	 * 
	 * @param maxDelta
	 *            the maximum age of the earliest date
	 * @param timeUnit the unit used to interpret {@code maxDelta}
	 * @param a
	 *            the x^2 contribution to freshness
	 * @param b
	 *            the x contribution to freshness
	 * @param c
	 *            the constant contribution to freshness
	 */
	public FreshnessRange(long maxDelta, TimeResolution timeUnit, double a, double b, double c) {
		this.maxDelta = maxDelta;
		this.timeUnit = timeUnit;
		this.a = a;
		this.b = b;
		this.c = c;
	}
	
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("range(").append(this.maxDelta);
		// The default unit is left out, and so is each zero coefficient: new FreshnessRange(10, 0,
		// 0.5, 1) renders as "range(10,b=0.5,c=1.0)". Any other unit adds ",unit=" and the
		// lowercased unit text.
		if(this.timeUnit != TimeResolution.SECONDS) {
			buffer.append(",unit=").append(this.timeUnit.toString().toLowerCase());
		}
		if(a != 0) {
			buffer.append(",a=").append(this.a);
		}
		if(b != 0) {
			buffer.append(",b=").append(this.b);
		}
		if(c != 0) {
			buffer.append(",c=").append(this.c);
		}
		buffer.append(')');
		return buffer.toString();
	}
	
	/**
	 * Returns the maximum age, in the range's resolution, of the earliest date in this range.
	 * 
	 * @return the maximum date
	 */
	public long getMaxDelta() {
		return maxDelta;
	}

	/**
	 * Sets the maximum age, in the range's resolution, of the earliest date in this range.
	 * 
	 * @param maxDelta
	 */
	public void setMaxDelta(long maxDelta) {
		this.maxDelta = maxDelta;
	}
	
	/**
	 * @return the a
	 */
	public double getQuadratic() {
		return a;
	}
	
	/**
	 * @param a
	 *            the a to set
	 */
	public void setQuadratic(double a) {
		this.a = a;
	}
	
	/**
	 * @return the b
	 */
	public double getLinear() {
		return b;
	}
	
	/**
	 * @param b
	 *            the b to set
	 */
	public void setLinear(double b) {
		this.b = b;
	}
	
	/**
	 * @return the c
	 */
	public double getConstant() {
		return c;
	}
	
	/**
	 * @param c
	 *            the c to set
	 */
	public void setConstant(double c) {
		this.c = c;
	}
	
	/**
	 * Returns the parsing resolution used to interpret {@link #setMaxDelta(long) max delta}.
	 * @return the time resolution
	 */
	public TimeResolution getResolution() {
        return this.timeUnit;
    }
	
	/**
	 * Specifies the parsing resolution used to interpret {@link #setMaxDelta(long) max delta}.
	 * @param timeUnit the time resolution
	 */
	public void setResolution(TimeResolution timeUnit) {
	    this.timeUnit = timeUnit;
	}

	@Override
	public int hashCode() {
		// Only the sum a + b + c is hashed, folded from 64 to 32 bits as Double.hashCode does;
		// maxDelta and the unit are ignored. For example, a=1, b=2, c=0 and a=0, b=0, c=3 both sum
		// to 3.0 and share a hash.
		long x = Double.doubleToLongBits(this.a + this.b + this.c);
		return (((int) x) ^ ((int) (x >> 32)));
	}

	@Override
	public boolean equals(Object other) {
		if (other != null && other instanceof FreshnessRange) {
			FreshnessRange ov = (FreshnessRange) other;
			// Every field must match exactly; the coefficients compare with ==.
			return (this.timeUnit == ov.timeUnit && this.maxDelta == ov.maxDelta && this.a == ov.a && this.b == ov.b && this.c == ov.c);
		}
		return false;
	}

	@Override
	public FreshnessRange clone() {
		try {
			// All fields are primitives or an enum, so the shallow copy does not depend on the
			// original.
			return (FreshnessRange)super.clone();
		}
		catch(CloneNotSupportedException e) {
			// Should never happen
			throw new RuntimeException(e);
		}
	}
}
