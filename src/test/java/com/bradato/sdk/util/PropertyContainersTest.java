package com.bradato.sdk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradato.sdk.event.PagingContext;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class PropertyContainersTest {

    @Test
    void containersHoldTypedPropertiesAndTimeHelpersConvert() {
        PropertyMap pm = new PropertyMap();
        pm.put("Foo", 5);
        pm.put("flag", "yes");
        // Typed defaults pick the return type: "FOO" finds the key put as "Foo", "yes" reads as
        // true for a boolean default, and a missing key yields 2.5.
        assertEquals(5, pm.get("FOO", 0));
        assertTrue(pm.get("Flag", false));
        assertEquals(2.5, pm.get("missing", 2.5));
        // The clone is independent, so writing 6 into it leaves 5 in the original.
        PropertyMap copy = pm.clone();
        copy.put("foo", 6);
        assertEquals(5, pm.get("foo", 0));

        BaseTypesMap<String, Object> map = new BaseTypesMap<String, Object>();
        map.put("a", new String[] {"x"});
        // A String array is an accepted value type but a plain Object is not.
        assertThrows(IllegalArgumentException.class, () -> map.put("b", new Object()));
        BaseTypesList<Object> list = new BaseTypesList<Object>("a", 1, 2.0);
        assertThrows(IllegalArgumentException.class, () -> list.add(new Object()));
        assertEquals(3, list.getValues().length);

        // Two days are 2 × 86,400,000 = 172,800,000 ms.
        assertEquals(172800000L, TimeResolution.DAYS.toMillis(2));
        // The result comes from the text, not from the receiver: SECONDS parses "minutes" to
        // MINUTES.
        assertEquals(TimeResolution.MINUTES, TimeResolution.SECONDS.parseTimeResolution("minutes"));
        Calendar calendar = new GregorianCalendar(2020, Calendar.AUGUST, 15);
        // August 15 is in quarter 3; going back one quarter lands in May, which
        // CalendarField.MONTH reports as 5 where Calendar.MONTH would give 4.
        assertEquals(3, CalendarField.QUARTER.get(calendar));
        CalendarField.QUARTER.add(calendar, -1);
        assertEquals(5, CalendarField.MONTH.get(calendar));

        PagingContext paging = new PagingContext();
        // Ids added under 5 are both kept and the id added under the lower number 4 is not; adding
        // under 7 then drops id 1.
        paging.add(5, 1L);
        paging.add(5, 2L);
        paging.add(4, 3L);
        assertTrue(paging.contains(2L) && !paging.contains(3L));
        paging.add(7, 4L);
        assertFalse(paging.contains(1L));
        assertEquals(paging, new PagingContext(paging));
    }

    @Test
    void listFromACollectionChecksItsTypes() {
        // The collection constructor checks each element as add does.
        assertThrows(IllegalArgumentException.class, () -> new BaseTypesList<Object>(Arrays.asList((Object) "a", new Object())));
    }

    @Test
    void everyKeyedCallLowersTheKeyInTheRootLocale() {
        PropertyMap pm = new PropertyMap();
        pm.put("Color", "red");
        // getOrDefault, putIfAbsent and remove all match "Color" across case, and putIfAbsent
        // returns the existing "red".
        assertEquals("red", pm.getOrDefault("COLOR", "none"));
        assertEquals("red", pm.putIfAbsent("Color", "blue"));
        assertEquals("red", pm.remove("Color"));
        assertTrue(pm.isEmpty());

        Locale saved = Locale.getDefault();
        try {
            // Under a Turkish default locale, lowering "TITLE" with that locale would give a
            // dotless ı and miss "title", so the lookup only succeeds with locale-independent
            // lowering.
            Locale.setDefault(new Locale("tr"));
            pm.put("TITLE", "t");
            assertEquals("t", pm.get("title"));
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    void prettyFormatListsPrimitiveArrays() {
        PropertyMap pm = new PropertyMap();
        pm.put("ids", new int[] {1, 2});
        // A primitive int array prints its elements with no spaces, and each entry ends in a
        // newline.
        assertEquals("ids = [1,2]\n", pm.prettyFormat());
    }
}
