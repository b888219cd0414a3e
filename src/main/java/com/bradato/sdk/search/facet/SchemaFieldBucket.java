package com.bradato.sdk.search.facet;

import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.util.ObjectUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A SchemaFieldBucket has a field name and the number of hits.
 *
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class SchemaFieldBucket extends FacetBucket {

	@XmlAttribute
	private String field;
	/**
	 * Stays 0 when the bucket is built without arguments.
	 */
	@XmlAttribute
	private long values = 0L;

	/**
	 * Constructs a new schema field bucket.
	 */
	private SchemaFieldBucket() {}

	/**
	 * Constructs a new schema field bucket with the given field and count; the value count is set to the same count.
	 * @param field The field name.
	 * @param count The count of hits that fall into the bucket.
	 */
	public SchemaFieldBucket(String field, long count) {
		// With no separate value count, the hit count is used for it.
		this(field, count, count);
	}

	public SchemaFieldBucket(String field, long count, long values) {
		super(count);
		this.field = field;
		this.values = values;
	}

	/**
	 * The field for this bucket.
	 * @return The field name for the bucket.
	 */
	public String getField() {
		return field;
	}

	/**
	 * Sets the field name for the bucket.
	 * @param field The field name.
	 */
	public void setField(String field) {
		this.field = field;
	}

	@Override
	public String getDisplayValue() {
		return field;
	}

	@Override
	public Query getQueryFilter(FacetResponse facet) {
		// Matches this field's name as a phrase in ".fields", the same name SchemaFacetRequest
		// reports as its field.
		return new PhraseQuery(".fields", field);
	}

	/**
	 * The number of distinct values for the schema field.
	 *
	 * @return The number of values.
	 */
	public long getValueCount() {
		return values;
	}

	/**
	 * Sets the number of distinct values for the schema field.
	 *
	 * @param values The number of values.
	 */
	public void setValueCount(long values) {
		this.values = values;
	}

	@Override
	public Comparable<?> getSortValue() {
		// The sort value is the raw name, while compareValue below ignores case.
		return field;
	}

	@Override
	public int compareValue(FacetBucket o) {
		return field.compareToIgnoreCase(o.getDisplayValue());
	}

	@Override
	public int hashCode() {
		// Using only the base hash stays consistent, because equals first requires super.equals.
		return super.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SchemaFieldBucket && super.equals(o)) {
			SchemaFieldBucket sfb = (SchemaFieldBucket) o;
			return  ObjectUtils.equals(field, sfb.field) &&
					values == sfb.values;
		}
		return false;
	}
}
