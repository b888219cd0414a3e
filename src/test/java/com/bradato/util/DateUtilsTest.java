/*
 * Tests the date helpers of BradatoDateFormat and DateUtils: ISO-style text with or without zone
 * and milliseconds, durations, rounding up to a TimeResolution, zone-name lookup and explicit
 * patterns. inNewThread runs a task on a fresh thread and waits for its result. Tests that change
 * the default locale restore it in finally.
 */
package com.bradato.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bradato.sdk.util.TimeResolution;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;

class DateUtilsTest {

    @Test
    void parsesFormatsAndMeasuresDates() {
        Date date = BradatoDateFormat.parse("2010-10-15T19:17:20-05:00");
        // 19:17:20 at -05:00 is 00:17:20 UTC on the 16th, the same instant as the Z text, and
        // format prints it in UTC with no zone suffix.
        assertEquals(1287188240000L, date.getTime());
        assertEquals(date, DateUtils.parseDate("2010-10-16T00:17:20Z"));
        assertEquals("2010-10-16T00:17:20", BradatoDateFormat.format(date));
        // With 500 ms added, the fraction ".500" appears.
        assertEquals("2010-10-16T00:17:20.500", BradatoDateFormat.formatMillisecondsOptional(new Date(date.getTime() + 500)));
        // Text without a zone is read as UTC here, giving the same instant.
        assertEquals(date, DateUtils.toDate("2010-10-16T00:17:20"));
        // 90,061,000 ms is 1 day + 1 hr + 1 min + 1 s; the text stops at "1 day, 1 hr".
        assertEquals("1 day, 1 hr", DateUtils.formatDuration(90061000));
        // 3,600,005 ms prints as 1h 0m 0s; the 5 ms are dropped.
        assertEquals("1h 0m 0s", DateUtils.timeDifference(0, 3600005));
        // 5,400,000 ms is 1.5 hours, which rounds up to 2 hours, or 7,200,000 ms.
        assertEquals(new Date(7200000), DateUtils.ceil(TimeResolution.HOURS, new Date(5400000)));
    }

    @Test
    void refusesADateWithoutSeparators() {
        assertThrows(IllegalArgumentException.class, () -> BradatoDateFormat.parse("20101015"));
    }

    private static String inNewThread(Callable<String> task) throws Exception {
        // Formatters are cached per thread, so a fresh thread builds them under the current default locale.
        FutureTask<String> future = new FutureTask<>(task);
        new Thread(future).start();
        return future.get();
    }

    @Test
    void isoTextIsAsciiUnderAnyDefaultLocale() throws Exception {
        // 1287170240000 ms is 2010-10-15T19:17:20 UTC. The locales are Arabic (Egypt) and Thai
        // with the TH variant, which Java can give non-ASCII digits or a Buddhist calendar, yet
        // the output must stay ASCII Gregorian.
        Date date = new Date(1287170240000L);
        Locale saved = Locale.getDefault();
        try {
            for (Locale locale : new Locale[] {new Locale("ar", "EG"), new Locale("th", "TH", "TH")}) {
                Locale.setDefault(locale);
                assertEquals("2010-10-15T19:17:20", inNewThread(() -> BradatoDateFormat.format(date)));
                assertEquals("2010-10-15T19:17:20.000", inNewThread(() -> BradatoDateFormat.formatMilliseconds(date)));
                assertEquals("2010-10-15T19:17:20", inNewThread(() -> DateUtils.formatDate(date, DateUtils.UTC)));
                // Parsing runs on the current thread under the changed default locale.
                assertEquals(date, BradatoDateFormat.parse("2010-10-15T19:17:20"));
            }
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    void ceilRoundsUpBeforeNineteenSeventyToo() {
        // Before 1970 the millisecond values are negative; 22:30 must still round up to 23:00,
        // where division that truncates toward zero would give 22:00.
        assertEquals(DateUtils.parseDate("1969-12-31T23:00Z"), DateUtils.ceil(TimeResolution.HOURS, DateUtils.parseDate("1969-12-31T22:30Z")));
        // Rounding up to DAYS takes 1960-05-05T10:30Z to the next midnight.
        assertEquals(DateUtils.parseDate("1960-05-06"), DateUtils.ceil(TimeResolution.DAYS, DateUtils.parseDate("1960-05-05T10:30Z")));
    }

    @Test
    void unknownZoneNamesStartingWithGmtGiveNull() {
        for (String name : new String[] {"GMTfoo", "GMT_X", "GMT+", "GMT-"}) {
            // Each name starts with GMT but is not a valid zone; getTimeZone gives null instead of
            // falling back to GMT as TimeZone.getTimeZone does.
            assertNull(DateUtils.getTimeZone(name), name);
        }
    }

    @Test
    void patternsAndDefaultZonesReadDatesAsDocumented() throws Exception {
        Date date = BradatoDateFormat.parse("2010-10-15T19:17:20-05:00");
        TimeZone newYork = TimeZone.getTimeZone("America/New_York");
        // The offset written in the text decides the instant, not the UTC zone passed in.
        assertEquals(date, DateUtils.parseDate("2010-10-15T19:17:20-05:00", DateUtils.XML_GREGORIAN_NO_MILLIS, DateUtils.UTC));
        assertEquals(date, DateUtils.parseDate("2010-10-15T19:17:20.000-05:00", DateUtils.XML_GREGORIAN, DateUtils.UTC));
        // New York is on daylight time in October, so the same instant prints as 20:17:20-04:00.
        assertEquals("2010-10-15T20:17:20-04:00", DateUtils.formatDate(date, DateUtils.XML_GREGORIAN_NO_MILLIS, newYork));

        // A date-only text with a zone means midnight in that zone, which for New York in October
        // is 04:00Z.
        assertEquals(BradatoDateFormat.parse("2010-10-15T04:00Z"), BradatoDateFormat.parse("2010-10-15", newYork));
        assertEquals(DateUtils.parseDate("2010/10/15", "yyyy/MM/dd", newYork), DateUtils.parseDate("2010-10-15", "yyyy-MM-dd", newYork));
    }
}
