package com.bradato.sdk.search.facet;

import com.bradato.util.ObjectUtils;

import java.io.Serializable;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Container for statistics and descriptive metrics about a set of facet buckets from a {@link FacetResponse}.
 *
 * <p>
 * Some or all of the fields may be empty.  To avoid the need to constantly check for the existence of values, the
 * value getter methods always return a value of some sort.  Only if {@link #getCount()} returns a value greater than
 * zero can you trust the other values (such as {@link #getMean()}, {@link #getVariance()}, etc.) to be valid.
 * </p>
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class FacetStatistics implements Cloneable, Serializable {

	private long count = 0L;
	private double sum = 0D;
	private double sumOfSquares = 0D;
	@XmlElement(type=Object.class) // JAXB cannot build a Number; as Object, xsi:type keeps Long, Double, ...
	private Number min = null;
	@XmlElement(type=Object.class)
	private Number max = null;

	/**
	 * Gets the number of facet buckets that factored into these statistics.
	 *
	 * <p>
	 * If this value is zero, then none of the other values are valid.
	 * </p>
	 * @return	The number of values.
	 */
	public long getCount() {
		return count;
	}
	/**
	 * Sets the number of facet buckets that factored into these statistics.
	 *
	 * @param count	The number of values.
	 */
	public void setCount(long count) {
		this.count = count;
	}

	/**
	 * The smallest numeric value in the collection, possibly <code>null</code>.
	 *
	 * @return The smallest value.
	 */
	public Number getMin() {
		return min;
	}
	/**
	 * Sets the smallest numeric value in the collection.
	 *
	 * @param min	The smallest value.
	 * @see #getMin()
	 */
	public void setMin(Number min) {
		this.min = min;
	}
	/**
	 * The largest numeric value in the collection, possibly <code>null</code>.
	 *
	 * @return The largest value.
	 */
	public Number getMax() {
		return max;
	}
	/**
	 * Sets the largest numeric value in the collection.
	 *
	 * @param max	The largest value.
	 * @see #getMax()
	 */
	public void setMax(Number max) {
		this.max = max;
	}

	/**
	 * Gets the sum of all the numeric values in the set.
	 *
	 * @return	The sum of the data.
	 */
	public double getSum() {
		return sum;
	}
	/**
	 * Sets the sum of all the numeric values in the set.
	 *
	 * @param sum	The sum of the data.
	 * @see #getSum()
	 */
	public void setSum(double sum) {
		this.sum = sum;
	}

	/**
	 * Gets the sum of the squares of all numeric values in the set.
	 *
	 * @return	The sum of the squares of the data.
	 */
	public double getSumOfSquares() {
		return sumOfSquares;
	}
	/**
	 * Sets the sum of the squares of all numeric values in the set.
	 *
	 * @param sumOfSquares	The sum of the squares of the data.
	 * @see #getSumOfSquares()
	 */
	public void setSumOfSquares(double sumOfSquares) {
		this.sumOfSquares = sumOfSquares;
	}

	/**
	 * An average of the numeric values for the collection.  This is zero if {@link #getCount()} is zero.
	 *
	 * @return	The mean.
	 */
	public double getMean() {
		// The guard makes an empty set give 0 rather than the NaN of 0.0 / 0.
		return count != 0L ? sum / count : 0D;
	}
	/**
	 * An average between the min and max values for the collection.  This value is an estimate that only takes into
	 * account the end points of the range of values in the set.  It is zero if either end point is missing.
	 *
	 * @return	The mid point.
	 * @see #getMean()
	 */
	public double getMidPoint() {
		Number min = getMin(), max = getMax();
		// Uses only the end points: min 2 and max 10 give 6 whatever values lie between.
		return min != null && max != null ? (min.doubleValue() + max.doubleValue()) / 2D : 0D;
	}
	/**
	 * The sample variance of the data points.  This is zero when {@link #getCount()} is one or less.
	 * @return	The variance.
	 */
	public double getVariance() {
		if (count > 1L) {
			double mean = sum / count;
			// Sample variance by the sum-of-squares shortcut, with n-1 in the denominator.
			// Example: values 2 and 4 give count 2, sum 6, sumOfSquares 20 and mean 3, so (20 -
			// 2*3*3) / 1 = 2.
			return (sumOfSquares - (count * mean * mean)) / (count - 1L);
		}
		return 0D;
	}
	
	/**
	 * The standard deviation of the data points, the square root of {@link #getVariance()}.
	 * @return	The standard deviation.
	 */
	public double getStandardDeviation() {
		return Math.sqrt(getVariance());
	}

	/**
	 * Update the facet statistics by adding more values from the specified object.
	 * @param s The additional stats.
	 */
	public void add(FacetStatistics s) {
		// A null argument adds nothing. Keeping sums rather than means lets two sets merge by
		// plain addition.
		if (s != null) {
			this.count += s.count;
			this.sum += s.sum;
			this.sumOfSquares += s.sumOfSquares;

			// A null minimum on either side counts as absent, so the other side's value is kept.
			// Values compare as doubles, and on a tie the incoming object replaces the current
			// one.
			if (min == null)
				min = s.min;
			else if (s.min != null)
				min = (Double.compare(min.doubleValue(), s.min.doubleValue()) < 0) ? min : s.min;

			// Same rule as the minimum: null means absent, and on a tie the incoming maximum wins.
			if (max == null)
				max = s.max;
			else if (s.max != null)
				max = (Double.compare(max.doubleValue(), s.max.doubleValue()) > 0) ? max : s.max;
		}
	}

	@Override
	public FacetStatistics clone() {
		try {
			// All fields are primitives or immutable numbers, so a field-by-field copy is independent.
			return (FacetStatistics) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int hashCode() {
		// Uses the same five fields as equals, so equal statistics hash alike.
		int result = ObjectUtils.hashCode(this.count);
		result = ObjectUtils.hashCode(result, this.min);
		result = ObjectUtils.hashCode(result, this.max);
		result = ObjectUtils.hashCode(result, this.sum);
		result = ObjectUtils.hashCode(result, this.sumOfSquares);
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof FacetStatistics) {
			FacetStatistics fs = (FacetStatistics) o;
			// Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike
			// ==.
			return	count == fs.count &&
					Double.compare(sum, fs.sum) == 0 &&
					Double.compare(sumOfSquares, fs.sumOfSquares) == 0 &&
					ObjectUtils.equals(min, fs.min) &&
					ObjectUtils.equals(max, fs.max);
		}

		return false;
	}

	@Override
	public String toString() {
		// Mean, midpoint, variance and deviation are recomputed on every call. A null min or max
		// prints as null.
		return String.format(Locale.ROOT,
				"{\"count\":%d, \"min\":%s, \"max\":%s, \"sum\":%.3f, \"sumOfSquares\":%.3f, \"mean\":%.3f, \"midpoint\":%.3f, \"variance\":%.3f, \"stdev\":%.3f}",
				count, min, max, sum, sumOfSquares, getMean(), getMidPoint(), getVariance(), getStandardDeviation());
	}
}
