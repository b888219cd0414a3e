/*
 * Serializes a FacetRequest with Jackson into a JSON tree and checks that the set field and
 * distributed bucket values appear while the raw distributed properties do not.
 */
package com.bradato.util.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradato.sdk.search.facet.FacetRequest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class JsonBindingTest {

    @Test
    void facetRequestJsonLeavesOutItsIgnoredProperties() {
        FacetRequest request = new FacetRequest("color");
        request.setDistributedMaxBuckets(50);
        request.setDistributedMinBucketCount(2);
        // valueToTree builds the JsonNode directly from the bean's properties, with no text round
        // trip.
        JsonNode json = new ObjectMapper().valueToTree(request);
        assertEquals("color", json.get("field").asText());
        assertEquals(50, json.get("distributedMaxBuckets").asInt());
        assertEquals(2, json.get("distributedMinBucketCount").asInt());
        // rawMaxBuckets must still be written, so only the two raw distributed properties are left
        // out.
        assertTrue(json.has("rawMaxBuckets"));
        assertFalse(json.has("rawDistributedMaxBuckets"));
        assertFalse(json.has("rawDistributedMinBucketCount"));
    }
}
