/*
 * Tests FacetFilter.valueOf on range text with optional counts and typed bounds, and on the
 * bracketed list form. It also checks which inputs are rejected and that printed filters read back
 * equal, with matching hash codes.
 */
package com.bradato.sdk.search.facet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class FacetFilterTest {

    @Test
    void filtersReadRangesCountsAndTheBracketedForm() {
        // The trailing "=4" is a count and is not part of the label. The label prints TO in
        // lowercase, and the open upper bound becomes a ">=10" filter.
        FacetFilter open = FacetFilter.valueOf("price:[10 TO *]=4");
        assertEquals("10 to *", open.getLabel());
        assertEquals("price:FACET(>=10)", open.getFilter().toString());
        // Typed bounds long(1) and decimal(2.5) parse to plain numbers, and the printed filter
        // ends in "}" even though the text ended in "]".
        assertEquals("p:FACET([1 TO 2.5})", FacetFilter.valueOf("p:[long(1) TO decimal(2.5)]").getFilter().toString());
        // The bracketed form has a null name, the label "l" and the filter color:red, and it
        // prints back exactly as written.
        FacetFilter bracketed = FacetFilter.valueOf("[null, \"l\", color:red]");
        assertNull(bracketed.getName());
        assertEquals("[null, \"l\", color:red]", bracketed.toString());
        assertEquals(bracketed, FacetFilter.valueOf(bracketed.toString()));
        // A non-numeric bound and an unknown type name both throw.
        assertThrows(IllegalArgumentException.class, () -> FacetFilter.valueOf("p:[x TO 2]"));
        assertThrows(IllegalArgumentException.class, () -> FacetFilter.valueOf("p:[foo(1) TO 2]"));
    }

    @Test
    void rangeFiltersReadBackEqualFromTheirText() {
        FacetFilter open = FacetFilter.valueOf("price:[10 TO *]");
        FacetFilter back = FacetFilter.valueOf(open.toString());
        assertEquals(open, back, open.toString());
        assertEquals(open.hashCode(), back.hashCode());
        // The decimal bound 1.50 must also read back equal to the original filter.
        FacetFilter closed = FacetFilter.valueOf("price:[1.50 TO 3]");
        assertEquals(closed, FacetFilter.valueOf(closed.toString()), closed.toString());
    }
}
