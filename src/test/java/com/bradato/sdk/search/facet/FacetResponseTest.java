/*
 * Tests FacetResponse: adding and sorting buckets, looking up buckets and the filters built from
 * them, equality and hashing, and clone. It also covers the arithmetic of FacetStatistics (mean,
 * sample variance, merge with add) and its toString, which uses a dot as the decimal separator
 * even under a German default locale.
 */
package com.bradato.sdk.search.facet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bradato.sdk.search.query.PhraseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class FacetResponseTest {

    @Test
    void responseBucketsSortAndGiveFilters() {
        FacetResponse response = new FacetResponse("color");
        response.add(new TermFacetBucket("red", 5));
        response.add(new TermFacetBucket("Blue", 5));
        response.add(new TermFacetBucket("green", 9));
        // The null bucket is skipped; only three buckets print.
        response.add(null);
        // The default comparator for "color" orders count descending, then value ascending: green
        // 9, then Blue before red.
        response.getBuckets().sort(FacetRequest.valueOf("color").getBucketComparator());
        assertEquals("{\"name\":color, \"buckets\":[\"green\"=9, \"Blue\"=5, \"red\"=5]}", response.toString());
        FacetStatistics stats = new FacetStatistics();
        stats.setCount(3);
        stats.setSum(19);
        response.setStatistics(stats);
        // The mean is sum divided by count: 19 / 3.
        assertEquals(19.0 / 3, response.getStatistics().getMean(), 1e-9);
        // getFacetFilter turns the "red" bucket into the filter color:red, and a value with no
        // bucket gives null.
        assertEquals(FacetFilter.valueOf("color:red"), response.getFacetFilter(response.getBucket("red")));
        assertNull(response.getBucket("purple"));
    }

    @Test
    void statisticsMergeAndDescribeTheValues() {
        FacetStatistics total = new FacetStatistics();
        // Statistics with no values report a mean of 0.
        assertEquals(0.0, total.getMean());
        FacetStatistics a = stats(2, 6, 20, 2, 4);
        // The variance is the sample variance: (20 - 6²/2) / (2 - 1) = 2.
        assertEquals(2.0, a.getVariance(), 1e-9);
        // Merging adds the counts, sums and squares and keeps the overall min and max; a null
        // argument changes nothing.
        total.add(a);
        total.add(stats(1, 10, 100, 10, 10));
        total.add(null);
        assertEquals(3, total.getCount());
        assertEquals(2, total.getMin());
        assertEquals(10, total.getMax());
        // The midpoint is (min + max) / 2 = (2 + 10) / 2 = 6.
        assertEquals(6.0, total.getMidPoint());
        // For the merged totals, count 3, sum 16 and squares 120 give (120 - 256/3) / 2 = 52/3,
        // about 17.333, and the stdev is its square root, about 4.163.
        assertEquals(52.0 / 3, total.getVariance(), 1e-9);
        // A single value gives a variance of 0.
        assertEquals(0.0, stats(1, 10, 100, 10, 10).getVariance());
        Locale saved = Locale.getDefault();
        // Under a German default locale the output still uses dots, so the formatting does not
        // depend on the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("{\"count\":3, \"min\":2, \"max\":10, \"sum\":16.000, \"sumOfSquares\":120.000, \"mean\":5.333, "
                + "\"midpoint\":6.000, \"variance\":17.333, \"stdev\":4.163}", total.toString());
        } finally {
            Locale.setDefault(saved);
        }
    }

    /**
     * Builds statistics from the given count, sum, sum of squares, min and max.
     */
    private static FacetStatistics stats(long count, double sum, double squares, int min, int max) {
        FacetStatistics s = new FacetStatistics();
        s.setCount(count);
        s.setSum(sum);
        s.setSumOfSquares(squares);
        s.setMin(min);
        s.setMax(max);
        return s;
    }

    @Test
    void equalResponsesAndBucketsHashAlike() {
        List<FacetResponse> responses = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            FacetResponse r = new FacetResponse("color");
            r.add(new TermFacetBucket("red", 1));
            responses.add(r);
        }
        assertEquals(responses.get(0), responses.get(1));
        assertEquals(responses.get(0).hashCode(), responses.get(1).hashCode());
        QueryFacetBucket first = new QueryFacetBucket("recent", new PhraseQuery("x", "y"), 2, 0);
        QueryFacetBucket second = new QueryFacetBucket("recent", new PhraseQuery("x", "y"), 2, 1);
        // Buckets that differ only in the last constructor argument are still equal and have the
        // same hash code.
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
    }

    @Test
    void clonesLeaveTheResponseAlone() {
        FacetResponse response = new FacetResponse("price");
        response.add(new RangeFacetBucket("cheap", 0, 10, 4));
        response.setStatistics(stats(1, 5, 25, 5, 5));
        FacetResponse clone = response.clone();
        ((RangeFacetBucket) clone.getBuckets().get(0)).setLabel("changed");
        clone.getStatistics().add(stats(1, 20, 400, 20, 20));
        assertEquals("cheap", ((RangeFacetBucket) response.getBuckets().get(0)).getLabel());
        assertEquals(1, response.getStatistics().getCount());
    }
}
