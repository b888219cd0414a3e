/*
 * Tests how IngestDocument stores named, multi-valued fields and the document-level settings
 * around them. The first test builds, edits, prints, imports and clones a document. The second
 * test checks that fields keep their positions through replace, rename, iterator removal, deletion
 * and growth. It also covers how empty and null values are handled, what clear leaves behind, and
 * how DocumentMode parses external names and ordinals.
 */
package com.bradato.sdk.ingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradato.sdk.security.BradatoAcl;
import com.bradato.sdk.security.BradatoGroupMembership;
import com.bradato.sdk.security.BradatoPrincipal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class IngestDocumentTest {

    /**
     * Collects the field names in iteration order, so a test can compare them with an expected
     * list.
     */
    private static List<String> names(IngestDocument doc) {
        List<String> names = new ArrayList<>();
        doc.getFieldNames().forEach(names::add);
        return names;
    }

    @Test
    void documentIsBuiltReadEditedImportedAndCloned() {
        IngestDocument doc = new IngestDocument("doc1", DocumentMode.fromExternal("Partial"));
        doc.setField("Title", "Cats", "Dogs");
        doc.addValue("count", 3);
        // "TITLE" finds the existing "Title" field, so Fish joins its values and no second field
        // is created.
        doc.addValues("TITLE", "Fish");
        doc.setZone("news");
        doc.setLocale(Locale.FRENCH);
        doc.setAcl(new BradatoAcl(List.of("staff"), null));
        doc.setPrincipal(new BradatoPrincipal("alice"));
        doc.setGroupMembership(new BradatoGroupMembership("staff"));
        doc.renameField("COUNT", "Total");
        assertEquals(3, doc.getField("title").size());
        assertEquals("news", doc.getZone());
        assertEquals(3, doc.getFirstValue("total").getValue());
        // The document prints its settings first (mode, .id, acl, principal, groupMembership,
        // locale), then its fields in insertion order, with .zone last. A field with several
        // values prints as an array, and one with a single value prints as a scalar.
        assertEquals("{ \"mode\": \"PARTIAL\", \".id\": \"doc1\", \"acl\": \"allow=[staff] deny=[]\", "
                + "\"principal\": \"alice\", \"groupMembership\": \"[staff]\", \"locale\": \"fr\", "
                + "\"Title\": [\"Cats\", \"Dogs\", \"Fish\"], \"Total\": 3, \".zone\": \"news\" }", doc.toString());

        IngestDocument other = new IngestDocument("doc2");
        other.setLocale(Locale.GERMAN);
        other.addValue("title", "Birds");
        other.addValue("Author", "Ann");
        // Importing from a German document has two effects. The value appended to the existing
        // title field carries German as its own locale. The new author field gets German as a
        // field locale while its value's locale stays null, and the source document is left
        // unchanged.
        doc.importFields(other);
        IngestFieldValue birds = null;
        // The loop keeps the last title value, which is the imported "Birds".
        for (IngestFieldValue value : doc.getField("title")) {
            birds = value;
        }
        assertEquals("Birds", birds.stringValue());
        assertEquals(Locale.GERMAN, birds.getLocale());
        assertEquals(Locale.GERMAN, doc.getField("author").getLocale());
        assertNull(doc.getFirstValue("author").getLocale());
        assertNull(other.getFirstValue("title").getLocale());

        IngestDocument copy = doc.clone();
        assertEquals(doc, copy);
        copy.addValue("title", "Mice");
        // The clone has its own value lists: adding "Mice" to the copy leaves the original with
        // Cats, Dogs, Fish and Birds.
        assertEquals(4, doc.getField("title").size());
        doc.removeField("Total");
        assertFalse(doc.containsField("total"));
        assertTrue(copy.containsField("total"));
        doc.setZone(null);
        assertNull(doc.getZone());
    }

    @Test
    void fieldsKeepTheirPlaceThroughReplaceRenameRemoveAndGrowth() {
        IngestDocument doc = new IngestDocument("d");
        for (int i = 0; i < 10; i++) {
            doc.addValue("f" + i, i);
        }
        doc.setField("F1", "one");
        doc.renameField("f2", "Two");
        doc.renameField("f3", "F4");
        Iterator<String> it = doc.getFieldNames().iterator();
        it.next();
        it.next();
        it.remove();
        doc.removeField("f5");
        doc.addValue("f10", 10);
        doc.addValue("f11", 11);
        assertEquals(List.of("f0", "Two", "F4", "f6", "f7", "f8", "f9", "f10", "f11"), names(doc));
        assertEquals(9, doc.size());
        assertEquals(3, doc.getFirstValue("f4").getValue());

        // A field with no values still counts as present by name, yet getField returns null for
        // it.
        doc.setField(new IngestField("Empty"));
        assertTrue(doc.containsField("empty"));
        assertNull(doc.getField("empty"));
        // Setting a field to a single null value removes it, and adding only nulls creates no
        // field.
        doc.setField("f0", (String) null);
        doc.addValues("none", (String) null, null);
        assertFalse(doc.containsField("f0") || doc.containsField("none"));
        doc.clear();
        assertEquals(0, doc.size());
        assertEquals(List.of(), names(doc));
        // After clear the mode reads ADD; here it was never changed from the constructor default.
        assertEquals(DocumentMode.ADD, doc.getMode());

        // fromExternal ignores case but rejects names that no constant has, such as "update".
        assertSame(DocumentMode.PARTIAL_REMOVE_VALUES, DocumentMode.fromExternal("PARTIAL_remove_VALUES"));
        assertThrows(IllegalArgumentException.class, () -> DocumentMode.fromExternal("update"));
        for (DocumentMode mode : DocumentMode.values()) {
            assertSame(mode, DocumentMode.fromOrdinal(mode.ordinal()));
        }
        // fromOrdinal maps every constant's ordinal back to that constant and rejects 6.
        assertThrows(IllegalArgumentException.class, () -> DocumentMode.fromOrdinal(6));
    }
}
