/*
 * Tests Sort.valueOf and FieldCollapse.valueOf: how each parses its text form, prints a canonical
 * form, and parses that form back to an equal object. The tests also cover parse defaults and the
 * inputs that are rejected.
 */
package com.bradato.sdk.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SortTest {

    @Test
    void sortsAndCollapsesReadBackFromTheirText() {
        // The order is printed as DESCENDING and nulls placement as NULLS LAST, and this printed
        // text parses back to an equal Sort.
        Sort sort = Sort.valueOf("date:desc nulls last");
        assertEquals("date:DESCENDING NULLS LAST", sort.toString());
        assertEquals(sort, Sort.valueOf(sort.toString()));
        // "2d" reads as TWO_DIMENSIONAL. Repeated sort options collect into a list in order, and a
        // sort with no order ("title") is printed as ASCENDING.
        FieldCollapse collapse = FieldCollapse.valueOf("author(mode=2d,rows=3,facet=false,sort=date:asc,sort=title)");
        assertEquals("author(mode=TWO_DIMENSIONAL,rows=3,facet=false,sort=date:ASCENDING,sort=title:ASCENDING)",
            collapse.toString());
        assertEquals(List.of(new Sort("date", Sort.ASC), new Sort("title", Sort.ASC)), collapse.getSort());
        assertEquals(collapse, FieldCollapse.valueOf(collapse.toString()));
    }

    @Test
    void sortTextRulesAndErrors() {
        // Without a colon the parsed order is ascending, unlike the constructor's default.
        assertEquals(Sort.ASC, Sort.valueOf("date").getOrder());
        assertEquals(Sort.DESC, new Sort("date").getOrder());
        // An expression can be a sort key, and such a sort has no field name.
        Sort expression = Sort.valueOf("ADD(a, b):asc");
        assertEquals("ADD(a, b):ASCENDING", expression.toString());
        assertNull(expression.getFieldName());
        assertTrue(Sort.relevancySort().isRelevancySort());
        // The parser rejects trailing text after the order, an unknown order word and an unknown
        // nulls placement.
        assertThrows(IllegalArgumentException.class, () -> Sort.valueOf("a:asc b"));
        assertThrows(IllegalArgumentException.class, () -> Sort.valueOf("a:up"));
        assertThrows(IllegalArgumentException.class, () -> Sort.valueOf("a:asc NULLS middle"));
    }

    @Test
    void collapseTextRulesAndErrors() {
        // An unknown mode quietly falls back to DEFAULT, and a collapse with only defaults prints
        // as the bare field name.
        FieldCollapse plain = FieldCollapse.valueOf("author(mode=unknown)");
        assertEquals("author", plain.toString());
        assertEquals(FieldCollapse.Mode.DEFAULT, plain.getMode());
        assertNull(plain.getSort());
        // A row count of 0 is rejected.
        assertThrows(IllegalArgumentException.class, () -> FieldCollapse.valueOf("author(rows=0)"));
        // A single-quoted name with a space is accepted and printed in double quotes, and it reads
        // back equal.
        FieldCollapse spaced = FieldCollapse.valueOf("'my field'(rows=4)");
        assertEquals("\"my field\"(rows=4)", spaced.toString());
        assertEquals(spaced, FieldCollapse.valueOf(spaced.toString()));
    }
}
