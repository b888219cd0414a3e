package com.bradato.sdk.search.facet;

import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A facet "request" that allows the caller to retrieve field metadata.  The response
 * consists of individual {@link SchemaFieldBucket} instances.  Options are available to filter the metadata based on
 * the properties of the schema field.
 */
public class SchemaFacetRequest extends FacetRequest {

	/**
	 * By default stored, facet, indexed and sort fields are all included and the real-time-only
	 * filter is off. Bucket counting is on and value counting is off.
	 */
	private boolean storedFields = true;
	private boolean facetFields = true;
	private boolean indexedFields = true;
	private boolean sortFields = true;
	private boolean realTimeFields = false;
	private Set<String> fields = null;				// Created on the first addSchemaField call.
	private boolean countBuckets = true;
	private boolean countValues = false;
	/**
	 * An empty list means no restriction by type. It starts growable, as JAXB adds to it in place.
	 */
	private List<SchemaField.Type> types = new ArrayList<>();

	/**
	 * Constructs a new schema facet request with a default name (".fields").
	 */
	public SchemaFacetRequest() {
		// ".fields" is also the name that getField returns.
		this(".fields");
	}

	/**
	 * Constructs a new schema facet request with the given facet name.
	 * @param name The facet name.
	 */
	public SchemaFacetRequest(String name) {
		super(false);
		setName(name);
	}

	/**
	 * The no-op setter method for the field property, which is ignored.
	 * @param field	Ignored.
	 */
	@Override
	public void setField(String field) {
		// Ignored.
	}
	@Override
	public String getField() {
		// Fixed value: setField is ignored, so this name is always reported.
		return ".fields";
	}

	@Override
	public FieldExpression getFieldExpression() {
		// Builds a new StoredField on each call, always for ".fields".
		return new StoredField(".fields");
	}

	@Override
	public void setFieldExpression(FieldExpression field) {
		// Ignored.
	}

	/**
	 * Always returns false; a schema facet is never a facet finder.
	 */
	@Override
	public boolean isFacetFinder() {
		return false;
	}

	/**
	 * Sets the facet finder flag.  <b>Always no-op.</b>
	 */
	@Override
	public void setFacetFinder(boolean value) {}

	/**
	 * Indicates whether to look at only real-time fields or all fields. The default is false.
	 * @return	True to consider only real-time fields, false otherwise.
	 * @see	#setRealTimeFields(boolean)
	 */
	public boolean isRealTimeFields() {
		return realTimeFields;
	}
	/**
	 * Sets whether to look at only real-time fields or all fields.
	 * @param realTimeFields	True to consider only real-time fields, false otherwise.
	 * @see #isRealTimeFields()
	 */
	public void setRealTimeFields(boolean realTimeFields) {
		this.realTimeFields = realTimeFields;
	}

	/**
	 * Gets the list of schema field types to include in the returned metadata.  If this list is empty,
	 * then all field types will be included.
	 * @return	The list of types, never <b>null</b>.
	 */
	public List<SchemaField.Type> getSchemaTypes() {
		return types;
	}
	/**
	 * Sets the list of schema field types to include in the returned metadata.
	 * @param types	The list of types; <b>null</b> clears the list.
	 */
	public void setSchemaTypes(List<SchemaField.Type> types) {
		// Copies the list so later changes to the caller's list are not seen; the list stays growable.
		if (types != null)
			this.types = new ArrayList<>(types);
		else
			this.types = new ArrayList<>();
	}
	/**
	 * Set the list of schema field types to include in the returned metadata.
	 * @param types	The list of types; <b>null</b> clears the list.
	 */
	public void setSchemaTypes(SchemaField.Type... types) {
		// Copies the array into a growable list, so later writes to that array are not seen. Calling
		// with no arguments gives an empty list, which includes all types.
		if (types != null)
			this.types = new ArrayList<>(Arrays.asList(types));
		else
			this.types = new ArrayList<>();
	}

	/**
	 * Gets a set of schema fields to include in the returned metadata.  If this set is empty, then no fields filters are applied.
	 * @return	The non-<b>null</b> set of field names.
	 */
	public Set<String> getSchemaFields() {
		// Before the first addSchemaField this is an immutable empty set, so fields can only be
		// added through addSchemaField. Afterwards it is the live set.
		return (fields != null) ? fields : Collections.<String>emptySet();
	}
	/**
	 * Adds a new schema field to include in the returned metadata.  If this set is empty, then no fields filters are applied.
	 * @param field	The field name.
	 */
	public void addSchemaField(String field) {
		// Created lazily. As a HashSet it drops duplicate names and keeps no order.
		if (this.fields == null)
			this.fields = new HashSet<>();
		this.fields.add(field);
	}

	/**
	 * Indicates whether stored fields should be included in the metadata. The default is true.
	 * @return	True to include stored fields, false otherwise.
	 * @see #setStoredFields(boolean)
	 */
	public boolean isStoredFields() {
		return storedFields;
	}
	/**
	 * Indicates whether stored fields should be included in the metadata.
	 * @param storedFields	True to include stored fields, false otherwise.
	 * @see #isStoredFields()
	 */
	public void setStoredFields(boolean storedFields) {
		this.storedFields = storedFields;
	}

	/**
	 * Indicates whether indexed fields should be included in the metadata. The default is true.
	 * @return	True to include indexed fields, false otherwise.
	 * @see #setIndexedFields(boolean)
	 */
	public boolean isIndexedFields() {
		return indexedFields;
	}
	/**
	 * Indicates whether indexed fields should be included in the metadata.
	 * @param indexedFields    True to include indexed fields, false otherwise.
	 * @see #isIndexedFields()
	 */
	public void setIndexedFields(boolean indexedFields) {
		this.indexedFields = indexedFields;
	}

	/**
	 * Indicates whether fields that support faceting should be included in the metadata. The default is true.
	 * @return	True to include faceted fields, false otherwise.
	 * @see	#setFacetFields(boolean)
	 */
	public boolean isFacetFields() {
		return facetFields;
	}
	/**
	 * Indicates whether fields that support faceting should be included in the metadata.
	 * @param facetFields	True to include faceted fields, false otherwise.
	 * @see #isFacetFields()
	 */
	public void setFacetFields(boolean facetFields) {
		this.facetFields = facetFields;
	}

	/**
	 * Indicates whether fields that can be sorted on should be included in the metadata. The default is true.
	 * @return	True to include sortable fields, false otherwise.
	 * @see #setSortFields(boolean)
	 */
	public boolean isSortFields() {
		return sortFields;
	}
	/**
	 * Indicates whether fields that can be sorted on should be included in the metadata.
	 * @param sortFields	True to include sortable fields, false otherwise.
	 * @see #isSortFields()
	 */
	public void setSortFields(boolean sortFields) {
		this.sortFields = sortFields;
	}

	/**
	 * Indicates whether a count of unique values for a field is computed. The default is false.
	 * @return	True to compute a count of field values, false otherwise.
	 * @see	#setCountValues(boolean)
	 */
	public boolean isCountValues() {
		return countValues;
	}
	/**
	 * Indicates whether a count of unique values for a field should be included in the metadata.
	 * @param countValues	True to compute a count of field values, false otherwise.
	 * @see	#isCountValues()
	 */
	public void setCountValues(boolean countValues) {
		this.countValues = countValues;
	}

	/**
	 * Indicates whether a count of facet buckets for a field should be included in the metadata. The default is true.
	 * @return	True to compute a count of field buckets, false otherwise.
	 * @see	#setCountBuckets(boolean)
	 */
	public boolean isCountBuckets() {
		return countBuckets;
	}
	/**
	 * Indicates whether a count of facet buckets for a field should be included in the metadata.
	 * @param countBuckets	True to compute a count of field buckets, false otherwise.
	 * @see	#isCountBuckets()
	 */
	public void setCountBuckets(boolean countBuckets) {
		this.countBuckets = countBuckets;
	}

	@Override
	protected int addParameters(StringBuilder buffer, int index) {
		index = super.addParameters(buffer, index);
		// Writes each setting that differs from its default, as FacetRequestFactory reads ".fields".
		index = addParameter(buffer, index, "storedfields", storedFields ? null : false);
		index = addParameter(buffer, index, "facetfields", facetFields ? null : false);
		index = addParameter(buffer, index, "indexedfields", indexedFields ? null : false);
		index = addParameter(buffer, index, "sortfields", sortFields ? null : false);
		index = addParameter(buffer, index, "realtimefields", realTimeFields ? true : null);
		for (String field : getSchemaFields())
			index = addParameter(buffer, index, "term", ModelStringUtils.quoteFieldName(new StringBuilder(), field));
		index = addParameter(buffer, index, "countbuckets", countBuckets ? null : false);
		index = addParameter(buffer, index, "countvalues", countValues ? true : null);
		for (SchemaField.Type type : types)
			index = addParameter(buffer, index, "type", type);
		return index;
	}

	@Override
	public SchemaFacetRequest clone() {
		SchemaFacetRequest clone = (SchemaFacetRequest) super.clone();
		clone.fields = (fields != null) ? new HashSet<>(fields) : null;
		clone.types = new ArrayList<>(types);
		return clone;
	}

	@Override
	public int hashCode() {
		// Using only the base hash stays consistent, because equal requests must already be equal
		// in the base class.
		return super.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SchemaFacetRequest && super.equals(o)) {
			SchemaFacetRequest sfr = (SchemaFacetRequest) o;
			// Every flag, the type list and the field set take part. Type lists compare element by
			// element in order, whatever List class holds them. The Object casts make the call
			// resolve to the Object overload of ObjectUtils.equals.
			return  storedFields == sfr.storedFields &&
					facetFields == sfr.facetFields &&
					indexedFields == sfr.indexedFields &&
					sortFields == sfr.sortFields &&
					realTimeFields == sfr.realTimeFields &&
					countBuckets == sfr.countBuckets &&
					countValues == sfr.countValues &&
					ObjectUtils.equals((Object) types, (Object) sfr.types) &&
					ObjectUtils.equals(fields, sfr.fields);
		}
		return false;
	}
}
