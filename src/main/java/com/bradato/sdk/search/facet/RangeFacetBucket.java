package com.bradato.sdk.search.facet;

import com.bradato.sdk.search.query.FacetQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.phrase.TermRange;
import com.bradato.util.BradatoDateFormat;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import java.math.BigDecimal;
import java.util.Date;

public class RangeFacetBucket extends FacetBucket {

	private int ordinal;
	private FacetRange range;

	private RangeFacetBucket() {
		range = new FacetRange();
	}
	
	public RangeFacetBucket(Number min, Number max, long count) {
		this(null, min, max, count);
	}
	
	public RangeFacetBucket(String label, Number min, Number max, long count) {
		this(new FacetRange(label, min, max), count);
	}

	public RangeFacetBucket(Date min, Date max, long count) {
		this(null, min, max, count);
	}
	
	public RangeFacetBucket(String label, Date min, Date max, long count) {
		this(new FacetRange(label, min, max), count);
	}
	
	public RangeFacetBucket(FacetRange range, long count) {
		this(range, count, -1);
	}
	
	public RangeFacetBucket(FacetRange range, long count, int ordinal) {
		// A null range is replaced by an empty one, so the label and value getters can delegate
		// without null checks.
		this.range = (range != null) ? range : new FacetRange();
		this.count = count;
		this.ordinal = ordinal;
	}

	/**
	 * Gets the range for this bucket.
	 * @return	The range.
	 */
	public FacetRange getRange() {
		return range;
	}
	
	/**
	 * Sets the range for this bucket.
	 * @param value The range.
	 */
	public void setRange(FacetRange value) {
		// Null again maps to an empty range, so range is never null.
		this.range = (value != null) ? value : new FacetRange();
	}
	
	/**
	 * Gets the optional label for this range.
	 * @return	The label, possibly <b>null</b>.
	 */
	public String getLabel() {
		return range.getLabel();
	}

	/**
	 * Sets the optional label for this range.
	 * @param value The label, possibly <b>null</b>.
	 */
	public void setLabel(String value) {
		range.setLabel(value);
	}
	
	/**
	 * Gets the minimum value for this bucket.
	 * @return	The minimum value.
	 */
	public Object getMinValue() {
		return range.getMinValue();
	}
	
	/**
	 * Gets the maximum value for this bucket.
	 * @return	The maximum value.
	 */
	public Object getMaxValue() {
		return range.getMaxValue();
	}
	
	/**
	 * Gets the ordinal position of this bucket in the original request from the query.
	 * 
	 * @return	The ordinal position of this range, or -1 if not known
	 * @see #setOrdinal(int)
	 */
	public int getOrdinal() {
		return ordinal;
	}
	/**
	 * Sets the ordinal position of this bucket in the original request from the query.
	 * @param ordinal	The ordinal position of this range, or -1 if not known
	 * @see #getOrdinal()
	 */
	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}
	
	@Override
	public String getDisplayValue() {
		String label = getLabel();
		if (label == null) {
			StringBuilder buffer = new StringBuilder();
			// Without a label the text is "min to max", with "*" passed as the placeholder for an
			// end.
			buffer.append(TermFacetBucket.getDisplayValue(getMinValue(), "*")).append(" to ").append(TermFacetBucket.getDisplayValue(getMaxValue(), "*"));
			return buffer.toString();
		}
		return label;
	}

	@Override
	public Query getQueryFilter(FacetResponse facet) {
		// Falls back to the facet name when the response carries no field.
		String field  = facet.getField() != null ? facet.getField() : facet.getName();
		return new FacetQuery(field, new TermRange(getMinValue(), getMaxValue(), true, false));
	}

	@Override
	public Comparable<?> getSortValue() {
		// Buckets sort by their position in the request; -1 marks an unknown position.
		return ordinal;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public int compareValue(FacetBucket o) {
		if (o instanceof RangeFacetBucket) {
			RangeFacetBucket other = (RangeFacetBucket) o;
			// Compare by maximum value first, then by minimum value.
			int diff = ObjectUtils.compareTo((Comparable) getMaxValue(), (Comparable) other.getMaxValue());
			return (diff == 0) ? ObjectUtils.compareTo((Comparable) getMinValue(), (Comparable) other.getMinValue()) : diff;
		}
		// Against any other bucket type this one always ranks lower.
		return -1;
	}
	
	@Override
	public int hashCode() {
		return ObjectUtils.hashCode(super.hashCode(), range);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof RangeFacetBucket && super.equals(o)) {
			RangeFacetBucket fb = (RangeFacetBucket) o;
			return	range.equals(fb.range);
		}
		return false;
	}
	
	private static boolean equals(Object a, Object b) {
		if (a == b) {
			return true;
		}
		else if (a == null || b == null) {
			return false;
		}
		else if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		}
		return a.equals(b);
	}

	@Override
	public RangeFacetBucket clone() {
		RangeFacetBucket result = (RangeFacetBucket) super.clone();
		// The clone gets its own copy of the range instead of sharing the original's.
		result.range = range.clone();
		return result;
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append('[');
		append(buffer, getMinValue());
		buffer.append(" TO ");
		append(buffer, getMaxValue());
		// Example: a Long range from 1 to 10 with 5 hits prints [long(1) TO long(10)]=5, and an
		// open end prints *.
		buffer.append(']').append('=').append(this.count);
		return buffer.toString();
	}
	
	private void append(StringBuilder buffer, Object value) {
		if (value == null) {
			buffer.append('*');
		} else if (value instanceof Long) {
			buffer.append("long(").append(value).append(')');
		} else if (value instanceof Integer) {
			buffer.append("integer(").append(value).append(')');
		} else if (value instanceof Float) {
			buffer.append("float(").append(value).append(')');
		} else if (value instanceof Double) {
			buffer.append("double(").append(value).append(')');
		} else if (value instanceof Date) {
			buffer.append("date(").append(BradatoDateFormat.formatMillisecondsOptional((Date)value)).append(')');
		} else if (value instanceof BigDecimal) {
			// toPlainString avoids exponent notation, which FacetFilter cannot read back.
			buffer.append("decimal(").append(((BigDecimal)value).toPlainString()).append(')');
		} else {
			// Types not listed above are written as a quoted string of their toString.
			ModelStringUtils.quote(buffer, value.toString());
		}
	}
}
