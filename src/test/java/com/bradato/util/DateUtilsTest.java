package com.bradato.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bradato.sdk.util.TimeResolution;

import java.util.Date;

import org.junit.jupiter.api.Test;

class DateUtilsTest {

    @Test
    void parsesFormatsAndMeasuresDates() {
        Date date = BradatoDateFormat.parse("2010-10-15T19:17:20-05:00");
        assertEquals(1287188240000L, date.getTime());
        assertEquals(date, DateUtils.parseDate("2010-10-16T00:17:20Z"));
        assertEquals("2010-10-16T00:17:20", BradatoDateFormat.format(date));
        assertEquals("2010-10-16T00:17:20.500", BradatoDateFormat.formatMillisecondsOptional(new Date(date.getTime() + 500)));
        assertEquals(date, DateUtils.toDate("2010-10-16T00:17:20"));
        assertEquals("1 day, 1 hr", DateUtils.formatDuration(90061000));
        assertEquals("1h 0m 0s", DateUtils.timeDifference(0, 3600005));
        assertEquals(new Date(7200000), DateUtils.ceil(TimeResolution.HOURS, new Date(5400000)));
    }

    @Test
    void refusesADateWithoutSeparators() {
        assertThrows(IllegalArgumentException.class, () -> BradatoDateFormat.parse("20101015"));
    }
}
