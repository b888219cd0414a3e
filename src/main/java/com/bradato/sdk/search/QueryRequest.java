package com.bradato.sdk.search;

import com.bradato.sdk.esb.AbstractPlatformMessage;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.search.facet.FacetFilter;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.query.Query;
import com.bradato.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A request to search a schema: the query, the filters and boosts applied to it, the facets to
 * compute and the fields to return. {@link QueryResponse} holds the answer.
 */
public class QueryRequest extends AbstractPlatformMessage {

    private static final long serialVersionUID = 7391584260183574122L;

    /**
     * Whether the facet finder picks facets for the results on its own, besides the requested
     * facets.
     */
    public enum FacetFinderMode {
        /**
         * No facets are picked. This is the default.
         */
        OFF,
        /**
         * Up to the facet finder count of facets are picked.
         */
        ON
    }

    private String schemaName;
    private Query query = null;

    /**
     * The lists are never null. Their getters return them live, so callers edit the request
     * through them.
     */
    private ArrayList<Query> filters = new ArrayList<>();
    private ArrayList<Query> boostQueries = new ArrayList<>();
    private ArrayList<FacetFilter> facetFilters = new ArrayList<>();
    private ArrayList<FieldExpression> scoreFunctions = new ArrayList<>();
    private ArrayList<FacetRequest> facets = new ArrayList<>();

    /**
     * Null returns the stored fields.
     */
    private FieldExpression[] fields = null;

    private FacetFinderMode facetFinderMode = FacetFinderMode.OFF;
    private int facetFinderCount = 0;

    /**
     * Creates a request over the default schema.
     */
    public QueryRequest() {
        // This delegates so both constructors set the schema name in one place.
        this(Schema.DEFAULT_SCHEMA_NAME);
    }

    /**
     * Creates a request over the named schema.
     */
    public QueryRequest(String schemaName) {
        this.schemaName = schemaName;
    }

    /**
     * Gets the name of the schema to search.
     */
    public String getSchemaName() {
        return schemaName;
    }

    /**
     * Gets the main query; null matches all documents.
     */
    public Query getQuery() {
        return query;
    }

    public void setQuery(Query value) {
        this.query = value;
    }

    /**
     * Gets the filters, which restrict the results without changing their scores.
     */
    public List<Query> getFilters() {
        return filters;
    }

    /**
     * Gets the boost queries, which change the scores of the results they match.
     */
    public List<Query> getBoostQueries() {
        return boostQueries;
    }

    /**
     * Gets the facet buckets selected to filter the results.
     */
    public List<FacetFilter> getFacetFilters() {
        return facetFilters;
    }

    /**
     * Gets the expressions that score the results.
     */
    public List<FieldExpression> getScoreFunctions() {
        return scoreFunctions;
    }

    /**
     * Gets the facets to compute.
     */
    public List<FacetRequest> getFacets() {
        return facets;
    }

    /**
     * Gets the fields to return, or null for the stored fields. The array is live.
     */
    public FieldExpression[] getFields() {
        return fields;
    }

    /**
     * Sets the fields to return; null returns the stored fields.
     */
    public void setFields(FieldExpression... value) {
        // The array is stored as passed, not copied. A call with no arguments stores an empty
        // array, which is not null and so does not mean the stored fields.
        this.fields = value;
    }

    public FacetFinderMode getFacetFinderMode() {
        return facetFinderMode;
    }

    public void setFacetFinderMode(FacetFinderMode value) {
        this.facetFinderMode = value;
    }

    /**
     * Gets the largest number of facets the facet finder picks.
     */
    public int getFacetFinderCount() {
        return facetFinderCount;
    }

    public void setFacetFinderCount(int value) {
        this.facetFinderCount = value;
    }

    /**
     * Takes the workflow queue out of this request, so that the response can follow it instead.
     *
     * @return the workflow queue, or null if there was none.
     */
    public WorkflowQueue removeWorkflowQueue() {
        WorkflowQueue queue = getWorkflowQueue();
        // The cast fixes which setWorkflowQueue is called with the null argument. After this the
        // request has no queue.
        setWorkflowQueue((WorkflowQueue) null);
        return queue;
    }

    @Override
    public int hashCode() {
        // A subset of what equals compares.
        int hash = super.hashCode();
        hash = ObjectUtils.hashCode(hash, schemaName);
        hash = ObjectUtils.hashCode(hash, query);
        return hash;
    }

    @Override
    public boolean equals(Object other) {
        // The base message state must be equal before the fields of this class are compared.
        if ((other instanceof QueryRequest) && super.equals(other)) {
            QueryRequest o = (QueryRequest) other;
            // Arrays.equals treats two null field arrays as equal and compares elements in order.
            // A null array never equals an empty array.
            return ObjectUtils.equals(this.schemaName, o.schemaName) &&
                    ObjectUtils.equals(this.query, o.query) &&
                    this.filters.equals(o.filters) &&
                    this.boostQueries.equals(o.boostQueries) &&
                    this.facetFilters.equals(o.facetFilters) &&
                    this.scoreFunctions.equals(o.scoreFunctions) &&
                    this.facets.equals(o.facets) &&
                    Arrays.equals(this.fields, o.fields) &&
                    this.facetFinderMode == o.facetFinderMode &&
                    this.facetFinderCount == o.facetFinderCount;
        }
        return false;
    }

    @Override
    protected StringBuilder toString(StringBuilder buffer) {
        buffer = super.toString(buffer);
        toString(buffer, " schema:", schemaName);
        toString(buffer, " query:", query);
        // Empty lists, null fields and the default facet finder settings are left out.
        if (filters.size() != 0)            toString(buffer, " filters:", filters);
        if (boostQueries.size() != 0)       toString(buffer, " boostQueries:", boostQueries);
        if (facetFilters.size() != 0)       toString(buffer, " facetFilters:", facetFilters);
        if (scoreFunctions.size() != 0)     toString(buffer, " scoreFunctions:", scoreFunctions);
        if (facets.size() != 0)             toString(buffer, " facets:", facets);
        if (fields != null)                 toString(buffer, " fields:", Arrays.asList(fields));
        if (facetFinderMode != FacetFinderMode.OFF) toString(buffer, " facetFinderMode:", facetFinderMode);
        toString(buffer, " facetFinderCount:", facetFinderCount, 0L);
        return buffer;
    }

    /**
     * Copies the query, every list element and every field, so that changing the copy leaves this
     * request alone.
     */
    @Override
    public QueryRequest clone() {
        // The shallow copy shares every list and the fields array. Each is replaced below so the
        // copy has its own. Null elements stay null.
        QueryRequest clone = (QueryRequest) super.clone();
        clone.query = this.query != null ? this.query.clone() : null;
        clone.filters = new ArrayList<>(filters.size());
        for (Query q : filters) {
            clone.filters.add(q != null ? q.clone() : null);
        }
        clone.boostQueries = new ArrayList<>(boostQueries.size());
        for (Query q : boostQueries) {
            clone.boostQueries.add(q != null ? q.clone() : null);
        }
        clone.facetFilters = new ArrayList<>(facetFilters.size());
        for (FacetFilter f : facetFilters) {
            clone.facetFilters.add(f != null ? f.clone() : null);
        }
        clone.scoreFunctions = new ArrayList<>(scoreFunctions.size());
        for (FieldExpression f : scoreFunctions) {
            clone.scoreFunctions.add(f != null ? f.clone() : null);
        }
        clone.facets = new ArrayList<>(facets.size());
        for (FacetRequest f : facets) {
            clone.facets.add(f != null ? f.clone() : null);
        }
        // A null fields array stays null in the copy, keeping the stored-fields default.
        if (this.fields != null) {
            clone.fields = new FieldExpression[fields.length];
            for (int i = 0; i < fields.length; i++) {
                clone.fields[i] = fields[i] != null ? fields[i].clone() : null;
            }
        }
        return clone;
    }
}
