package com.bradato.sdk.search.facet;

import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.util.ObjectUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A FacetResponse wraps zero or more facets.  The name of this response should match the field that the FacetResponse
 * represents.  There is one attribute of interest when calculating smart folders - the TOKENIZED_ATTRIBUTE.  If this
 * attribute is set to true, then the facet was calculated via tokenizing the document and creating a facet based on
 * each individual token.  This means that the resulting token applies to each document in the result, and is not
 * mutually exclusive (ie. each document may pick up more than one token).
 * @in.package search
 * @out.package search
 */
@XmlType
@XmlAccessorType(XmlAccessType.PROPERTY)
public class FacetResponse implements Serializable, Cloneable, Iterable<FacetBucket> {

  private static final long serialVersionUID = -3914688421606058608L;

  public static final String TOKENIZED_ATTRIBUTE = "tokenized";

  /**
   * This class serializes through its getters, so getDisplayName writes the name when no display
   * name is set.
   */
  private String name = null;
  private String field = null;
  private String displayName = null;
  private long facetTime = 0;
  private long totalCount = 0;
  private FacetStatistics statistics = null;
  /**
   * buckets is never null: setBuckets turns null into an empty list, and add skips null buckets.
   */
  private ArrayList<FacetBucket> buckets = new ArrayList<FacetBucket>();
  private BaseTypesMap<String, Object> attributes = null;

  private FacetResponse() {
    super();
  }

  public FacetResponse(String name) {
    super();
    this.name = name;
  }

  /**
   * Wraps a set of buckets with an extra name to be easily displayed in a UI.  Typically this name is the field
   * that the facet represents.
   * @param name
   */
  public FacetResponse(String name, String displayName) {
    this.name = name;
    this.displayName = displayName;
  }

  /**
   * @return the name
   */
  @XmlAttribute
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
   * @return the field that this FacetResponse represents.
   */
  @XmlAttribute
  public String getField() {
    return field;
  }

  /**
   * @param value the field that this FacetResponse represents.
   */
  public void setField(String value) {
    this.field = value;
  }

  /**
   * @return A descriptive name for this facet.
   */
  @XmlAttribute
  public String getDisplayName() {
    // Falls back to name. The static getDisplayName below returns the raw field, which may be
    // null.
    return displayName == null ? name : displayName;
  }

  /**
   * @param value A descriptive name for this facet.
   */
  public void setDisplayName(String value) {
    this.displayName = value;
  }

  /**
   * @return the buckets
   */
  @XmlElement(name="buckets") // setBuckets takes another type, so JAXB would not pair them
  public ArrayList<FacetBucket> getBuckets() {
    // Returns the live list, so changes made by the caller change this response.
    return buckets;
  }

  /**
   * @param value new facet buckets
   */
  public void setBuckets(Collection<FacetBucket> value) {
    // Copies the given collection so that later changes to it do not affect this response.
    this.buckets = value != null ? new ArrayList<FacetBucket>(value) : new ArrayList<FacetBucket>();
  }

  /**
   * @return the key/value attributes associated with this facet response
   */
  @XmlTransient
  public BaseTypesMap<String, Object> getAttributes() {
    return attributes;
  }

  //for JAXB: the entries, as JAXB binds a map property as a plain Map and never calls setEntries
  @XmlElementWrapper(name="attributes")
  @XmlElement(name="entry")
  private BaseTypesMap.BaseTypesEntry[] getAttributes_JAXB() {
    return attributes != null ? attributes.getEntries() : null;
  }

  //for JAXB
  private void setAttributes_JAXB(BaseTypesMap.BaseTypesEntry[] value) {
    attributes = new BaseTypesMap<String, Object>();
    attributes.setEntries(value);
  }

  public Object getAttribute(String name) {
    return attributes != null ? attributes.get(name) : null;
  }
  
  public String getAttribute(String name, String defaultValue) {
    // Any attribute type is converted by toString, so a stored number 5 is returned as "5".
    Object value = getAttribute(name);
    return value != null ? value.toString() : defaultValue;
  }
  
  public boolean getAttribute(String name, boolean defaultValue) {
    return ObjectUtils.toBooleanValue(getAttribute(name), defaultValue);
  }

  public int getAttribute(String name, int defaultValue) {
    Object value = getAttribute(name);
    // Non-numeric values give the default. Numbers are narrowed by intValue, so 3.9 becomes 3.
    return value instanceof Number ? ((Number)value).intValue() : defaultValue;
  }

  public long getAttribute(String name, long defaultValue) {
    Object value = getAttribute(name);
    return value instanceof Number ? ((Number)value).longValue() : defaultValue;
  }

  public double getAttribute(String name, double defaultValue) {
    Object value = getAttribute(name);
    return value instanceof Number ? ((Number)value).doubleValue() : defaultValue;
  }

  public Date getAttribute(String name, Date defaultValue) {
    Object value = getAttribute(name);
    return value instanceof Date ? (Date) value : defaultValue;
  }

  /**
   * @param value the new key/value attributes associated with this facet response
   */
  public void setAttributes(BaseTypesMap<String, Object> value) {
    this.attributes = value;
  }

  public void setAttribute(String name, String value) {
    setAttributeInternal(name, value);
  }

  public void setAttribute(String name, Number value) {
    setAttributeInternal(name, value);
  }

  public void setAttribute(String name, Date value) {
    setAttributeInternal(name, value);
  }

  public void setAttribute(String name, Boolean value) {
    setAttributeInternal(name, value);
  }

  private void setAttributeInternal(String name, Object value) {
    // The map is created on first use, even by a call that only removes. After that, equals and
    // toString see an empty map instead of null.
    if (attributes == null) {
      this.attributes = new BaseTypesMap<String, Object>();
    }
    // A null value removes the key, so these setters never store null values.
    if (value != null) {
      attributes.put(name, value);
    } else {
      attributes.remove(name);
    }
  }

  /**
   * @return statistics or null if they were not calculated.
   */
  public FacetStatistics getStatistics() {
    return this.statistics;
  }

  /**
   * @param value sets calculated statistics for the facet.
   */
  public void setStatistics(FacetStatistics value) {
    this.statistics = value;
  }

  /**
   * @return the total count of docs in this result set having a non-null value in this facet field.
   */
  public long getTotalCount() {
    return this.totalCount;
  }

  /**
   * @param value set the total number of documents in the result set that contained a non-null
   * value for the facet field.
   */
  public void setTotalCount(long value) {
    this.totalCount = value;    
  }

  /**
   * The total amount of time in ms to calculate the facet. 
   * @return the facetTime
   */
  @XmlAttribute
  public long getFacetTime() {
    return facetTime;
  }

  /**
   * @param time to perform the faceting.
   */
  public void setFacetTime(long time) {
    this.facetTime = time;
  }
  
  /**
   * Returns a facet filter for this field for the supplied bucket.
   * @param bucket The bucket from which to retrieve the filter.
   * @return The facet filter.
   */
  public FacetFilter getFacetFilter(FacetBucket bucket) {
    FacetFilter filter = new FacetFilter();
    
    // The response name becomes the filter name, so a filter built from a renamed response carries
    // the new name.
    filter.setName(name);
    filter.setLabel(bucket.getDisplayValue());
    
    filter.setFilter(bucket.getQueryFilter(this));
    return filter;
  }

  /**
   * Quick method to see if a particular label appears in any of the buckets
   * for this FacetResponse.
   * @param label the label to look for in all the buckets
   * @return true if it exists
   */
  public boolean containsBucket(String label) {
    return getBucket(label) != null;
  }
  
  /**
   * Returns the bucket with the provided label or null if the bucket
   * is not found.
   * @param label The label by which the bucket is matched.
   * @return The found facet bucket or null.
   */
  public FacetBucket getBucket(String label) {
    // Linear search by display value that returns the first match. label must not be null.
    for (FacetBucket b : buckets) {
      if (label.equals(b.getDisplayValue())) {
        return b;
      }
    }
    return null;    
  }

  /**
   * @param index The facet bucket to return.
   * @return The facet bucket at the provided index.
   */
  public FacetBucket get(int index) {
    return this.buckets.get(index);
  }

  /**
   * @return An iterator for the buckets.
   */
  @Override
  public Iterator<FacetBucket> iterator() {
    return buckets.iterator();
  }

  /**
   * @return The number of buckets in this facet.
   */
  public int size() {
    return buckets.size();
  }

  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    buffer.append('{');
    // Values are appended as they are, without quoting or escaping, so this text is for reading
    // only. Zero times and counts are left out.
    buffer.append("\"name\":").append(this.name);
    if (this.field != null) {
      buffer.append(", \"field\":").append(field);
    }
    if (this.displayName != null) {
      buffer.append(", \"displayName\":").append(this.displayName);
    }
    if (this.facetTime != 0) {
      buffer.append(", \"facetTime\":").append(this.facetTime);
    }
    if (this.totalCount != 0) {
      buffer.append(", \"totalCount\":").append(this.totalCount);
    }
    if (this.statistics != null) {
      buffer.append(", \"stats\":").append(this.statistics);
    }
    if (this.attributes != null) {
      buffer.append(", \"attributes\":{");
      int i = 0;
      for (Map.Entry<String, Object> entry : this.attributes.entrySet()) {
        if (i != 0) {
          buffer.append(", ");
        }
        buffer.append('"').append(entry.getKey()).append("\":");
        // Numbers and booleans are written bare and every other attribute value is quoted.
        if (entry.getValue() instanceof Number || entry.getValue() instanceof Boolean) {
          buffer.append(entry.getValue());
        } else {
          buffer.append('"').append(entry.getValue()).append('"');
        }
        i++;
      }
      buffer.append("}");
    }
    if (this.buckets.size() != 0) {
      buffer.append(", \"buckets\":");
      String prefix = "[";
      for (FacetBucket bucket : this.buckets) {
        buffer.append(prefix).append(bucket);
        prefix = ", ";
      }
      buffer.append(']');
    }
    buffer.append('}');
    return buffer.toString();
  }

  /**
   * @param bucket A bucket to add to the faceted filter.
   */
  public void add(FacetBucket bucket) {
    if (bucket != null) {
      buckets.add(bucket);
    }
  }

  /**
   * @param value A set of buckets to add to the faceted filter.
   */
  public void addAll(Iterable<FacetBucket> value) {
    if (value != null) {
      for (FacetBucket bucket : value) {
        add(bucket);
      }
    }
  }

  /**
   * Clears all of the facet buckets.  Does not affect the stored elements in the facet.
   */
  public void clear() {
    // Only the buckets are removed; name, counts, statistics and attributes stay.
    buckets.clear();
  }

  @Override
  public FacetResponse clone() {
    try {
      FacetResponse clone = (FacetResponse) super.clone();
      // Each bucket is cloned so that changes to a bucket in the clone do not reach this response.
      clone.buckets = new ArrayList<FacetBucket>(this.buckets.size());
      for (FacetBucket bucket : this.buckets) {
        clone.buckets.add(bucket.clone());
      }
      clone.statistics = (this.statistics != null) ? this.statistics.clone() : null;
      if (this.attributes != null) {
        // The clone gets its own attribute map, but the values are shared.
        clone.attributes = new BaseTypesMap<String, Object>();
        for (Map.Entry<String, Object> entry : this.attributes.entrySet()) {
          clone.attributes.put(entry.getKey(), entry.getValue());
        }
      }
      return clone;
    } catch (CloneNotSupportedException e) {
      // This can't happen
      throw new RuntimeException(e);
    }
  }

  @Override
  public int hashCode() {
    return ObjectUtils.hashCode(ObjectUtils.hashCode(name), buckets);
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof FacetResponse) {
      FacetResponse o = (FacetResponse) other;
      // facetTime is not compared, so two responses that differ only in timing are equal.
      return 
        (totalCount == o.totalCount) &&
        ObjectUtils.equals(this.name, o.name) &&
        ObjectUtils.equals(this.field, o.field) &&
        ObjectUtils.equals(this.displayName, o.displayName) &&
        ObjectUtils.equals(this.statistics, o.statistics) &&
        ObjectUtils.equals(this.attributes, o.attributes) &&
        this.buckets.equals(o.buckets);
    }
    return false;
  }

  /**
   * Jackson helper method.
   * @param response The facet response from which to extract the display name.
   * @return The facet response display name.
   */
  public static String getDisplayName(FacetResponse response) {
    return response.displayName;
  }
}
