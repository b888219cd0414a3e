/*
 * Checks that Freshness copies own their range lists, whether made by clone or by the constructor
 * taking a new center date. Also checks that the center resolution shows in the text and counts in
 * equals.
 */
package com.bradato.sdk.search.fields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.bradato.sdk.util.TimeResolution;

import java.util.Date;

import org.junit.jupiter.api.Test;

class FreshnessTest {

    @Test
    void cloneOwnsItsRangesAndEqualsComparesTheCenterResolution() {
        Freshness freshness = new Freshness("date", 0.1);
        freshness.addRange(10, TimeResolution.DAYS, 1, 2, 3);
        Freshness copy = freshness.clone();
        assertEquals(freshness, copy);
        // Adding a range to the copy must leave the original's text with only its first range.
        copy.addRange(20, TimeResolution.DAYS, 4, 5, 6);
        assertEquals("FRESHNESS(date, decay=0.1, range(10,unit=days,a=1.0,b=2.0,c=3.0))", freshness.toString());

        Freshness daily = new Freshness("date");
        daily.setCenterResolution(TimeResolution.DAYS);
        assertEquals("FRESHNESS(date, centerResolution=DAYS)", daily.toString());
        // These two differ only in the center resolution.
        assertNotEquals(new Freshness("date"), daily);
    }

    @Test
    void copyWithANewCenterOwnsItsRanges() {
        Freshness base = new Freshness("d");
        new Freshness(base, new Date(5000)).addRange(new FreshnessRange(10));
        assertEquals("FRESHNESS(d)", base.toString());
    }
}
