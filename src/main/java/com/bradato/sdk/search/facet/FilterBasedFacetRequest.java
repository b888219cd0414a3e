package com.bradato.sdk.search.facet;

import com.bradato.sdk.search.query.Query;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A facet that counts the number of hits for each defined filter query.  The name of each facet
 * bucket in the response will be the name of the filter and the count will be the number of hits
 * within the search result that matched that query.
 */
@XmlType
@XmlAccessorType(XmlAccessType.PROPERTY)
public class FilterBasedFacetRequest extends FacetRequest implements Iterable<Map.Entry<String, Query>> {

	/** Internal map of named filter queries to evaluate, in insertion order. */
	private LinkedHashMap<String, Query> filters = new LinkedHashMap<>();
	
	/**
	 * Constructs a new filter-based facet request.
	 */
	public FilterBasedFacetRequest() {}
	
	/**
	 * Constructs a new filter-based facet with the given facet name.
	 * @param name The facet name.
	 */
	public FilterBasedFacetRequest(String name) {
		super(false);
		setName(name);
	}
	
	/**
	 * Always returns false; a filter-based facet is never a facet finder.
	 */
	@Override
	public final boolean isFacetFinder() {
		return false;
	}
	
	/**
	 * Sets the facet finder flag.  <b>Always no-op.</b>
	 */
	@Override
	public final void setFacetFinder(boolean value) {}

	/**
	 * Gets a named query filter from this facet request.
	 * @param label The name of the filter.
	 * @return The filter, or <b>null</b> if it doesn't exist.
	 * @see #add(String, Query)
	 */
	public Query getFilter(String label) {
		return filters.get(label);
	}

	/**
	 * Gets the map of named filters.  The iteration order of this map matches the order in which filters were
	 * added to this facet request, but two maps with the same content in different orders are considered equal.
	 * @return The named filters.
	 */
	@XmlTransient
	public Map<String, Query> getFilters() {
		// Returns the live map; changes made through it alter this request.
		return filters;
	}
	
	/**
	 * Sets the named filters.
	 * @param value The filters.
	 */
	public void setFilters(Map<String, Query> value) {
		// Copies into a fresh map so later changes to the caller's map are not seen. Null leaves
		// the request with no filters. The order follows the iteration order of the given map.
		LinkedHashMap<String, Query> newFilters = new LinkedHashMap<>();
		if (value != null)
			newFilters.putAll(value);
		filters = newFilters;
	}
	
	/**
	 * Adds a filter to the facet with the given name.
	 * @param label The label for the filter results.
	 * @param filter The filter to evaluate for each hit.
	 */
	public void add(String label, Query filter) {
		// Reusing a label replaces its query but keeps the label's original position in the order.
		filters.put(label, filter);
	}

	/**
	 * Gets an iterator over the set of filters in the facet.
	 */
	@Override
	public Iterator<Map.Entry<String, Query>> iterator() {
		return filters.entrySet().iterator();
	}
	
	/**
	 * Gets the filters without their labels.
	 * @return The filters.
	 */
	public Collection<Query> filters() {
		return filters.values();
	}

	@Override
	protected int addParameters(StringBuilder buffer, int index) {
		index = super.addParameters(buffer, index);
		// Each filter becomes one "filter" parameter of the form quoted-label(query), in insertion
		// order, with the running index passed along.
		for(Map.Entry<String, Query> filter : filters.entrySet()) {
			StringBuilder f = new StringBuilder();
			ModelStringUtils.quoteFieldName(f, filter.getKey());
			f.append('(').append(filter.getValue().toString()).append(')');
			index = addParameter(buffer, index, "filter", f);
		}
		return index;
	}
	
	@Override
	public FilterBasedFacetRequest clone() {
		FilterBasedFacetRequest clone = (FilterBasedFacetRequest) super.clone();
		// Each query is cloned so that changing a filter of the clone leaves this request alone.
		clone.filters = new LinkedHashMap<>();
		for (Map.Entry<String, Query> filter : filters.entrySet())
			clone.filters.put(filter.getKey(), filter.getValue() != null ? filter.getValue().clone() : null);
		return clone;
	}

	@Override
	public int hashCode() {
		return ObjectUtils.hashCode(super.hashCode(), filters);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof FilterBasedFacetRequest && super.equals(o)) {
			FilterBasedFacetRequest fr = (FilterBasedFacetRequest) o;
			// Map equality ignores order, so the same labels and queries added in different orders
			// are equal.
			return  filters.equals(fr.filters);
		}
		return false;
	}
	
	/**
	 * A labeled query wrapper for use with JAXB.
	 */
	@XmlType
	@XmlAccessorType(XmlAccessType.FIELD)
	public static final class LabeledFilter {
		private String label;
		private Query filter;
		
		public LabeledFilter() {}
		
		public LabeledFilter(String label, Query filter) {
			this.label = label;
			this.filter = filter;
		}
	}
	
	/**
	 * An array, as JAXB would fill a returned list in place and never call the setter.
	 */
	@XmlElement(name="filters")
	private LabeledFilter[] getFilters_JAXB() {
		List<LabeledFilter> list = new ArrayList<>();
		for (Map.Entry<String, Query> entry : filters.entrySet()) {
			list.add(new LabeledFilter(entry.getKey(), entry.getValue()));
		}
		return list.toArray(new LabeledFilter[0]);
	}

	/**
	 * Adds to whatever filters are already present rather than replacing them. A null list changes
	 * nothing, and a repeated label keeps the later query.
	 */
	private void setFilters_JAXB(LabeledFilter[] list) {
		if (list == null) 
			return;
		for (LabeledFilter tmp : list) {
			add(tmp.label, tmp.filter);
		}
	}
	
	/**
	 * Parses the given string to create a facet request instance.
	 * @param value The string.
	 * @return The facet request.
	 */
	public static FacetRequest valueOf(String value) {
	    return FacetRequest.valueOf(value);
	}
}
