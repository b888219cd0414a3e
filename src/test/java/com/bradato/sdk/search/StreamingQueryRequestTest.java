/*
 * Tests how StreamingQueryRequest decides whether to stream facets, depending on the request it
 * wraps and on the flag passed to its constructor.
 */
package com.bradato.sdk.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradato.sdk.search.StreamingQueryRequest.DocumentStreamingMode;

import org.junit.jupiter.api.Test;

class StreamingQueryRequestTest {

    @Test
    void facetStreamingFollowsFacetsAndFacetFinder() {
        QueryRequest plain = new QueryRequest();
        StreamingQueryRequest streaming = new StreamingQueryRequest(plain);
        // A plain request gives no document streaming and no facet streaming.
        assertEquals(DocumentStreamingMode.NONE, streaming.getDocumentStreamingMode());
        assertFalse(streaming.isStreamFacets());

        QueryRequest finderWithoutCount = new QueryRequest();
        // Turning the facet finder on is not enough: streaming starts only once setQueryRequest is
        // called with a count of 3.
        finderWithoutCount.setFacetFinderMode(QueryRequest.FacetFinderMode.ON);
        streaming.setQueryRequest(finderWithoutCount);
        assertFalse(streaming.isStreamFacets());
        finderWithoutCount.setFacetFinderCount(3);
        streaming.setQueryRequest(finderWithoutCount);
        assertTrue(streaming.isStreamFacets());
        // Switching back to the plain request leaves facet streaming on.
        streaming.setQueryRequest(plain);
        assertTrue(streaming.isStreamFacets());

        // Passing false to the two-argument constructor keeps facet streaming off, even for a
        // request whose facet finder has a count.
        assertFalse(new StreamingQueryRequest(finderWithoutCount, false).isStreamFacets());
    }
}
