package com.bradato.sdk.search.facet;

import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.Sort.SortOrder;
import com.bradato.sdk.search.facet.FacetBucket.CountComparator;
import com.bradato.sdk.search.facet.FacetBucket.ValueComparator;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.util.FieldExpressionFactory;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;
import com.bradato.util.parser.FacetRequestFactory;
import com.bradato.util.parser.FieldExpressionParsers;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Comparator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A facet request defines a single facet (a non-bucketed) field.
 * Bucketed facets are created using subclasses
 * @see SchemaFacetRequest
 * @see DateFacetRequest
 * @see RangeFacetRequest
 * @see FilterBasedFacetRequest
 * @in.package search
 * @out.package search
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
@XmlSeeAlso({FilterBasedFacetRequest.class, RangeFacetRequest.class, DateFacetRequest.class, SchemaFacetRequest.class, ScopeFacetRequest.class})
public class FacetRequest implements Cloneable, Serializable {

  /**
   * How to sort bucketed facets.  COUNT is the default.
   */
  @XmlEnum
  public enum SortBy {
    /**
     * Sort by number of documents in each bucket.
     */
    COUNT,
    /**
     * Sort by value of each bucket.
     */
    VALUE;

    /**
     * Parses "count" and "value" case-insensitively; any other value is looked up by its exact enum name.
     * @param value The value to parse
     * @return The parsed value
     * @throws IllegalArgumentException if the value does not map to an internal value.
     */
    public static SortBy fromExternal(String value) {
      // value must not be null. Matching on the lower-cased copy makes "Count", "COUNT" and
      // "count" all map to COUNT, and the same for VALUE.
      String mode = value.toLowerCase();
      if (mode.equals("count")) {
        return COUNT;
      } else if (mode.equals("value")) {
        return VALUE;
      }
      // Any input that gets here lower-cases to neither "count" nor "value", so it matches no
      // constant and valueOf throws IllegalArgumentException.
      return Enum.valueOf(SortBy.class, value);
    }

  }

  /**
   * The default maximum byte used by inner objects.
   */
  public static final long DEFAULT_MAX_MEMORY_USAGE = 512 * 1024;

  /**
   * The default method for generating unsorted facets.
   */
  public static ShallowMode DEFAULT_SAMPLE_MODE = ShallowMode.POPULATION;

  /**
   * The default order for sorting by count of a bucketed facet.  Descending by default.
   */
  public static final SortOrder DEFAULT_PRIMARY_SORT = SortOrder.DESCENDING;

  /**
   * The default secondary sort for sorting a bucketed facet by count. Ascending is the default.
   */
  public static final SortOrder DEFAULT_SECONDARY_SORT = SortOrder.ASCENDING;

  /**
   * The default sort for bucketed facets.
   */
  public static final SortBy DEFAULT_SORT_BY = SortBy.COUNT;

  // Short aliases so the eight shared comparators below and the sort logic stay readable.
  private static final SortOrder DESC = SortOrder.DESCENDING;
  private static final SortOrder ASC = SortOrder.ASCENDING;
  // One comparator exists for each primary/secondary pair of each sort kind; the first letter is
  // the primary order and the second the tie-break order. They are built once and shared by every
  // request.
  private static final Comparator<FacetBucket> COUNT_DA = new CountComparator(DESC, ASC);
  private static final Comparator<FacetBucket> COUNT_DD = new CountComparator(DESC, DESC);
  private static final Comparator<FacetBucket> COUNT_AA = new CountComparator(ASC, ASC);
  private static final Comparator<FacetBucket> COUNT_AD = new CountComparator(ASC, DESC);
  private static final Comparator<FacetBucket> VALUE_DA = new ValueComparator(DESC, ASC);
  private static final Comparator<FacetBucket> VALUE_DD = new ValueComparator(DESC, DESC);
  private static final Comparator<FacetBucket> VALUE_AA = new ValueComparator(ASC, ASC);
  private static final Comparator<FacetBucket> VALUE_AD = new ValueComparator(ASC, DESC);

  /**
   * The name of this facet, returned in a distinct section of the response,
   * which allows multiple facets of the same field to be requested.
   */
  private String name = null;

  /**
   * The field from which to calculate the facet. JAXB cannot build the abstract type, so XML
   * carries it as the text of getField and setField.
   */
  @XmlTransient
  private FieldExpression field = null;

  /**
   * How results are approximated during distributed facet searches.
   */
  @XmlAttribute
  private ShallowMode shallowMode = DEFAULT_SAMPLE_MODE;

  /**
   * The number of requested terms for this facet.
   */
  private Integer maxNumBuckets = null;

  /**
   * The minimum number of values found in the requested documents to be included
   * in a FacetResponse for the facet.
   */
  private Integer minCutoff = null;

  /**
   * The minimum number of distributed values found in the requested documents to be included
   * in a FacetResponse for the facet.
   */
  private Integer distMinCutoff = null;

  /**
   * The overall number of unique terms to use during a distributed facet search.
   */
  private Integer distMaxNumBuckets = null;

  /**
   * Max amount of bytes per sub component of query request
   */
  @XmlAttribute
  private long maxMemoryUsage = DEFAULT_MAX_MEMORY_USAGE;

  // These defaults match DEFAULT_SORT_BY, DEFAULT_PRIMARY_SORT and DEFAULT_SECONDARY_SORT, so an
  // element left out of XML gives the same state as a new instance.
  @XmlElement(defaultValue="COUNT")
  private SortBy sortBy = DEFAULT_SORT_BY;

  @XmlElement(defaultValue="DESCENDING")
  private SortOrder primarySort = DEFAULT_PRIMARY_SORT;

  @XmlElement(defaultValue="ASCENDING")
  private SortOrder secondarySort = DEFAULT_SECONDARY_SORT;

  // calculateStatistics and facetFinder take no part in equals or hashCode, so two requests that
  // differ only in them compare equal.
  private boolean calculateStatistics = false;
  private boolean facetFinder = true;
  private boolean facetTokens = false;

  public FacetRequest() {
  }

  /**
   * Creates a new simple FacetRequest with the given field.
   * @param fieldName  
   */
  public FacetRequest(String fieldName) {
    // Public constructors always set facetFinder to true; only subclasses can choose false.
    this(fieldName, true);
  }
  
  /**
   * Creates a new simple FacetRequest with the given field expression.
   * @param field
   */
  public FacetRequest(FieldExpression field) {
    this(field, true);
  }
  
  /**
   * Creates a new simple FacetRequest with the given name and field expression.
   * @param name Name
   * @param field Field expression
   */
  public FacetRequest(String name, FieldExpression field) {
    // The name here is explicit, and any alias on the given field is dropped by
    // setFieldExpression.
    setName(name);
    setFieldExpression(field);
  }

  protected FacetRequest(boolean facetFinder) {
    this.facetFinder = facetFinder;
  }
  protected FacetRequest(String fieldName, boolean facetFinder) {
    // The name is parsed into an expression and its alias, if any, becomes the facet name.
    this(FieldExpressionFactory.parseFieldExpression(fieldName), facetFinder);
  }
  protected FacetRequest(FieldExpression field, boolean facetFinder) {
    this.facetFinder = facetFinder;
    // A null field leaves both name and field null.
    if (field != null) {
      // The name comes from the alias because the stored field copy has its alias cleared.
      setName(field.getAlias());
      setFieldExpression(field);
    }
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @param value the name to set
   */
  public void setName(String value) {
    this.name = value;
  }

  /**
   * @return the field
   */
  @XmlElement(name="field")
  public String getField() {
    return field != null ? field.toString() : null;
  }

  /**
   * @param value the field to set
   */
  public void setField(String value) {
    // The string is parsed, so an alias written in it is discarded like any other.
    setFieldExpression(FieldExpressionParsers.parse(value));
  }

  /**
   * @return the field
   */
  public FieldExpression getFieldExpression() {
    return field;
  }

  /**
   * @param value the field to set
   */
  public void setFieldExpression(FieldExpression value) {
    // A clone is stored so that later changes to the caller's expression do not reach this
    // request, and the alias lives only in the name.
    if (value != null) {
      // The stored copy of the field carries no alias
      FieldExpression c = value.clone();
      c.setAlias(null);
      this.field = c;
    } else {
      this.field = null;
    }
  }

  /**
   * @return The facet sample mode.
   */
  public ShallowMode getShallowMode() {
    return shallowMode;
  }

  /**
   * Chooses the facet sample mode.
   * @param value the shallowMode to set
   */
  public void setShallowMode(ShallowMode value) {
    this.shallowMode = value;
  }

  /**
   * @return the maxMemoryUsage
   */
  public final long getMaxMemoryUsage() {
    return maxMemoryUsage;
  }

  /**
   * @param value the maxMemoryUsage to set
   */
  public final void setMaxMemoryUsage(long value) {
    this.maxMemoryUsage = value;
  }

  /**
   * @return True if facet nuggets are to be faceted instead of individual documents.
   */
  public boolean isFacetTokens() {
    return facetTokens;
  }

  /**
   * When True, nuggets from each document are faceted instead of documents themselves
   * allowing for larger facets to be created.
   * @param value True if facet nuggets are to be faceted instead of individual documents.
   */
  public void setFacetTokens(boolean value) {
    this.facetTokens = value;
  }

  /**
   * @return the facetFinder
   */
  public boolean isFacetFinder() {
    return facetFinder;
  }

  /**
   * @param value the facetFinder to set
   */
  public void setFacetFinder(boolean value) {
    this.facetFinder = value;
  }

  /**
   * @return the calculateStatistics
   */
  public boolean isCalculateStatistics() {
    return calculateStatistics;
  }

  /**
   * @param value the calculateStatistics to set
   */
  public void setCalculateStatistics(boolean value) {
    this.calculateStatistics = value;
  }

  /**
   * @return the sortBy
   */
  public SortBy getSortBy() {
    return sortBy;
  }

  /**
   * Sets the default values for this request if they were not already set, based 
   * on schema settings.
   * @param schemaField The schema element defining the default values.
   */
  public void setDefaults(SchemaField schemaField) {
    // Only values still null are filled in, so explicit request values win over schema properties.
    // schemaField must not be null. The fallbacks 1, 1, 10 and 1000 match those the getters return
    // when unset.
    if (this.minCutoff == null) {
      this.minCutoff = schemaField.getProperty("facet.minCutoff", 1);
    }
    if (this.distMinCutoff == null) {
      this.distMinCutoff = schemaField.getProperty("facet.distributedMinCutoff", 1);
    }
    if (this.maxNumBuckets == null) {
      this.maxNumBuckets = schemaField.getProperty("facet.maxNumBuckets", 10);
    }
    if (this.distMaxNumBuckets == null) {
      this.distMaxNumBuckets = schemaField.getProperty("facet.distributedMaxNumBuckets", 1000);
    }
  }

  /**
   * Sets the primary and secondary sort order based on the SortBy value. COUNT is
   * descending then ascending and VALUE is ascending then descending.
   * @param sort COUNT or VALUE.
   */
  public void setSortOrder(SortBy sort) {
    // sort must not be null; anything other than COUNT gets VALUE's ascending-then-descending
    // order.
    if (sort.equals(SortBy.COUNT)) {
      setSortOrder(sort, DESC, ASC);
    } else {
      setSortOrder(sort, ASC, DESC);
    }
  }

  /**
   * Sets the sort order. The secondary sort order is based on the SortBy value.
   * COUNT is ascending and VALUE is descending.
   * @param sort COUNT or VALUE.
   * @param order The sort order.
   */
  public void setSortOrder(SortBy sort, SortOrder order) {
    // Only the tie-break order is derived here; the primary order is taken as given.
    if (sort.equals(SortBy.COUNT)) {
      setSortOrder(sort, order, ASC);
    } else {
      setSortOrder(sort, order, DESC);
    }
  }
  
  /**
   * Sets the sort parameters.
   * @param sort COUNT or VALUE.
   * @param primary The primary sort order.
   * @param secondary The secondary sort order.
   */
  public void setSortOrder(SortBy sort, SortOrder primary, SortOrder secondary) {
    sortBy = sort;
    primarySort = primary;
    secondarySort = secondary;
  }

  /**
   * Sets the primary sort order. This controls the ordering of the buckets with
   * the most frequent or alphabetically ordered words being listed first.
   * @param order
   * @see #setSecondarySortOrder(SortOrder)
   */
  public void setPrimarySortOrder(SortOrder order) {
    primarySort = order;
  }

  /**
   * Returns the first controlling sort order for the buckets. The primary sort 
   * describes how the buckets will be ordered and can be either descending or 
   * ascending. In the case of a tie, the buckets will be sorted by the secondary 
   * sort order.
   * @return The current sort order.
   */
  public SortOrder getPrimarySortOrder() {
    return primarySort;
  }

  /**
   * Sets the secondary sort order. This controls the ordering of buckets if 
   * there is a tie between two or more buckets. The secondary sort order 
   * can be either descending or ascending.
   * @param order
   */
  public void setSecondarySortOrder(SortOrder order) {
    secondarySort = order;
  }

  /**
   * Returns the secondary sort order.
   * @return
   * @see #getPrimarySortOrder()
   */
  public SortOrder getSecondarySortOrder() {
    return secondarySort;
  }

  /**
   * @return The minimum number of values found in the requested documents to be included
   * in a FacetResponse for the facet.
   */
  public int getMinBucketCount() {
    // Returns 1 when unset. getRawMinBucketCount shows whether a value was set at all.
    return minCutoff == null ? 1 : minCutoff;
  }

  public Integer getRawMinBucketCount() {
    return minCutoff;
  }

  /**
   * @param value The minimum number of values found in the requested documents to be included
   * in a FacetResponse for the facet.
   */
  public void setMinBucketCount(int value) {
    minCutoff = value;
  }

  /**
   * @param value The minimum number of values found in the requested documents to be included
   * in a FacetResponse for the facet.
   */
  public void setMinBucketCount(Integer value) {
    minCutoff = value;
  }

  /**
   * @return the distributedMinBucketCount
   */
  public int getDistributedMinBucketCount() {
    return distMinCutoff == null ? 1 : distMinCutoff;
  }

  /**
   * @return the distributedMinBucketCount
   */
  @JsonIgnore
  public Integer getRawDistributedMinBucketCount() {
    return distMinCutoff;
  }

  /**
   * @param value The minimum number of values found in the requested documents across all searchers
   * to be included in a FacetResponse for the facet.
   */
  public void setDistributedMinBucketCount(int value) {
    distMinCutoff = value;
  }

  /**
   * @param value The minimum number of values found in the requested documents across all searchers
   * to be included in a FacetResponse for the facet.
   */
  public void setDistributedMinBucketCount(Integer value) {
    distMinCutoff = value;
  }

  /**
   * @return the maximum number of buckets, 10 if not set.
   */
  public int getMaxBuckets() {
    // Unset means 10. For example, a request with no value and no setDefaults call returns 10
    // buckets at most.
    return maxNumBuckets == null ? 10 : maxNumBuckets;
  }

  /**
   * @return the raw unprocessed value of the maxBuckets property.
   */
  public Integer getRawMaxBuckets() {
    return maxNumBuckets;
  }

  /**
   * @param numBuckets Maximum buckets to return.
   */
  public void setMaxBuckets(int numBuckets) {
    this.maxNumBuckets = numBuckets;
  }

  /**
   * @param value Maximum buckets to return.
   */
  public void setMaxBuckets(Integer value) {
    this.maxNumBuckets = value;
  }

  /**
   * @return the maximum number of unique buckets to send across the network during a
   * distributed search.
   */
  public int getDistributedMaxBuckets() {
    return distMaxNumBuckets == null ? 1000 : distMaxNumBuckets;
  }

  /**
   * @return the maximum number of unique buckets to send across the network during a
   * distributed search.
   */
  @JsonIgnore
  public Integer getRawDistributedMaxBuckets() {
    return distMaxNumBuckets;
  }

  /**
   * @param value the maximum number of unique buckets to send across the network during a
   * distributed search.
   */
  public void setDistributedMaxBuckets(int value) {
    distMaxNumBuckets = value;
  }

  /**
   * @param value the maximum number of unique buckets to send across the network during a
   * distributed search.
   */
  public void setDistributedMaxBuckets(Integer value) {
    distMaxNumBuckets = value;
  }

  /**
   * @return The comparator used to order the buckets.
   */
  public Comparator<FacetBucket> getBucketComparator() {
    // Any sortBy other than COUNT picks a value comparator. For example, VALUE with DESCENDING
    // then ASCENDING returns VALUE_DA.
    if (sortBy.equals(SortBy.COUNT)) {
      if (primarySort.equals(ASC)) {
        return secondarySort.equals(ASC) ? COUNT_AA : COUNT_AD;
      } else {
        return secondarySort.equals(ASC) ? COUNT_DA : COUNT_DD;
      }
    } else {
      if (primarySort.equals(ASC)) {
        return secondarySort.equals(ASC) ? VALUE_AA : VALUE_AD;
      } else {
        return secondarySort.equals(ASC) ? VALUE_DA : VALUE_DD;
      }
    }
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof FacetRequest) {
      FacetRequest o = (FacetRequest) other;
      // The fields compared here include every field that hashCode uses, so equal requests always
      // have equal hashes.
      return
        ObjectUtils.equals(field, o.field) &&
        (shallowMode == o.shallowMode) &&
        (maxMemoryUsage == o.maxMemoryUsage) &&
        ObjectUtils.equals(name, o.name) &&
        (facetTokens == o.facetTokens) &&
        ObjectUtils.equals(maxNumBuckets, o.maxNumBuckets) &&
        ObjectUtils.equals(distMaxNumBuckets, o.distMaxNumBuckets) &&
        ObjectUtils.equals(minCutoff, o.minCutoff) &&
        ObjectUtils.equals(distMinCutoff, o.distMinCutoff) &&
        (sortBy == o.sortBy) &&
		(primarySort == o.primarySort) &&
		(secondarySort == o.secondarySort);
    }
    return false;
  }

  @Override
  public int hashCode() {
	int hash = 7;
	// Only a subset of the fields compared in equals feeds the hash, which keeps it consistent
	// with equals. sortBy, primarySort and secondarySort must not be null here.
	hash = 31 * hash + ObjectUtils.hashCode(name);
	hash = 31 * hash + ObjectUtils.hashCode(field);
	hash = 31 * hash + ObjectUtils.hashCode(maxNumBuckets);
	hash = 31 * hash + ObjectUtils.hashCode(distMaxNumBuckets);
	hash = 31 * hash + ObjectUtils.hashCode(minCutoff);
    hash = 31 * hash + ObjectUtils.hashCode(distMinCutoff);
	hash = 31 * hash + sortBy.hashCode();
	hash = 31 * hash + primarySort.hashCode();
	hash = 31 * hash + secondarySort.hashCode();
	return hash;
  }

  @Override
  public FacetRequest clone() {
    try {
      // The shallow copy shares the Integer, String and enum values, which cannot change. Only the
      // field expression is copied so that changing one request's field leaves the other
      // unchanged.
      FacetRequest clone = (FacetRequest) super.clone();
      clone.field = field != null ? field.clone() : null;
      return clone;
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the string representation of the facet.
   * @return The string representation of the facet.
   */
  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    // index counts the items written after the name. A closing parenthesis is added only when an
    // opening one was written, either by addName or by the first parameter.
    int index = addName(buffer);
    if (addParameters(buffer, index) != 0) {
      buffer.append(')');
    }
    return buffer.toString();
  }

  /**
   * Adds the name to the specified {@link StringBuilder}.
   * @param buffer
   * @return The number encountered so far.
   */
  protected int addName(StringBuilder buffer) {
    ModelStringUtils.quoteFieldName(buffer, name);
    // When the field is a stored field with the same name as the facet, it is left out because the
    // name already implies it. A null name never matches, so the field is then written.
    if (field instanceof StoredField && name != null && name.equals(((StoredField)field).getFieldName())) {
      return 0;
    } else if (field != null) {
      // This opens the parenthesis, so the returned 1 makes parameters that follow start with a
      // comma.
      buffer.append("(field=");
      field.toString(buffer);
      return 1;
    }
    return 0;
  }
  
  /**
   * Adds the parameters to the {@link StringBuilder}.
   * @param buffer
   * @param index
   * @return The number encountered so far.
   */
  protected int addParameters(StringBuilder buffer, int index) {
    // Orders equal to the default for the chosen sortBy are not written. COUNT itself is never
    // written, while a VALUE sort always writes sortby. For example, COUNT with DESCENDING then
    // ASCENDING writes no sort parameters.
    if (sortBy == SortBy.COUNT) {
      if (primarySort != DESC) {
        index = addParameter(buffer, index, "primarysort", primarySort);
      }
      if (secondarySort != ASC) {
        index = addParameter(buffer, index, "secondarysort", secondarySort);
      }
    } else {
      index = addParameter(buffer, index, "sortby", sortBy);
      if (primarySort != ASC) {
        index = addParameter(buffer, index, "primarysort", primarySort);
      }
      if (secondarySort != DESC) {
        index = addParameter(buffer, index, "secondarysort", secondarySort);
      }
    }
    // The comparison is against the current value of the non-final DEFAULT_SAMPLE_MODE, so
    // changing that static changes which modes appear here.
    if (shallowMode != DEFAULT_SAMPLE_MODE) {
      index = addParameter(buffer, index, "shallowmode", shallowMode);
    }
    // Unset Integer limits are null and addParameter skips them; the effective defaults are not
    // written.
    index = addParameter(buffer, index, "minbucketcount", minCutoff);
    index = addParameter(buffer, index, "distributedminbucketcount", distMinCutoff);
    index = addParameter(buffer, index, "maxbuckets", maxNumBuckets);
    index = addParameter(buffer, index, "distributedmaxbuckets", distMaxNumBuckets);
    if (isCalculateStatistics()) {
      index = addParameter(buffer, index, "statistics", "true");
    }
    if (facetTokens) {
      index = addParameter(buffer, index, "tokens", "true");
    }
    // facetFinder is written only when a plain request has it off; the subclasses fix it to false.
    if (getClass() == FacetRequest.class && !facetFinder) {
      index = addParameter(buffer, index, "facetfinder", "false");
    }
    if (maxMemoryUsage != DEFAULT_MAX_MEMORY_USAGE) {
      index = addParameter(buffer, index, "maxmemory", maxMemoryUsage);
    }
    return index;
  }

  /**
   * Adds a single parameter.
   * @param buffer
   * @param index
   * @param key
   * @param value
   * @return
   */
  protected final int addParameter(StringBuilder buffer, int index, String key, Object value) {
    // A null value writes nothing and leaves index unchanged. The first value written opens the
    // parenthesis and each later one is preceded by a comma. For example, maxbuckets 5 followed by
    // minbucketcount 2 gives "(maxbuckets=5,minbucketcount=2".
    if (value != null) {
      if (index == 0) {
        buffer.append('(');
      } else {
        buffer.append(',');
      }
      buffer.append(key).append('=').append(value);
      return index + 1;
    }
    return index;
  }

  /**
   * Converts the string representation into a {@link FacetRequest}.
   * @param value 
   * @return
   * @throws IllegalArgumentException If any part of the string is malformed or not a facet request.
   */
  public static FacetRequest valueOf(String value) {
    return FacetRequestFactory.valueOf(value).getFacetRequest();
  }
}
