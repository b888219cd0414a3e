/*
 * Runs the field value callback types over one IngestDocument: a plain FieldValueMapper wrapped as
 * an AdvancedFieldValueMapper, a modifier that takes only a value and one that also takes the
 * document, and a NewFieldCreator that copies a field under a new name. The loop passes every
 * value of every field to the mapper, adds each non-null result to "tags" and then sets the
 * original value's locale from the document. The copier then adds "Copy". The assertions show that
 * fields are found by name regardless of case ("title", "COPY") but keep the name they were given.
 */
package com.bradato.sdk.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class AdvancedFieldValueMapperWrapperTest {

    @Test
    void mappersModifiersAndCreatorsApplyToADocument() {
        IngestDocument doc = new IngestDocument("d");
        doc.setLocale(Locale.FRENCH);
        doc.addValues("Title", "Cats", "Dogs");
        // Returning null skips a value: "Dogs" starts with D, so only "Title:Cats" reaches the
        // tags field.
        FieldValueMapper tagger = (name, value) -> value.stringValue().startsWith("D") ? null
                : new IngestFieldValue(name + ":" + value.stringValue());
        AdvancedFieldValueMapper mapper = new AdvancedFieldValueMapperWrapper(tagger);
        FieldValueModifier english = (name, value) -> value.setLocale(Locale.ENGLISH);
        AdvancedFieldValueModifier fromDoc = (document, field, value) -> value.setLocale(document.getLocale());
        NewFieldCreator copier = (original, name) -> {
            IngestField field = original.clone();
            field.setName(name);
            return field;
        };

        for (IngestField field : doc) {
            for (IngestFieldValue value : field) {
                IngestFieldValue mapped = mapper.createMappedValue(doc, field, value);
                if (mapped != null) {
                    english.modifyFieldValue("tags", mapped);
                    doc.addValue("tags", mapped);
                }
                // Sets each original value to the document's FRENCH locale; because this runs
                // before the copy, the cloned "Copy" values are FRENCH too.
                fromDoc.modifyFieldValue(doc, field, value);
            }
        }
        doc.setField(copier.createNewField(doc.getField("title"), "Copy"));

        assertEquals("\"tags\": \"Title:Cats\"", doc.getField("tags").toString());
        assertEquals(Locale.ENGLISH, doc.getFirstValue("tags").getLocale());
        assertEquals(Locale.FRENCH, doc.getFirstValue("copy").getLocale());
        assertEquals("\"Copy\": [\"Cats\", \"Dogs\"]", doc.getField("COPY").toString());
    }
}
