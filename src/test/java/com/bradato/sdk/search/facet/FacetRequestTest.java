/*
 * Tests that clone on each FacetRequest subtype copies its collections and their elements, so
 * editing a clone leaves the original alone. It also tests that SchemaFacetRequest keeps its own
 * list of schema types, whether set from an array, a list or null.
 */
package com.bradato.sdk.search.facet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.query.PhraseQuery;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FacetRequestTest {

    @Test
    void clonesKeepTheirOwnBuckets() {
        // The text "(a,1,2)" declares one range labelled a, so the original must still hold one
        // range after the clone gains a second.
        RangeFacetRequest range = (RangeFacetRequest) FacetRequest.valueOf("p(range=(a,1,2))");
        ((RangeFacetRequest) range.clone()).add(3, 4);
        assertEquals(1, range.getRanges().size());
        DateFacetRequest date = (DateFacetRequest) FacetRequest.valueOf("d(dateinterval=day)");
        ((DateFacetRequest) date.clone()).addInterval(DateFacetRequest.DateFacetResolution.YEAR);
        assertEquals(1, date.getIntervals().size());
        FilterBasedFacetRequest filter = (FilterBasedFacetRequest) FacetRequest.valueOf("q(filter=a(x:1))");
        ((FilterBasedFacetRequest) filter.clone()).add("b", new PhraseQuery("x", "2"));
        assertEquals(1, filter.getFilters().size());
        SchemaFacetRequest schema = (SchemaFacetRequest) FacetRequest.valueOf(".fields(term=title)");
        SchemaFacetRequest schemaClone = (SchemaFacetRequest) schema.clone();
        schemaClone.addSchemaField("body");
        // getSchemaTypes returns a list that can be changed in place; changes made through the
        // clone still do not reach the original.
        schemaClone.getSchemaTypes().add(SchemaField.Type.DATE);
        assertEquals(Set.of("title"), schema.getSchemaFields());
        assertEquals(List.of(), schema.getSchemaTypes());
    }

    @Test
    void clonesAndSchemaTypesKeepTheirOwnElements() {
        RangeFacetRequest range = (RangeFacetRequest) FacetRequest.valueOf("p(range=(a,1,2))");
        // The range objects themselves are copied: relabelling the clone's range keeps "a" on the
        // original.
        range.clone().getRanges().get(0).setLabel("changed");
        assertEquals("a", range.getRanges().get(0).getLabel());
        FilterBasedFacetRequest filter = (FilterBasedFacetRequest) FacetRequest.valueOf("q(filter=a(x:1))");
        String text = filter.toString();
        // Setting a parameter on the clone's filter leaves the original's printed text unchanged.
        filter.clone().getFilter("a").setParameter("boost", 50);
        assertEquals(text, filter.toString());
        SchemaFacetRequest schema = new SchemaFacetRequest();
        SchemaField.Type[] types = {SchemaField.Type.DATE};
        schema.setSchemaTypes(types);
        // The array is copied on set: changing it afterwards does not alter the stored DATE.
        types[0] = SchemaField.Type.DOUBLE;
        schema.getSchemaTypes().add(SchemaField.Type.LONG);
        assertEquals(List.of(SchemaField.Type.DATE, SchemaField.Type.LONG), schema.getSchemaTypes());
        // After setting null, whether as an array or as a list, getSchemaTypes still returns a
        // list that accepts additions.
        schema.setSchemaTypes((SchemaField.Type[]) null);
        assertTrue(schema.getSchemaTypes().add(SchemaField.Type.LONG));
        schema.setSchemaTypes((List<SchemaField.Type>) null);
        assertTrue(schema.getSchemaTypes().add(SchemaField.Type.LONG));
    }
}
