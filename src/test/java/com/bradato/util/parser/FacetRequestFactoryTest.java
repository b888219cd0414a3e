/*
 * Tests FacetRequest.valueOf, which reads the text form of a facet request and picks its subclass
 * from the name and parameters, and toString, which prints a canonical form that must parse back
 * equal. readBack checks the exact class and the round trip for each input. Other tests cover
 * ignored unknown parameters, parameters reaching getters, rejected input and requests built in
 * code.
 */
package com.bradato.util.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradato.sdk.search.facet.DateFacetRequest;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FilterBasedFacetRequest;
import com.bradato.sdk.search.facet.RangeFacetRequest;
import com.bradato.sdk.search.facet.SchemaFacetRequest;
import com.bradato.sdk.search.facet.ScopeFacetRequest;
import com.bradato.sdk.search.fields.StoredField;

import java.util.Set;

import org.junit.jupiter.api.Test;

class FacetRequestFactoryTest {

    /**
     * Compares classes exactly, so a subclass fails where FacetRequest itself is expected; the
     * input text labels each failure.
     */
    private static FacetRequest readBack(String text, Class<? extends FacetRequest> type) {
        FacetRequest request = FacetRequest.valueOf(text);
        assertEquals(type, request.getClass(), text);
        assertEquals(request, FacetRequest.valueOf(request.toString()), text);
        return request;
    }

    @Test
    void facetRequestsReadBackFromTheirText() {
        // Parameter names and enum values are read in any case and printed in canonical order and
        // case: sortby before maxbuckets, and VALUE in capitals.
        assertEquals("color(sortby=VALUE,maxbuckets=5)",
            readBack("color(maxbuckets=5,sortby=value)", FacetRequest.class).toString());
        // "function=" is read as the field expression and printed back as "field=".
        assertEquals("x(field=ADD(a, b))", readBack("x(function=ADD(a,b))", FacetRequest.class).toString());
        // A null name prints as an empty quoted name.
        assertEquals("\"\"(field=title)", new FacetRequest(null, new StoredField("title")).toString());
        // A name with ':' gives a ScopeFacetRequest, and "lower" prints as LOWER.
        assertEquals("title:en(case=LOWER)", readBack("title:en(case=lower)", ScopeFacetRequest.class).toString());
        assertEquals("n:en(field=title)", readBack("n:en(field=title)", ScopeFacetRequest.class).toString());
        // Range parameters give a RangeFacetRequest; a bound may be a number, "*" or a date, and a
        // label may be null.
        readBack("price(range=(cheap,0,10),range=(null,10,*),range=(old,*,2020-01-01))", RangeFacetRequest.class);
        assertEquals("d(dateIntervals=(DAY,MONTH(3)))",
            readBack("d(dateintervals=(day,month(3)))", DateFacetRequest.class).toString());
        // "auto" is accepted and gives an empty interval list.
        readBack("d(dateinterval=auto)", DateFacetRequest.class);
        // The ".fields" name gives a SchemaFacetRequest and is printed quoted.
        assertEquals("\".fields\"(storedfields=false,term=title,countvalues=true)",
            readBack(".fields(storedfields=false,term=title,countvalues=true)", SchemaFacetRequest.class).toString());
        // Filter parameters give a FilterBasedFacetRequest, and a quoted filter prints unquoted.
        assertEquals("q(filter=red(color:red),filter=blue(color:blue))",
            readBack("q(filter=red(color:red),filter=blue(\"color:blue\"))", FilterBasedFacetRequest.class).toString());
    }

    @Test
    void unknownParametersAreIgnored() {
        // The unknown parameter foo leaves the request equal to one built without it.
        assertEquals(FacetRequest.valueOf("color(maxbuckets=2)"), FacetRequest.valueOf("color(foo=1,maxbuckets=2)"));
    }

    @Test
    void parametersSetTheRequest() {
        FacetRequest request = FacetRequest.valueOf(
            "c(MaxBuckets=5,statistics=true,tokens=true,shallowmode=sample,primarysort=asc,secondarysort=desc)");
        assertEquals(5, request.getMaxBuckets());
        assertTrue(request.isCalculateStatistics() && request.isFacetTokens());
        assertEquals(FacetRequest.valueOf(request.toString()), request);
        // The first kind switched off starts from all kinds.
        SchemaFacetRequest schema = (SchemaFacetRequest) FacetRequest.valueOf(".fields(storedfields=false,term=title,term=body)");
        assertFalse(schema.isStoredFields());
        assertTrue(schema.isIndexedFields() && schema.isFacetFields() && schema.isSortFields());
        // A repeated term parameter collects every field name.
        assertEquals(Set.of("title", "body"), schema.getSchemaFields());
        assertTrue(((DateFacetRequest) FacetRequest.valueOf("d(dateinterval=auto)")).getIntervals().isEmpty());
    }

    @Test
    void conflictingOrMalformedParametersFail() {
        // Rejected inputs include filters mixed with field or range, range on a scoped name, a
        // suffix or date interval on ".fields", an unknown interval, bounds mixing a number and a
        // date, a negative minimum count and an unknown sort.
        for (String text : new String[] {"q(filter=a(x:1),field=y)", "q(filter=a(x:1),range=(a,1,2))", "r:s(range=(a,1,2))",
                ".fields:x", ".fields(dateinterval=day)", "d(dateinterval=fortnight)", "p(range=(a,1,2020-01-01))",
                "x(minbucketcount=-1)", "c(sortby=bogus)"}) {
            assertThrows(IllegalArgumentException.class, () -> FacetRequest.valueOf(text), text);
        }
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> FacetRequest.valueOf("q(filter=a(\"x:(1\"))"));
        // A filter that fails to parse reports the column where it starts.
        assertTrue(e.getMessage().startsWith("Failed to parse filter at column 3:"), e.getMessage());
    }

    @Test
    void builtRequestsReadBackEqual() {
        ScopeFacetRequest scope = new ScopeFacetRequest("LOWER(title)", "en");
        assertEquals(scope, FacetRequest.valueOf(scope.toString()), scope.toString());
        // facetfinder=false appears in the printed form and parses back as false.
        FacetRequest off = FacetRequest.valueOf("color(facetfinder=false)");
        assertEquals("color(facetfinder=false)", off.toString());
        assertFalse(FacetRequest.valueOf(off.toString()).isFacetFinder());
        RangeFacetRequest range = new RangeFacetRequest("price");
        // Bounds given with a label, as longs and as doubles all print in a form that parses back
        // equal.
        range.add("low", 0, 5);
        range.add(5L, 10L);
        range.add(10.5, 20.0);
        FacetRequest back = FacetRequest.valueOf(range.toString());
        assertEquals(range, back, range.toString());
        // The parsed copy must also hash alike.
        assertEquals(range.hashCode(), back.hashCode());
    }
}
