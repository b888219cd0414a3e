/*
 * Checks how facet buckets show their values as display text and as filter text, how a bucket
 * turns into a query filter for a FacetResponse, and how decimal buckets compare. Display text
 * comes from TermFacetBucket.getDisplayValue through the display helper. Text written by a
 * bucket's toString is read back with FacetFilter.valueOf to show that the two forms match.
 */
package com.bradato.sdk.search.facet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TermFacetBucketTest {

    /**
     * The count is fixed at 1 because only the display text is checked.
     */
    private static String display(Number value) {
        return new TermFacetBucket(value, 1).getDisplayValue();
    }

    @Test
    void bucketsDisplayTheirValues() {
        assertEquals("2.5", display(2.5));
        assertEquals("3.0", display(3.0f));
        // One third is cut to six decimal places.
        assertEquals("0.333333", display(1.0 / 3));
        // A value given in exponent form, 1E+3, is written out in plain digits.
        assertEquals("1000", display(new BigDecimal("1E+3")));
        // 365 * 86400000 ms is exactly one year of whole days after the epoch, so only the date
        // shows. Adding 5000 ms on the next line adds a time of day.
        assertEquals("1971-01-01", new TermFacetBucket(new Date(365 * 86400000L), 1).getDisplayValue());
        assertEquals("1971-01-01 00:00:05", new TermFacetBucket(new Date(365 * 86400000L + 5000), 1).getDisplayValue());
        assertEquals("10 to *", new RangeFacetBucket(10, null, 1).getDisplayValue());
        assertEquals("cheap", new RangeFacetBucket("cheap", 0, 10, 1).getDisplayValue());
    }

    @Test
    void decimalsDisplayAlikeInEveryLocale() {
        Locale saved = Locale.getDefault();
        // The German locale writes decimals with a comma, so these checks show the display does
        // not follow the default locale. The finally block restores the locale for other tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("2.5", display(2.5));
            assertEquals("3.0", display(3.0));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    void tokenizedFacetsFilterByPhrase() {
        FacetResponse response = new FacetResponse("color");
        response.setField("colour");
        TermFacetBucket red = new TermFacetBucket("red", 1);
        // The filter uses the response's field "colour", not the name "color" it was built with.
        // Marking the response tokenized turns the FACET form into a plain phrase.
        assertEquals("colour:FACET(red)", red.getQueryFilter(response).toString());
        response.setAttribute(FacetResponse.TOKENIZED_ATTRIBUTE, true);
        assertEquals("colour:red", red.getQueryFilter(response).toString());
    }

    @Test
    void decimalBucketsThatDifferInScaleAreEqualAndHashAlike() {
        // BigDecimal.equals counts scale, so 1.0 and 1.00 differ there. The bucket must treat them
        // as one value for both equality and hashing.
        TermFacetBucket one = new TermFacetBucket(new BigDecimal("1.0"), 3);
        TermFacetBucket other = new TermFacetBucket(new BigDecimal("1.00"), 3);
        assertEquals(one.hashCode(), other.hashCode());
        assertTrue(new HashSet<>(Set.of(one)).contains(other));
    }

    @Test
    void bucketTextReadsBackAsAFilter() {
        // A quote and a backslash must be escaped in the bucket text so that the label read back
        // matches the value.
        for (String value : new String[] {"a\"b", "a\\b"}) {
            assertEquals(value, FacetFilter.valueOf("color:" + new TermFacetBucket(value, 2)).getLabel());
        }
        RangeFacetBucket tiny = new RangeFacetBucket(new BigDecimal("0.0000001"), 1, 5);
        // 0.0000001 has the BigDecimal.toString form 1E-7, yet both the typed text and the label
        // keep plain digits.
        assertEquals("[decimal(0.0000001) TO integer(1)]=5", tiny.toString());
        assertEquals("0.0000001 to 1", FacetFilter.valueOf("price:" + tiny).getLabel());
    }
}
