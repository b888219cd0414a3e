package com.bradato.util.parser;

import com.bradato.sdk.search.Sort;
import com.bradato.sdk.search.facet.DateFacetRequest;
import com.bradato.sdk.search.facet.FacetRange;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FilterBasedFacetRequest;
import com.bradato.sdk.search.facet.RangeFacetRequest;
import com.bradato.sdk.search.facet.SchemaFacetRequest;
import com.bradato.sdk.search.facet.ScopeFacetRequest;
import com.bradato.sdk.search.facet.ShallowMode;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.sdk.search.query.Query;
import com.bradato.util.DateUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Factory to create new facets via a parser. 
 */
public class FacetRequestFactory {
  /**
   * Also the default facet field when no field expression is set, and the alias given to an
   * explicit field expression.
   */
  private String name;

  /**
   * Enum for controlling schema facet filters
   */
  public static enum SchemaFacetFilter {
    STORE, FACET, INDEX, SORT   
  }
  
  // Each facet request is constructed using one of the following methods:
  // 1) schema fields generally do not require any settings
  // 2) filter based facets use the filterBuckets list
  // 3) range based facets use the rangeBuckets list
  // 4) date facets specify an interval 
  // 5) scope facets specify a scope
  // 6) term facets have none of the above
  
  private FieldExpression field=null;
  /**
   * Null means no date facet; an empty list (from dateinterval=auto) still selects a date facet
   * and leaves the intervals to the server.
   */
  private List<DateFacetRequest.DateFacetInterval> dateIntervals=null;
  /**
   * Insertion ordered, so filter buckets reach the request in the order they were parsed; a
   * repeated label replaces the earlier query but keeps its first position.
   */
  private LinkedHashMap<String,Query> filters=null;
  private ArrayList<FacetRange> ranges=null;
  private ShallowMode shallowMode=null;
  private long maxMemoryUsage=FacetRequest.DEFAULT_MAX_MEMORY_USAGE;
  private String scope;
  private ScopeFacetRequest.CaseMode caseMode=null;
  private boolean realTimeFields=false;
  /**
   * Null means every kind of field is included; the first explicit flag turns this into the full
   * set before removing or adding one kind.
   */
  private Set<SchemaFacetFilter> schemaFilter=null;
  private List<String> terms=null;
  private boolean countBuckets=true;
  private boolean countValues=false;
  
  private Integer maxBuckets=null;
  private Integer minBucketCount=null;
  private Integer distMinBucketCount=null;
  private Integer distMaxBuckets=null;
  private FacetRequest.SortBy sortBy=null;
  private Sort.SortOrder sortOrder=null;
  private Sort.SortOrder secondarySort=null;
  private boolean statistics=false;
  private boolean facetFinder=true;
  private boolean tokens=false;
  
  /**
   * Shared by every factory to parse filter bucket queries.
   */
  private static final QueryParsers queryParser=new QueryParsers();
  
  /**
   * Get the facet name
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * Set the name of the facet
   * @param value - the name to set
   */
  public void setName(String value) {
    this.name = value;
  }

  /**
   * Get the facet field expression.
   * @return the field
   */
  public FieldExpression getField() {
    return field;
  }

  /**
   * @param value the field to set
   */
  public void setField(FieldExpression value) {
    this.field = value;
  }

  /**
   * @return the scope
   */
  public String getScope() {
    return scope;
  }

  /**
   * @param value the scope to set
   */
  public void setScope(String value) {
    this.scope = value;
  }

  /**
   * @return the tokens
   */
  public boolean isTokens() {
    return tokens;
  }

  /**
   * @param value the tokens to set
   */
  public void setTokens(boolean value) {
    this.tokens = value;
  }

  /**
   * @return the sort
   */
  public FacetRequest.SortBy getSortBy() {
    return sortBy;
  }

  /**
   * @param value the sort to set
   */
  public void setSortBy(FacetRequest.SortBy value) {
    this.sortBy = value;
  }

  /**
   * @return the dateIntervals
   */
  public List<DateFacetRequest.DateFacetInterval> getDateIntervals() {
    return dateIntervals;
  }

  /**
   * @param value the dateIntervals to set
   */
  public void setDateIntervals(List<DateFacetRequest.DateFacetInterval> value) {
    this.dateIntervals = value;
  }

  /**
   * @return the sortOrder
   */
  public Sort.SortOrder getSortOrder() {
    return sortOrder;
  }

  /**
   * @param value the sortOrder to set
   */
  public void setSortOrder(Sort.SortOrder value) {
    this.sortOrder = value;
  }

  /**
   * @return the sort
   */
  public Sort.SortOrder getSecondarySortOrder() {
    return secondarySort;
  }

  /**
   * @param value the sort to set
   */
  public void setSecondarySortOrder(Sort.SortOrder value) {
    this.secondarySort = value;
  }

  /**
   * @return the maxBuckets
   */
  public Integer getMaxBuckets() {
    return maxBuckets;
  }

  /**
   * @param value the maxBuckets to set
   */
  public void setMaxBuckets(Integer value) {
    this.maxBuckets = value;
  }

  /**
   * @return the maxBuckets
   */
  public Integer getDistributedMaxBuckets() {
    return distMaxBuckets;
  }

  /**
   * @param value the maxBuckets to set
   */
  public void setDistributedMaxBuckets(Integer value) {
    this.distMaxBuckets = value;
  }

  /**
   * @return the cutoff
   */
  public Integer getMinBucketCount() {
    return minBucketCount;
  }

  /**
   * @param value the cutoff to set
   */
  public void setMinBucketCount(Integer value) {
    this.minBucketCount = value;
  }

  /**
   * @return the cutoff
   */
  public Integer getDistributedMinBucketCount() {
    return distMinBucketCount;
  }

  /**
   * @param value the cutoff to set
   */
  public void setDistributedMinBucketCount(Integer value) {
    this.distMinBucketCount = value;
  }

  /**
   * @return the statistics
   */
  public boolean isStatistics() {
    return statistics;
  }

  /**
   * @param value the statistics to set
   */
  public void setStatistics(boolean value) {
    this.statistics = value;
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
   * @return the shallowMode
   */
  public ShallowMode getShallowMode() {
    return shallowMode;
  }

  /**
   * @param value the shallowMode to set
   */
  public void setShallowMode(ShallowMode value) {
    this.shallowMode = value;
  }

  /**
   * @return the maxMemoryUsage
   */
  public long getMaxMemoryUsage() {
    return maxMemoryUsage;
  }

  /**
   * @param value the maxMemoryUsage to set
   */
  public void setMaxMemoryUsage(long value) {
    this.maxMemoryUsage = value;
  }

  /**
   * @return the schemaFilter
   */
  public Set<SchemaFacetFilter> getSchemaFilter() {
    return schemaFilter;
  }
  
  /**
   * @return the storedFields
   */
  public boolean isStoredFields() {
    // A null filter counts as all kinds enabled, matching the default of the schema facet.
    return schemaFilter==null || schemaFilter.contains(SchemaFacetFilter.STORE);
  }

  /**
   * @return the indexedFields
   */
  public boolean isIndexedFields() {
    return schemaFilter==null || schemaFilter.contains(SchemaFacetFilter.INDEX);
  }

  /**
   * @return the facetFields
   */
  public boolean isFacetFields() {
    return schemaFilter==null || schemaFilter.contains(SchemaFacetFilter.FACET);
  }
  
  /**
   * @return the sortFields
   */
  public boolean isSortFields() {
    return schemaFilter==null || schemaFilter.contains(SchemaFacetFilter.SORT);
  }
  
  /**
   * Starts from all kinds, so storedfields=false alone excludes only stored fields rather than
   * leaving nothing selected.
   */
  public void addSchemaFilter(SchemaFacetFilter filter, boolean value) {
    if (schemaFilter==null) {
      schemaFilter=EnumSet.allOf(SchemaFacetFilter.class);
    }
    if (value) {
      schemaFilter.add(filter);
    } else {
      schemaFilter.remove(filter);      
    }
  }

  /**
   * @return the realTimeFields
   */
  public boolean isRealTimeFields() {
    return realTimeFields;
  }

  /**
   * @param value the realTimeFields to set
   */
  public void setRealTimeFields(boolean value) {
    this.realTimeFields = value;
  }
    
  /**
   * @return the countBuckets
   */
  public boolean isCountBuckets() {
    return countBuckets;
  }

  /**
   * @param value the countBuckets to set
   */
  public void setCountBuckets(boolean value) {
    this.countBuckets = value;
  }

  /**
   * @return the countValues
   */
  public boolean isCountValues() {
    return countValues;
  }

  /**
   * @param value the countValues to set
   */
  public void setCountValues(boolean value) {
    this.countValues = value;
  }

  /**
   * @return the caseMode
   */
  public ScopeFacetRequest.CaseMode getCaseMode() {
    return caseMode;
  }

  /**
   * @param value the caseMode to set
   */
  public void setCaseMode(ScopeFacetRequest.CaseMode value) {
    this.caseMode = value;
  }

  /**
   * @return the terms
   */
  public List<String> getTerms() {
    return terms;
  }

  /**
   * Add a field name for use in the schema facet
   * @param term the schemaField to add
   */
  public void addTerm(String term) {
    if (terms == null) {
      terms = new ArrayList<String>();
    }
    terms.add(term);
  }
  
  /**
   * Get the filter buckets for this filter based facet
   * @return the filters
   */
  public Map<String,Query> getFilterBuckets() {
    return filters;
  }

  /**
   * Add a filter bucket to this filter based facet
   * @param label the bucket label
   * @param filter the query filter for the bucket
   */
  public void addFilterBucket(String label, Query filter) {
    if (filters == null) {
      filters = new LinkedHashMap<String,Query>();
    }
    filters.put(label,filter);
  }
  
  /**
   * Get the range buckets for this range based facet
   * @return the range buckets
   */
  public List<FacetRange> getRangeBuckets() {
    return ranges;
  }

  /**
   * Add a range bucket to this range based facet
   * @param range the range to add
   */
  public void addRangeBucket(FacetRange range) {
    if (ranges == null) {
      ranges = new ArrayList<FacetRange>();
    }
    ranges.add(range);
  }
  
  /**
   * Returns null for a non-stored field expression, so such a facet can never be taken for the
   * schema facet.
   */
  private String resolveFieldName() {
    if (this.field == null) {
      return this.name;
    } else if (this.field instanceof StoredField) {
      return ((StoredField) this.field).getFieldName();
    } else {
      return null;
    }
  }
  
  /**
   * Mutates the caller's field expression: its alias becomes the facet name.
   */
  private FieldExpression resolveFieldExpression() {
    if (this.field == null) {
      return new StoredField(this.name);
    } else {
      this.field.setAlias(this.name);
      return this.field;
    }
  }
  
  /**
   * Reached only when filters is non-null, so iterating it cannot fail on null.
   */
  private FacetRequest createFilterFacet() {
    
    // field/schema can't be specified
    if (this.field != null) {
      throw new IllegalArgumentException("Filter based facets cannot specify field");
    }
    // scope can't be specified
    if (this.scope != null) {
      throw new IllegalArgumentException("Filter based facets cannot specify scope");
    }    
    if (this.ranges != null) {
      throw new IllegalArgumentException("Filter based facets cannot specify ranges");
    }   
    if (this.dateIntervals != null) {
      throw new IllegalArgumentException("Filter based facets cannot include date intervals.");
    }
    FilterBasedFacetRequest request = new FilterBasedFacetRequest(this.name);
    
    // add the filters
    Iterator<Map.Entry<String,Query>> iter = this.filters.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<String, Query> e = iter.next();
      request.add(e.getKey(), e.getValue());
    }
    
    return request;
  }

  /**
   * A field may be given here, unlike for filter facets; ranges is always non-null when
   * createFacet calls this.
   */
  private FacetRequest createRangeFacet() {
    // scope can't be specified
    if (this.scope != null) {
      throw new IllegalArgumentException("Range facets cannot specify scope");
    }
    if (this.filters != null) {
      throw new IllegalArgumentException("Range facets cannot include filter buckets.");
    }   
    if (this.dateIntervals != null) {
      throw new IllegalArgumentException("Range facets cannot include date intervals.");
    }
    RangeFacetRequest request = new RangeFacetRequest(resolveFieldExpression());
    
    // add the buckets
    if (this.ranges != null) {
      for (FacetRange r : this.ranges) {
        request.add(r);
      }
    } 

    return request;
  }
  
  private FacetRequest createScopeFacet(String fname) {
    if (this.ranges != null ) {
      throw new IllegalArgumentException("Scope facets cannot specify ranges");
    }
    if (this.filters != null) {
      throw new IllegalArgumentException("Scope facets cannot include filter buckets.");
    }
    if (this.dateIntervals != null) {
      throw new IllegalArgumentException("Scope facets cannot include date intervals.");
    }
    // The scope facet request is built from the field expression plus the scope string taken from
    // NAME:SCOPE.
    ScopeFacetRequest request=new ScopeFacetRequest(resolveFieldExpression(),this.scope);
    if (this.field != null) {
      // Only an explicit field needs the name copied; otherwise the field is built from the name
      // already. getFacetRequest skips setName for scope facets.
      request.setName(this.name); // set the name if necessary
    }
    if (this.caseMode != null) {
      request.setCaseMode(this.caseMode);
    }
    return request;
  }
  
  /**
   * Create a new date facet request.
   * This method assumes all the inputs have been validated and does not perform
   * any further validation.
   * 
   * @return the new facet request
   */
  public FacetRequest createDateFacet() {
    // Settings incompatible with a date facet, such as scope or ranges, are silently ignored
    // rather than rejected.
    return new DateFacetRequest(resolveFieldExpression(),this.dateIntervals);
  }

  private FacetRequest createSchemaFacet() {
    if (this.scope != null) {
      throw new IllegalArgumentException("Schema facet cannot specify scope");
    }
    if (this.ranges != null) {
      throw new IllegalArgumentException("Schema facet cannot specify ranges");
    }
    if (this.filters != null) {
      throw new IllegalArgumentException("Schema facet cannot specify filter buckets");
    }
    if (this.dateIntervals != null) {
      throw new IllegalArgumentException("Schema facets cannot include date intervals.");
    }
    SchemaFacetRequest request = new SchemaFacetRequest(this.name);
    request.setRealTimeFields(this.realTimeFields);
    request.setCountBuckets(this.countBuckets);
    request.setCountValues(this.countValues);
    if (this.terms != null) {
      for (String t : this.terms) {
        request.addSchemaField(t);
      }
    }
    
    // Without an explicit filter the request keeps its own defaults for all four kinds.
    if (schemaFilter != null) {
      request.setStoredFields(this.schemaFilter.contains(SchemaFacetFilter.STORE));
      request.setFacetFields(this.schemaFilter.contains(SchemaFacetFilter.FACET));
      request.setIndexedFields(this.schemaFilter.contains(SchemaFacetFilter.INDEX));
      request.setSortFields(this.schemaFilter.contains(SchemaFacetFilter.SORT));
    }
    
    return request;
  }
  
  /**
   * Determine the type of facet to create and create it
   * @return the facet
   */
  private FacetRequest createFacet() {
    // make sure we have a facet name
    if (this.name == null) {
      throw new IllegalArgumentException("Facet name cannot be null.");
    }
    // determine what type of facet this is based on contents and field name
    if (this.filters != null) {
      return createFilterFacet();
    }
    
    String fname = resolveFieldName();
    // The special field name ".fields" selects the schema facet, even if dateintervals, ranges or
    // scope were also given; createSchemaFacet then rejects them.
    if (fname != null && fname.equals(".fields")) {
      return createSchemaFacet();
    } 
    
    if (this.dateIntervals != null) {
      return createDateFacet();
    }
    
    if (this.ranges != null) {
      return createRangeFacet();
    }
    
    if (this.scope != null) {
      return createScopeFacet(fname);
    }
    return new FacetRequest(resolveFieldExpression());
  }

  /**
   * Create a new request based on the given values.
   * 
   * @return the new request
   */
  public FacetRequest getFacetRequest() {
    FacetRequest request;
    
    request = createFacet();
    
    // scope facets set their own name when needed
    if (!(request instanceof ScopeFacetRequest)) {
      request.setName(this.name);
    }
    
    request.setFacetTokens(this.tokens);
    request.setCalculateStatistics(this.statistics);
    request.setFacetFinder(this.facetFinder);
    request.setMaxMemoryUsage(this.maxMemoryUsage);
    // Optional settings are copied only when given so the request keeps its own defaults
    // otherwise.
    if (this.shallowMode != null) {
      request.setShallowMode(this.shallowMode);
    }
    if (this.maxBuckets != null) {
      request.setMaxBuckets(this.maxBuckets);    
    }
    if (this.minBucketCount != null) {
      request.setMinBucketCount(this.minBucketCount);
    }
    if (this.distMaxBuckets != null) {
      request.setDistributedMaxBuckets(this.distMaxBuckets);    
    }
    if (this.distMinBucketCount != null) {
      request.setDistributedMinBucketCount(this.distMinBucketCount);
    }
    
    if (this.sortBy != null) {
      request.setSortOrder(this.sortBy);
    }
    if (this.sortOrder != null) {
      request.setPrimarySortOrder(this.sortOrder);    
    }
    if (this.secondarySort != null) {
      request.setSecondarySortOrder(this.secondarySort);
    }
    return request;    
  }

  private static Date parseDate(StringParser reader) {
    // A bare * marks an open end and yields null.
    if (reader.expectKeyword("*")) {
      return null;
    } else {
      return reader.readIsoDate(DateUtils.UTC);
    }    
  }
  
  /**
   * Parse the start and end of a range; * marks an open end.
   * @param label the range label
   * @param reader the reader positioned at the range start
   * @return the parsed range
   */
  private static FacetRange parseRange(String label, StringParser reader) {
    // An open start is followed by a numeric end, a date end, or another *; expectDecimal
    // returning null means the end is read as a date.
    if (reader.expectKeyword("*")) {
      reader.require(StringParser.TokenType.COMMA);
      if (reader.expectKeyword("*")) { 
        // open on both ends
        return new FacetRange(label);
      }
      
      // no start, numeric or date end
      BigDecimal end = reader.expectDecimal(); 
      if (end != null) {
        return new FacetRange(label, null, end);    
      } else {
        return new FacetRange(label, null, parseDate(reader));
      }        
    } else {
      // we have a real start      
      BigDecimal start = reader.expectDecimal(); 
      if (start != null) {
        reader.require(StringParser.TokenType.COMMA);
        if (reader.expectKeyword("*")) {
          return new FacetRange(label, start, null);                  
        } else {
          // Once the start is numeric, the end must also be numeric or *.
          return new FacetRange(label, start, reader.readDecimal());          
        }
      } else {
        // date range
        Date startDate = reader.readIsoDate(DateUtils.UTC);        
        reader.require(StringParser.TokenType.COMMA);
        return new FacetRange(label, startDate, parseDate(reader));
        
      }
    }
  }
  
  /**
   * Parse a range of the form (LABEL,START,END).
   * @param reader the reader positioned at the opening parenthesis
   * @return the parsed range
   */
  private static FacetRange parseRange(StringParser reader) {
    reader.require(StringParser.TokenType.LPAREN);
    // The bare keyword null gives an unlabeled range.
    String label = reader.expectKeyword("null") ? null : reader.readString();
    reader.require(StringParser.TokenType.COMMA);
    FacetRange range = parseRange(label, reader);
    reader.require(StringParser.TokenType.RPAREN);
    return range;        
  }
  
  /**
   * Parse the value of a named parameter; unknown names are ignored.
   * @param attrib the lower-cased parameter name
   * @param reader the reader positioned at the value
   */
  private void parseParameter(String attrib, StringParser reader) {
    String res;
    
    if ("minbucketcount".equals(attrib) || "mincutoff".equals(attrib)) {
      // Both names of each parameter map to the same setting; the bucket counts are read as
      // unsigned, while the maximums accept any integer.
      setMinBucketCount(reader.readUnsigned());
    } else if ("maxbuckets".equals(attrib) || "maxnumbuckets".equals(attrib)) {
      setMaxBuckets(reader.readInteger());
    } else if ("distributedminbucketcount".equals(attrib) || "distributedmincutoff".equals(attrib)) {
      setDistributedMinBucketCount(reader.readUnsigned());
    } else if ("distributedmaxbuckets".equals(attrib) || "distributedmaxnumbuckets".equals(attrib)) {
      setDistributedMaxBuckets(reader.readInteger());
    } else if ("sortby".equals(attrib) || "sortorder".equals(attrib)) {
      setSortBy(FacetRequest.SortBy.fromExternal(reader.readString()));
    } else if ("primarysort".equals(attrib)) {
      setSortOrder(Sort.SortOrder.fromExternal(reader.readString()));
    } else if ("secondarysort".equals(attrib)) {
      setSecondarySortOrder(Sort.SortOrder.fromExternal(reader.readString()));
    } else if (attrib.equals("statistics")) {
      setStatistics(reader.readBoolean());
    } else if (attrib.equals("range")) {
      addRangeBucket(parseRange(reader));                  
    } else if (attrib.equals("function") || attrib.equals("field")) {
      setField(FieldExpressionParsers.parseArgument(reader));
    } else if (attrib.equals("shallowmode")) {
      // Enum names are matched after upper-casing, so values are case insensitive; an unknown name
      // raises IllegalArgumentException from valueOf.
      setShallowMode(ShallowMode.valueOf(reader.readString().toUpperCase()));                  
    } else if (attrib.equals("maxmemory")) {
      setMaxMemoryUsage(reader.readLong());
    } else if (attrib.equals("case")) {
      setCaseMode(com.bradato.sdk.search.facet.ScopeFacetRequest.CaseMode.valueOf(reader.readString().toUpperCase()));                  
    } else if (attrib.equals("storedfields")) {
      this.addSchemaFilter(SchemaFacetFilter.STORE,reader.readBoolean());
    } else if (attrib.equals("facetfields")) {
      this.addSchemaFilter(SchemaFacetFilter.FACET,reader.readBoolean());
    } else if (attrib.equals("indexedfields")) {
      this.addSchemaFilter(SchemaFacetFilter.INDEX,reader.readBoolean());
    } else if (attrib.equals("sortfields")) {
      this.addSchemaFilter(SchemaFacetFilter.SORT,reader.readBoolean());
    } else if (attrib.equals("term") || attrib.equals("schemafield")) {
      addTerm(reader.readString());
    } else if (attrib.equals("realtimefields")) {
      setRealTimeFields(reader.readBoolean());
    } else if (attrib.equals("countbuckets")) {
      setCountBuckets(reader.readBoolean());      
    } else if (attrib.equals("countvalues")) {
      setCountValues(reader.readBoolean());      
    } else if (attrib.equals("facetfinder")) {
      setFacetFinder(reader.readBoolean());
    } else if (attrib.equals("tokens")) {
      setTokens(reader.readBoolean());    
    } else if (attrib.equals("dateintervals") || attrib.equals("dateinterval")) {      
      // The parenthesized form accepts a comma list of RESOLUTION[(STEP)], each appended in order.
      if (reader.expect(StringParser.TokenType.LPAREN)) {
        do {         
          res = reader.readString();
          addDateInterval(res, reader);
        } while (reader.expect(StringParser.TokenType.COMMA));
        reader.require(StringParser.TokenType.RPAREN);
      } else {
        res = reader.readString();
        // AUTO sets an empty list, which still makes this a date facet; a later interval would be
        // added to that list.
        if (res.equalsIgnoreCase("auto")) {
          setDateIntervals(new ArrayList<DateFacetRequest.DateFacetInterval>());  
        } else {
          addDateInterval(res, reader);          
        }
      }
    } else if (attrib.equals("filter")) {
      String label = reader.readString();
      reader.require(StringParser.TokenType.LPAREN);
      try {
        // A quoted query is parsed on its own, so error offsets are relative to that string;
        // otherwise the query is parsed inline from the reader.
        if (reader.expectQuotedString()) {
          addFilterBucket(label, queryParser.parseQueryEx(reader.getString()));
        } else {
          addFilterBucket(label, queryParser.parseQuery(null,reader));
        }
      } catch (ParseException e) {
        // Offsets are shifted by one to report 1-based columns.
        throw new IllegalArgumentException(String.format("Failed to parse filter at column %d: %s",e.getErrorOffset()+1,e.getMessage()));
      }
      reader.require(StringParser.TokenType.RPAREN);
    } else {
      reader.readString();
    }    
  }
  
  private void addDateInterval(String res,StringParser reader) {
    // Step defaults to 1 when no (STEP) follows the resolution, e.g. month(3) gives step 3.
    int step=1;            
    if (reader.expect(StringParser.TokenType.LPAREN)) {
      step=reader.readUnsigned();
      reader.require(StringParser.TokenType.RPAREN);
    }
    if (dateIntervals==null) {
      dateIntervals=new ArrayList<DateFacetRequest.DateFacetInterval>();
    }
    dateIntervals.add(new DateFacetRequest.DateFacetInterval(DateFacetRequest.DateFacetResolution.valueOf(res.toUpperCase()),step));      
  }

  /**
   * Parse the facet expression in the given string.
   * The format is described in {@link #valueOf(StringParser)}.
   *  
   * @param arg the facet expression to parse
   * @return a facet request factory corresponding to the given expression
   */
  public static FacetRequestFactory valueOf(String arg) {
    return valueOf(StringParser.valueOf(arg));
  }

  /**
   * Parse the facet expression found in the given reader.
   * 
   * <h3>Facet Format</h3>
   * <pre><code>NAME[:SCOPE]([PARAM1=ARG1][,PARAM2=ARG2]...)</code></pre>
   * 
   * NAME is the facet name and, unless FIELD or FUNCTION is given, also the facet field.
   * Parameter names are case insensitive; unknown parameters are ignored.
   * 
   * <h3>Facet Parameters</h3>
   * <table>
   * <tr><th>Parameter</th><th>Arguments</th><th>Description</th></tr>
   * <tr><td>FIELD<br/>FUNCTION</td><td>FIELD_EXPRESSION</td><td>The facet field, if different from the facet name.</td></tr>
   * <tr><td>MINBUCKETCOUNT<br/>MINCUTOFF</td><td>unsigned</td><td>Minimum document count of a bucket.</td></tr>
   * <tr><td>MAXBUCKETS<br/>MAXNUMBUCKETS</td><td>integer</td><td>Maximum number of buckets to return.</td></tr>
   * <tr><td>DISTRIBUTEDMINBUCKETCOUNT<br/>DISTRIBUTEDMINCUTOFF</td><td>unsigned</td><td>Distributed minimum document count of a bucket.</td></tr>
   * <tr><td>DISTRIBUTEDMAXBUCKETS<br/>DISTRIBUTEDMAXNUMBUCKETS</td><td>integer</td><td>Distributed maximum number of buckets.</td></tr>
   * <tr><td>SORTBY<br/>SORTORDER</td><td>SortBy</td><td>How the buckets are sorted.</td></tr>
   * <tr><td>PRIMARYSORT</td><td>SortOrder</td><td>Primary sort order.</td></tr>
   * <tr><td>SECONDARYSORT</td><td>SortOrder</td><td>Secondary sort order.</td></tr>
   * <tr><td>CASE</td><td>CaseMode</td><td>Case handling for scope facets.</td></tr>
   * <tr><td>STATISTICS</td><td>boolean</td><td>Calculate statistics for the facet.  Default false.</td></tr>
   * <tr><td>FACETFINDER</td><td>boolean</td><td>Facet finder setting.  Default true.</td></tr>
   * <tr><td>SHALLOWMODE</td><td>ShallowMode</td><td>How shallow results are handled.</td></tr>
   * <tr><td>MAXMEMORY</td><td>long</td><td>The maximum memory to use in bytes.  Default 512K.</td></tr>
   * <tr><td>STOREDFIELDS<br/>FACETFIELDS<br/>INDEXEDFIELDS<br/>SORTFIELDS</td><td>boolean</td><td>Which kinds of
   *      fields a schema facet includes.  All are included unless disabled.</td></tr>
   * <tr><td>SCHEMAFIELD<br/>TERM</td><td>string</td><td>A field to include in the schema facet.</td></tr>
   * <tr><td>REALTIMEFIELDS</td><td>boolean</td><td>Include real time fields in the schema facet.  Default false.</td></tr>
   * <tr><td>COUNTBUCKETS</td><td>boolean</td><td>Count buckets in the schema facet.  Default true.</td></tr>
   * <tr><td>COUNTVALUES</td><td>boolean</td><td>Count values in the schema facet.  Default false.</td></tr>
   * <tr><td>TOKENS</td><td>boolean</td><td>Facet on tokens.  Default false.</td></tr>
   * <tr><td>DATEINTERVAL<br/>DATEINTERVALS</td><td>RESOLUTION[(STEP)]<br/>(RESOLUTION[(STEP)][,...])<br/>AUTO</td><td>The
   *      interval(s) of a date facet; AUTO leaves the choice to the server.</td></tr>
   * <tr><td>RANGE</td><td>RANGESPEC</td><td>Add a range bucket.</td></tr>
   * <tr><td>FILTER</td><td>LABEL(QUERY)</td><td>Add a filter bucket.</td></tr>
   * </table>   
   *           
   * <h3>RANGESPEC Format</h3>
   * <pre><code>(LABEL,START,END)</code></pre>
   * 
   * LABEL may be null.  START and END are numbers or ISO dates; * leaves that end open.
   * 
   * @param reader the reader to parse from
   * @return the parsed Facet
   */
  public static FacetRequestFactory valueOf(StringParser reader) {
    FacetRequestFactory facet = new FacetRequestFactory();
    
    // shortcut for name
    facet.setName(reader.readString());
    
    // shortcut for field:scope
    if (reader.expect(StringParser.TokenType.COLON)) {
      facet.setScope(reader.readString());
    }

    // parse the rest of the arguments
    if (reader.expect(StringParser.TokenType.LPAREN)) {
      // Both "NAME" and "NAME()" are accepted with no parameters.
      if (!reader.expect(StringParser.TokenType.RPAREN)) {
        do {
          // Lower-casing here makes parameter names case insensitive for parseParameter.
          String attrib = reader.readString().toLowerCase();
          reader.require(StringParser.TokenType.EQ);
          facet.parseParameter(attrib, reader);
        } while (reader.expect(StringParser.TokenType.COMMA));
        
        reader.require(StringParser.TokenType.RPAREN);
      }
    }
    return facet;
  }
}
