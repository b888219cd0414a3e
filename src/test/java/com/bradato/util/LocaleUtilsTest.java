/*
 * Checks LocaleUtils parsing and fallback, language comparison, validity and support lookups, and
 * that the returned locale list can be changed without affecting later lookups.
 */
package com.bradato.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class LocaleUtilsTest {

    @Test
    void parsesAndComparesLocales() {
        // Hyphen-separated parts become language, country and variant.
        assertEquals(new Locale("en", "US", "x"), LocaleUtils.parseLocale("en-US-x"));
        // Blank text gives the fallback locale instead of an error.
        assertEquals(Locale.FRENCH, LocaleUtils.toLocale("  ", Locale.FRENCH));
        assertTrue(LocaleUtils.languageEquals("EN", "en"));
        assertTrue(LocaleUtils.isValidLocale(Locale.GERMANY));
        // A locale with an empty language is not valid.
        assertFalse(LocaleUtils.isValidLocale(new Locale("")));
    }

    @Test
    void refusesABlankLocale() {
        assertThrows(IllegalArgumentException.class, () -> LocaleUtils.parseLocale(""));
    }

    @Test
    void onlyTheTagItselfOrItsSubtagsAreSupportedAndTheListIsACopy() {
        for (String tag : new String[] {"fil", "kok", "kkj", "rof", "dav"}) {
            // Each of these tags must be reported unsupported.
            assertFalse(LocaleUtils.isSupported(Locale.forLanguageTag(tag)), tag);
        }
        // Removing English from the list returned here does not remove it from the sorted list.
        LocaleUtils.getLocaleList().remove(Locale.ENGLISH);
        assertTrue(LocaleUtils.getSortedLocaleList().contains(Locale.ENGLISH));
    }
}
