package com.bradato.sdk.search.facet;

import com.bradato.sdk.search.query.Query;
import com.bradato.util.ObjectUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class QueryFacetBucket extends FacetBucket {

	@XmlAttribute
	private String label;
	@XmlAttribute
	private int ordinal;
	/**
	 * Not an attribute: under field access the filter is bound as a child element.
	 */
	private Query filter;
	
	/**
	 * Constructs a new facet bucket.
	 */
	private QueryFacetBucket() {}
	
	/**
	 * Constructs a new facet bucket with the given label and count.
	 * @param label The label for the bucket.
	 * @param filter The filter that the bucket represents.
	 * @param count The count of hits that fall into the bucket.
	 */
	public QueryFacetBucket(String label, Query filter, long count) {
		// -1 marks a bucket with no known position in the request.
		this(label, filter, count, -1);
	}
	
	/**
	 * Constructs a new facet bucket with the given label and count.
	 * @param label The label for the bucket.
	 * @param filter The filter that the bucket represents.
	 * @param count The count of hits that fall into the bucket.
	 * @param ordinal The ordinal position of this filter in the original request.  Specify -1 for no position.
	 */
	public QueryFacetBucket(String label, Query filter, long count, int ordinal) {
		super(count);
		this.label = label;
		this.filter = filter;
		this.ordinal = ordinal;
	}
	
	/**
	 * The bucket label, which is the name of the original filter from the query.
	 * @return The label for the bucket.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * The bucket label, which is the name of the original filter from the query.
	 * @param label The label for the bucket.
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	
	/**
	 * The filter query that the bucket represents.
	 * @return	The filter query, possibly <b>null</b>.
	 */
	public Query getFilter() {
		return filter;
	}
	
	/**
	 * Sets the filter query for the bucket.
	 * @param value The filter query.
	 */
	public void setFilter(Query value) {
		this.filter = value;
	}
	
	/**
	 * Gets the ordinal position of this bucket in the original request from the query.
	 * @return	The ordinal position of this filter, or -1 if not known
	 * @see #setOrdinal(int)
	 */
	public int getOrdinal() {
		return ordinal;
	}
	/**
	 * Sets the ordinal position of this bucket in the original request from the query.
	 * @param ordinal	The ordinal position of this filter, or -1 if not known
	 * @see #getOrdinal()
	 */
	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}
	
	/**
	 * The label serves as the display text and as the key compared in compareValue.
	 */
	@Override
	public String getDisplayValue() {
		return label;
	}

	@Override
	public Query getQueryFilter(FacetResponse facet) {
		// The facet argument is not needed, because the bucket already holds its filter.
		return filter;
	}

	@Override
	public Comparable<?> getSortValue() {
		// Sorting by ordinal keeps buckets in the order their filters were requested; -1 marks an
		// unknown position.
		return ordinal;
	}

	@Override
	public int compareValue(FacetBucket o) {
		// Compared by label, ignoring case.
		return label.compareToIgnoreCase(o.getDisplayValue());
	}

	@Override
	public int hashCode() {
		return ObjectUtils.hashCode(super.hashCode(), filter);
	}
	
	@Override
	public boolean equals(Object o) {
		// Adds label and filter to the base bucket comparison.
		if (super.equals(o) && o instanceof QueryFacetBucket) {
			QueryFacetBucket fb = (QueryFacetBucket) o;
			return  ObjectUtils.equals(label, fb.label) &&
					ObjectUtils.equals(filter, fb.filter);
		}
		return false;
	}
	
	@Override
	public QueryFacetBucket clone() {
		QueryFacetBucket result = (QueryFacetBucket) super.clone();
		// The clone gets its own cloned filter query instead of sharing the original's.
		result.filter = (filter == null) ? null : filter.clone();
		return result;
	}
}
