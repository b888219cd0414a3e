/*
 * Tests that a QueryResponse takes its client id, schema name and workflow queue from the
 * QueryRequest it is built from. It also checks how the response carries documents, facets,
 * feedback and placements, and how each of these prints. The test then verifies that clone copies
 * the feedback, placements and request deeply enough that edits to the copy leave the originals
 * unchanged.
 */
package com.bradato.sdk.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bradato.sdk.esb.PlatformMessage;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.search.facet.FacetResponse;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class QueryResponseTest {

    @Test
    void responseCarriesDocumentsFacetsFeedbackAndPlacements() {
        QueryRequest request = new QueryRequest("products");
        request.setClientId(new UUID(0, 7));
        request.setWorkflowQueue("next", "last");
        // Building the response moves the workflow queue over: the response holds it, and the
        // request's queue becomes null.
        QueryResponse response = new QueryResponse(request);
        assertEquals(new WorkflowQueue("next", "last"), response.getWorkflowQueue());
        assertNull(request.getWorkflowQueue());
        assertEquals(new UUID(0, 7), response.getClientId());
        assertEquals("products", response.getSchemaName());

        SearchDocumentList documents = new SearchDocumentList();
        documents.add(new SearchDocument("d1"));
        // getTotalRows reports numberFound (1200), not the single document actually in the list.
        documents.setNumberFound(1200);
        response.setDocuments(documents);
        response.setFacets(new FacetResponse("color"), new FacetResponse("size"));
        response.addFeedback("spell", QueryResponse.SPELLCHECK_SUGGESTED, "cat", Map.of("score", 2));
        response.addFeedback("stats", "timing", "fast");
        QueryPlacement placement = new QueryPlacement("ad");
        placement.setLinkUrl("http://x/?a=1&b=\"2\"");
        placement.setLinkText("Cats & <Dogs>");
        response.addPlacement(placement);
        response.setSearchTime(5);
        response.setProperty(PlatformMessage.MESSAGE_SEND_TIME_PROP, 99L);

        assertEquals(1200, response.getTotalRows());
        assertEquals("size", response.getFacet("size").getName());
        assertNull(response.getFacet("shape"));
        List<QueryFeedback> spelling = response.getFeedbackByMessageName(QueryResponse.SPELLCHECK_SUGGESTED);
        assertEquals("spell:spellcheck.suggested: cat{score=2,}", spelling.get(0).toString());
        assertEquals(2, spelling.get(0).getProperty("score"));
        // In the link form, &, quotes and angle brackets are escaped in both the href and the link
        // text.
        assertEquals("<a href=\"http://x/?a=1&amp;b=&quot;2&quot;\">Cats &amp; &lt;Dogs&gt;</a>", placement.toString());
        placement.setImageUrl("i.png");
        // With an image set, the link text becomes the title attribute, where & is escaped but <
        // and > are left as they are.
        assertEquals("<a href=\"http://x/?a=1&amp;b=&quot;2&quot;\"><img src=\"i.png\" title=\"Cats &amp; <Dogs>\"/></a>",
                placement.toString());
        // The response time here is the value of the send-time property, 99, and it is -1 for a
        // response built from a null request with no such property.
        assertEquals(99L, response.getResponseTime());
        assertEquals(-1L, new QueryResponse(null).getResponseTime());
        String client = " clientId:00000000-0000-0000-0000-000000000007";
        // toString lists client id, properties, workflow queue, search time, the request,
        // feedback, placements, facets and documents in that order.
        assertEquals("QueryResponse:" + client + " properties:{msgSendTime=99} workflowQueue:[next, last] searchTime:5"
                + " request:QueryRequest:" + client + " schema:products"
                + " feedback:[spell:spellcheck.suggested: cat{score=2,}, stats:timing: fast] placements:[" + placement
                + "] facets:" + response.getFacets() + " documents:" + documents, response.toString());

        QueryResponse copy = response.clone();
        assertEquals(response, copy);
        copy.getFeedback().get(0).setProperty("score", 3);
        copy.getPlacements().get(0).setMarkup("<b>ad</b>");
        copy.getQueryRequest().setFacetFinderCount(4);
        assertEquals(2, spelling.get(0).getProperty("score"));
        assertNull(placement.getMarkup());
        assertEquals(0, request.getFacetFinderCount());
    }
}
