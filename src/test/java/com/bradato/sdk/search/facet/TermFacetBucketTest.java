package com.bradato.sdk.search.facet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class TermFacetBucketTest {

    private static String display(Number value) {
        return new TermFacetBucket(value, 1).getDisplayValue();
    }

    @Test
    void bucketsDisplayTheirValues() {
        assertEquals("2.5", display(2.5));
        assertEquals("3.0", display(3.0f));
        assertEquals("0.333333", display(1.0 / 3));
        assertEquals("1000", display(new BigDecimal("1E+3")));
        assertEquals("1971-01-01", new TermFacetBucket(new Date(365 * 86400000L), 1).getDisplayValue());
        assertEquals("1971-01-01 00:00:05", new TermFacetBucket(new Date(365 * 86400000L + 5000), 1).getDisplayValue());
        assertEquals("10 to *", new RangeFacetBucket(10, null, 1).getDisplayValue());
        assertEquals("cheap", new RangeFacetBucket("cheap", 0, 10, 1).getDisplayValue());
    }

    @Test
    void decimalsDisplayAlikeInEveryLocale() {
        Locale saved = Locale.getDefault();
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
        assertEquals("colour:FACET(red)", red.getQueryFilter(response).toString());
        response.setAttribute(FacetResponse.TOKENIZED_ATTRIBUTE, true);
        assertEquals("colour:red", red.getQueryFilter(response).toString());
    }
}
