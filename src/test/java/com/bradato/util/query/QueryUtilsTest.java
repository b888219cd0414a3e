/*
 * Checks QueryUtils.resolveQuery, which combines a QueryRequest's main query, filters, facet
 * filters, boost queries and score functions into one query. It also checks isMatchAll, which
 * recognizes a match-all query through some wrappers, and createIdQuery, which gives a query on
 * the .id field that parses back equal.
 */
package com.bradato.util.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.facet.FacetFilter;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.sdk.search.query.BoostQuery;
import com.bradato.sdk.search.query.FilterQuery;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.SubQuery;
import com.bradato.util.parser.QueryParsers;

import org.junit.jupiter.api.Test;

class QueryUtilsTest {

    @Test
    void resolvesARequestIntoOneQuery() {
        QueryRequest request = new QueryRequest();
        request.setQuery(new PhraseQuery("title", "cat"));
        request.getFilters().add(new PhraseQuery("f1"));
        // The null filter is skipped, so only f1 and f2 wrap the query.
        request.getFilters().add(null);
        request.getFilters().add(new PhraseQuery("f2"));
        request.getFacetFilters().add(FacetFilter.valueOf("color:red"));
        request.getBoostQueries().add(new PhraseQuery("b1"));
        request.getBoostQueries().add(new PhraseQuery("b2"));
        request.getScoreFunctions().add(new StoredField("rank"));
        // Each filter, then the facet filter, wraps the result so far in insertion order; the
        // boost queries join into one OR with disableCoord=true, and the score functions go into
        // FUNCTION, all under one BOOST.
        assertEquals("BOOST(FILTER(FILTER(FILTER(title:cat,f1),f2),color:FACET(red)),"
                + "OR(b1, b2, disableCoord=true),FUNCTION(\"rank\"))", QueryUtils.resolveQuery(request).toString());

        Query id = QueryUtils.createIdQuery("doc-1");
        // .id starts with a dot, so the field name is rendered quoted.
        assertEquals("\".id\":doc-1", id.toString());
        assertEquals(id, new QueryParsers().parseQuery(id.toString()));
    }

    @Test
    void resolveAddsWrappersOnlyWhenNeededAndFindsMatchAll() {
        QueryRequest request = new QueryRequest();
        request.setQuery(PhraseQuery.matchAll());
        Query resolved = QueryUtils.resolveQuery(request);
        // With nothing to add, the request's own query object is returned.
        assertSame(request.getQuery(), resolved);
        assertTrue(QueryUtils.isMatchAll(resolved));

        request.getScoreFunctions().add(new StoredField("rank"));
        // BOOST over match-all, and a SubQuery of it, still count as match-all; a field-scoped
        // match-all, a filtered one and null do not.
        assertTrue(QueryUtils.resolveQuery(request) instanceof BoostQuery);
        assertTrue(QueryUtils.isMatchAll(QueryUtils.resolveQuery(request)));
        assertTrue(QueryUtils.isMatchAll(new SubQuery(PhraseQuery.matchAll())));
        assertFalse(QueryUtils.isMatchAll(PhraseQuery.matchAll("title")));
        assertFalse(QueryUtils.isMatchAll(new FilterQuery(PhraseQuery.matchAll(), new PhraseQuery("x"))));
        assertFalse(QueryUtils.isMatchAll(null));
    }

    @Test
    void resolveWrapsAMissingQueryAsMatchAll() {
        QueryRequest request = new QueryRequest();
        request.getFilters().add(new PhraseQuery("f"));
        // Without a main query, a match-all query is placed under the filters.
        FilterQuery filtered = (FilterQuery) QueryUtils.resolveQuery(request);
        assertTrue(QueryUtils.isMatchAll(filtered.getQuery()));

        request.getFilters().clear();
        request.getScoreFunctions().add(new StoredField("rank"));
        // The same happens when only score functions are present.
        assertTrue(QueryUtils.isMatchAll(QueryUtils.resolveQuery(request)));
    }
}
