/*
 * Tests the bucket ordering that FacetRequest.getBucketComparator gives for different sort
 * options. It covers term buckets sorted by count and by value, each with the other key as
 * tie-breaker, and range buckets sorted by value.
 */
package com.bradato.sdk.search.facet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FacetBucketTest {

    /**
     * Parses the facet request text, sorts a copy of the buckets with its comparator and returns
     * the printed list.
     */
    private static String sorted(String request, FacetBucket... buckets) {
        List<FacetBucket> list = new ArrayList<>(List.of(buckets));
        list.sort(FacetRequest.valueOf(request).getBucketComparator());
        return list.toString();
    }

    @Test
    void countComparatorsBreakTiesByValue() {
        FacetBucket[] buckets = {new TermFacetBucket("red", 5), new TermFacetBucket("Blue", 5), new TermFacetBucket("green", 9)};
        // With primarysort=asc, counts go up (5, 5, 9), and the two 5s are ordered by value: Blue,
        // then red.
        assertEquals("[\"Blue\"=5, \"red\"=5, \"green\"=9]", sorted("c(primarysort=asc)", buckets));
        // By default counts go down (green with 9 first), and secondarysort=desc orders the tied
        // 5s by value descending: red before Blue.
        assertEquals("[\"green\"=9, \"red\"=5, \"Blue\"=5]", sorted("c(secondarysort=desc)", buckets));
    }

    @Test
    void valueComparatorsBreakTiesByCount() {
        FacetBucket[] buckets = {new TermFacetBucket("red", 3), new TermFacetBucket("Red", 7), new TermFacetBucket("RED", 5),
            new TermFacetBucket("blue", 1)};
        // Sorting by value ignores case, so red, Red and RED tie after blue; the tie is broken by
        // count descending by default: 7, 5, 3.
        assertEquals("[\"blue\"=1, \"Red\"=7, \"RED\"=5, \"red\"=3]", sorted("c(sortby=value)", buckets));
        assertEquals("[\"blue\"=1, \"red\"=3, \"RED\"=5, \"Red\"=7]", sorted("c(sortby=value,secondarysort=asc)", buckets));
        // primarysort=desc reverses only the value order; the tied red variants still fall by
        // count.
        assertEquals("[\"Red\"=7, \"RED\"=5, \"red\"=3, \"blue\"=1]", sorted("c(sortby=value,primarysort=desc)", buckets));
    }

    @Test
    void rangeBucketsCompareByMaximumThenMinimum() {
        FacetBucket[] buckets = {new RangeFacetBucket(5, 10, 1), new RangeFacetBucket(0, 10, 1), new RangeFacetBucket(0, 5, 1)};
        // Range buckets compare the maximum first, so [0 TO 5] leads. Between the two with a
        // maximum of 10, the smaller minimum (0) comes before 5.
        assertEquals("[[integer(0) TO integer(5)]=1, [integer(0) TO integer(10)]=1, [integer(5) TO integer(10)]=1]",
            sorted("c(sortby=value)", buckets));
    }
}
