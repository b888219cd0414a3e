package com.bradato.sdk.search.facet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.query.PhraseQuery;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FacetRequestTest {

    @Test
    void clonesKeepTheirOwnBuckets() {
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
        schemaClone.getSchemaTypes().add(SchemaField.Type.DATE);
        assertEquals(Set.of("title"), schema.getSchemaFields());
        assertEquals(List.of(), schema.getSchemaTypes());
    }
}
