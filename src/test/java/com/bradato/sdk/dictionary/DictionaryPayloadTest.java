/*
 * Checks that payload text escapes ^, | and backslash and parses back, and how odd endings and
 * empty pieces read.
 */
package com.bradato.sdk.dictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DictionaryPayloadTest {

    @Test
    void escapedTextReadsBackAndEmptyPartsAreSkipped() {
        DictionaryPayload payload = new DictionaryPayload("a^b|c\\d", 3);
        assertEquals("a\\^b\\|c\\\\d^3", payload.toString());
        assertEquals(payload, DictionaryPayload.valueOf(payload.toString()));
        // A bare trailing ^ gives no number, a lone trailing backslash stays in the value, and a
        // non-number after ^ throws.
        assertEquals(new DictionaryPayload("x", null), DictionaryPayload.valueOf("x^"));
        assertEquals(new DictionaryPayload("x\\", null), DictionaryPayload.valueOf("x\\"));
        assertThrows(NumberFormatException.class, () -> DictionaryPayload.valueOf("x^y"));

        List<DictionaryPayload> terms = new ArrayList<>();
        // parseTerms appends to the list and skips the empty pieces.
        DictionaryPayload.parseTerms(terms, "a||b\\|c^2|");
        assertEquals(List.of(new DictionaryPayload("a"), new DictionaryPayload("b|c", 2)), terms);
    }
}
