package com.bradato.sdk.search.facet;

import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.util.FieldExpressionFactory;
import com.bradato.util.ObjectUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class RangeFacetRequest extends FacetRequest implements Iterable<FacetRange> {

	private ArrayList<FacetRange> ranges = new ArrayList<>();
	
	/**
	 * Constructs a new range-based facet request.
	 */
	public RangeFacetRequest() {
		super(false);
		// Set to the largest int so the bucket limit is not what restricts how many ranges come
		// back.
		setMaxBuckets(Integer.MAX_VALUE);
	}

	/**
	 * Constructs a new range facet request for the given field expression.
	 * @param field An field expression containing a single field to use for this facet.
	 */
	public RangeFacetRequest(String field) {
		this(FieldExpressionFactory.parseFieldExpression(field));
	}

	/**
	 * Constructs a new range facet request for the given field expression.
	 * @param field An field expression containing a single field to use for this facet.
	 */
	public RangeFacetRequest(FieldExpression field) {
		super(field, false);
		setMaxBuckets(Integer.MAX_VALUE);
	}

	/**
	 * This is a convenience constructor to compute reasonably-sized ranges dynamically from additive integer numeric
	 * field, splitting it into a maximum of 10 ranges.  This cannot be used to split date-based ranges.  The start of
	 * the first range is the minimum value specified here, and the end of the last range is the maximum value
	 * specified here.  Ranges in between will have equal size based on the difference between the minimum and maximum
	 * values given.
	 * @param field	The field name, which is assumed to be additive
	 * @param min	The minimum value for the first
	 * @param max	The maximum value
	 */
	public RangeFacetRequest(String field, long min, long max) {
		this(field, min, max, 10);
	}

	/**
	 * This is a convenience constructor to compute reasonably-sized ranges dynamically from additive decimal numeric
	 * field, splitting it into 10 ranges.  This cannot be used to split date-based ranges.  The start of
	 * the first range is the minimum value specified here, and the end of the last range is the maximum value
	 * specified here.  Ranges in between will have equal size based on the difference between the minimum and maximum
	 * values given.
	 * @param field	The field name, which is assumed to be additive
	 * @param min	The minimum value for the first
	 * @param max	The maximum value
	 */
	public RangeFacetRequest(String field, double min, double max) {
		this(field, min, max, 10);
	}
	
	/**
	 * This is a convenience constructor to compute reasonably-sized ranges dynamically from additive numeric field.
	 * This cannot be used <i>reliably</i> with date-based fields.  The start of the first range is the minimum value
	 * specified here, and the end of the last range is the maximum value specified here.  Ranges in between will have
	 * equal size based on the difference between the minimum and maximum values given.
	 *
	 * @param field		The field name, which is assumed to be additive
	 * @param min		The minimum value for the first
	 * @param max		The maximum value
	 * @param bucketCt  The desired number of buckets
	 */
	public RangeFacetRequest(String field, long min, long max, int bucketCt) {
		this(field);
		// A count below 1 falls back to a single range from min to max.
		if (bucketCt < 1) {
			add(min, max);
		}
		else {
			// All buckets but the last have the same size; the last one also catches the remainder up to the max
			long rangeSize = (max - min) / bucketCt;

			// Integer division, so the remainder lands in the last range. Example: 0 to 25 in 10
			// buckets gives size 2, nine ranges 0-2 through 16-18, and a last range 18-25. A span
			// smaller than the count, such as 0 to 5 in 10, rounds the size to 0, and one range
			// then covers it all.
			if (rangeSize == 0) {
				add(min, max);
			}
			else {
				int i;
				for (i = 0; i < bucketCt-1; i++) {
					// Each range ends where the next begins, so neighbouring ranges share a bound.
					long start = min + (rangeSize * i);
					add(start, start + rangeSize);
				}
				// Add the last bucket, which runs up to the max
				add(min + (rangeSize * (bucketCt - 1)) ,max);
			}
		}
	}
	
	/**
	 * This is a convenience constructor to compute reasonably-sized ranges dynamically from additive decimal field.
	 * This cannot be used reliably with date-based fields.  The start of the first range is the minimum value
	 * specified here, and the end of the last range is the maximum value specified here.  Ranges in between will have
	 * equal size based on the difference between the minimum and maximum values given.
	 *
	 * @param field		The field name, which is assumed to be additive
	 * @param min		The minimum value for the first
	 * @param max		The maximum value
	 * @param bucketCt  The desired number of buckets
	 */
	public RangeFacetRequest(String field, double min, double max, int bucketCt) {
		this(field);
		if (bucketCt < 1) {
			add(min, max);
		} else {
			// All buckets but the last have the same size; the last one runs up to the max
			double rangeSize = (max - min) / bucketCt;
			int i;
			// No rounding in the double version: 0 to 1 in 4 buckets gives ranges of 0.25 each.
			// The last range starts at min plus size times (bucketCt - 1) rather than at an
			// accumulated sum, and it ends at max itself.
			for (i = 0; i < bucketCt-1; i++) {
				double start = min + (rangeSize * i);
				add(start, start + rangeSize);
			}
			// Add the last bucket, which runs up to the max
			add(min + (rangeSize * (bucketCt - 1)) ,max);
		}
	}
	
	/**
	 * Always returns false; range facets are never facet finders.
	 */
	@Override
	public final boolean isFacetFinder() {
		return false;
	}
	
	/**
	 * Sets the facet finder flag.  <b>Always no-op.</b>
	 */
	@Override
	public final void setFacetFinder(boolean value) { }

	/**
	 * Gets the mutable list of ranges.
	 */
	public ArrayList<FacetRange> getRanges() {
		// Returns the live list; changes to it alter this request.
		return ranges;
	}
	
	@Override
	public Iterator<FacetRange> iterator() {
		return ranges.iterator();
	}
	
	public void add(FacetRange range) {
		// A null range is ignored here. The label-with-int, label-with-BigDecimal and
		// label-with-double overloads append directly without this check.
		if (range != null)
			ranges.add(range);
	}
	public void add(String label, Date min, Date max) {
		add(new FacetRange(label, min, max));
	}
	
	public void add(int min, int max) {
		add(null, min, max);
	}
	
	public void add(String label, int min, int max) {
		ranges.add(new FacetRange(label, min, max));
	}
	
	public void add(String label, BigDecimal min, BigDecimal max) {
		ranges.add(new FacetRange(label, min, max));
	}
	
	public void add(long min, long max) {
		add(null, min, max);
	}
	
	public void add(String label, long min, long max) {
		add(new FacetRange(label, min, max));
	}

	public void add(float min, float max) {
		add(null, min, max);
	}
	
	public void add(String label, float min, float max) {
		add(new FacetRange(label, min, max));
	}
	
	public void add(double min, double max) {
		add(null, min, max);
	}
	
	public void add(String label, double min, double max) {
		ranges.add(new FacetRange(label, min, max));
	}
	
	@Override
	protected int addParameters(StringBuilder buffer, int index) {
		index = super.addParameters(buffer, index);
		for(FacetRange range : ranges) {
			// Writes one "range" parameter per range, in list order.
			index = addParameter(buffer, index, "range", range);
		}
		return index;
	}
	
	@Override
	public RangeFacetRequest clone() {
		RangeFacetRequest clone = (RangeFacetRequest) super.clone();
		// Each range is cloned so that changing a range of the clone leaves this request alone.
		clone.ranges = new ArrayList<>(ranges.size());
		for (FacetRange range : ranges)
			clone.ranges.add(range != null ? range.clone() : null);
		return clone;
	}

	@Override
	public int hashCode() {
		return ObjectUtils.hashCode(super.hashCode(), ranges);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof RangeFacetRequest && super.equals(o)) {
			RangeFacetRequest frr = (RangeFacetRequest) o;
			// List equality is order-sensitive, so the same ranges in another order are not equal.
			return ranges.equals(frr.ranges);
		}
		return false;
	}
}
