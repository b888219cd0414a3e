package com.bradato.sdk.search.facet;

/**
 * Enum for options on how to perform a shallow query for facet sampling. A shallow query is
 * a query returning a limited set of results arbitrarily chosen from the document space
 * which match the query. Partial results are used to optimize the process of determining the
 * facets for the full search results.
 */
public enum ShallowMode {

    /**
     * Select for shallow queries an arbitrary sample of the full results as the facet sample.
     */
    SAMPLE,

    /**
     * Select for shallow queries a sample of the full document space (regardless of
     * the query).
     */
    POPULATION
}
