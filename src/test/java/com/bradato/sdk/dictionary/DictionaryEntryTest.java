/*
 * Checks entry validation: which check fails first, each type's payload rule, how synonym payload
 * text splits, and that clones copy their payload. Failures are compared by exact message, so
 * rewording one breaks a test.
 */
package com.bradato.sdk.dictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bradato.sdk.businesscenter.ChangeStatus;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class DictionaryEntryTest {

    /**
     * Builds info with the type, name and group that entries made from it carry.
     */
    private static DictionaryInfo info(DictionaryType type) {
        DictionaryInfo info = new DictionaryInfo();
        info.setDictionaryType(type);
        info.setDictionaryName("products");
        info.setDictionaryGroup("main");
        return info;
    }

    private static String failure(DictionaryObject object) {
        return assertThrows(IllegalArgumentException.class, object::validate).getMessage();
    }

    @Test
    void synonymEntryNeedsAPayloadParsedFromRawText() {
        DictionaryInfo info = info(DictionaryType.SYNONYM);
        info.addLocale(Locale.ENGLISH);
        assertSame(info, info.validate());
        DictionaryEntry entry = new DictionaryEntry(info);
        entry.setTerm("tv");
        assertEquals("No payload specified", failure(entry));

        // In the text, | separates payloads, ^2 attaches the number 2 to telly, and the backslash
        // keeps a|b as one value.
        entry.addRawPayload("television|telly^2|a\\|b");
        assertSame(entry, entry.validate());
        assertEquals(List.of(new DictionaryPayload("television"), new DictionaryPayload("telly", 2),
                new DictionaryPayload("a|b")), entry.getPayload());
        // toString escapes the payload again and shows the type, name and group copied from the
        // info.
        assertEquals("{term=tv, payload=[television, telly^2, a\\|b], dictionaryType=SYNONYM, "
                + "dictionaryName=products, dictionaryGroup=main}", entry.toString());

        DictionaryEntry copy = entry.clone();
        // The clone holds its own payload objects, so renaming its first value leaves the
        // original's and makes the entries unequal.
        copy.getPayload().get(0).setValue("tele");
        assertEquals("television", entry.getPayload().get(0).getValue());
        assertNotEquals(entry, copy);
    }

    @Test
    void validationChecksCommonFieldsThenTermThenTheTypesPayloadRule() {
        DictionaryEntry entry = new DictionaryEntry();
        // Checks run in order type, name, group, term; a name of only spaces counts as missing.
        assertEquals("Dictionary Type must not be null", failure(entry));
        entry.setDictionaryType(DictionaryType.STOPWORD);
        entry.setDictionaryName("  ");
        assertEquals("Dictionary Name must be specified", failure(entry));
        entry.setDictionaryName("stop");
        assertEquals("Dictionary Group must be specified", failure(entry));
        entry.setDictionaryGroup("main");
        assertEquals("Term is not specified", failure(entry));
        entry.setTerm("the");
        entry.validate();
        // A stopword payload is optional and may be a negative integer, but not a decimal or more
        // than one value.
        entry.setPayload("-3");
        entry.validate();
        entry.setPayload("5.0");
        assertEquals("Dictionary payload must be an integer for STOPWORD dictionaries, got: 5.0", failure(entry));
        entry.setPayload("1", "2");
        assertEquals("Only 1 dictionary payload supported for STOPWORD dictionaries, got: [1, 2]", failure(entry));

        entry.setDictionaryType(DictionaryType.SPELLCHECK);
        // Spellcheck entries take no payload; an entity payload of one space is refused.
        assertEquals("Payload not supported for SPELLCHECK dictionaries", failure(entry));
        entry.clearPayload();
        entry.validate();
        entry.setDictionaryType(DictionaryType.ENTITY);
        entry.setPayload(" ");
        assertEquals("Empty payload not supported: [ ]", failure(entry));
        entry.setDictionaryType(DictionaryType.ACRONYM);
        // An acronym entry with a null payload and DELETED status still validates.
        entry.setPayload((String[]) null);
        entry.setStatus(ChangeStatus.DELETED);
        entry.validate();

        DictionaryInfo info = info(DictionaryType.ENTITY);
        info.addLocale(new Locale("xx"));
        // Validation of the info refuses an unknown locale, while addLocale refuses null at once.
        assertEquals("Unsupported Locale For Dictionary: xx (xx)", failure(info));
        assertThrows(IllegalArgumentException.class, () -> info.addLocale(null));
    }
}
