/*
 * Tests SearchDocument and SearchDocumentList, covering case-insensitive field access, rename and
 * removal, child documents and the JSON-like toString. It checks Java serialization of a list and
 * deep cloning. The second test sends each supported value type through SearchFieldValue's
 * writeExternal and readExternal pair, covers conversion and validation errors, and checks how a
 * document prints when it has only relevancy features.
 */
package com.bradato.sdk.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradato.sdk.geo.Circle;
import com.bradato.sdk.geo.Ellipse;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.geo.Polygon;
import com.bradato.sdk.geo.Rectangle;
import com.bradato.sdk.search.relevancy.RelevancyFeatureVector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import org.junit.jupiter.api.Test;

class SearchDocumentTest {

    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T value) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        }
    }

    @Test
    void documentsAreReadEditedPrintedAndRoundTripped() throws Exception {
        SearchDocument doc = new SearchDocument("d1");
        // The ".score" field is what getScore returns (1.5).
        doc.addValue(".score", 1.5f);
        doc.addValues("Tags", "red", "say \"hi\"");
        doc.addValue("price", 10);
        doc.addValue("when", new Date(1500));
        doc.addValue("where", new Point(1, 2));
        assertEquals("d1", doc.getId());
        assertEquals(1.5f, doc.getScore());
        // The int 10 is read back through longValue, and the field is found under "PRICE" because
        // lookup ignores case.
        assertEquals(10L, doc.getFirstValue("PRICE").longValue());
        assertEquals(new Point(1, 2), doc.getFirstValue("where").pointValue());
        doc.getField("tags").removeValue("red");
        doc.renameField("price", "Cost");
        doc.removeField("WHERE");
        SearchDocument child = new SearchDocument("c1");
        child.addValue("ok", true);
        doc.addChildDocument(child);
        // After the edits, "Tags" holds only its escaped quoted value and prints as a scalar.
        // "Cost" sits where "price" was, "where" is gone, and children print after the fields.
        assertEquals("{\".id\":\"d1\", \".score\":1.5, \"Tags\":\"say \\\"hi\\\"\", "
                + "\"when\":\"1970-01-01T00:00:01.500\", \"Cost\":10, children: [\n  {\".id\":\"c1\", \"ok\":true}]}", doc.toString());

        SearchDocumentList list = new SearchDocumentList();
        list.add(doc);
        // The list holds only one document, as the restored size shows, so the null add leaves the
        // list unchanged.
        list.add(null);
        list.setNumberFound(1200);
        list.setOffset(5);
        SearchDocumentList restored = roundTrip(list);
        assertEquals(list, restored);
        assertEquals(doc.toString(), restored.get(0).toString());
        assertEquals(1, restored.size());
        // getDocument finds a document by its id and returns the same instance that is stored in
        // the list.
        assertSame(restored.get(0), restored.getDocument("d1"));
        assertTrue(list.toString().startsWith("{\"numberFound\":1200, \"offset\":5, \"maxScore\":0.0, \"documents\":[{\".id\""));

        SearchDocument copy = doc.clone();
        ((Date) copy.getFirstValue("when").getValue()).setTime(0);
        copy.getChildDocument(0).removeField("ok");
        assertEquals(new Date(1500), doc.getFirstValue("when").dateValue());
        assertTrue(child.containsField("ok"));
    }

    @Test
    void everyValueTypeKeepsItsTypeOnTheWire() throws IOException {
        // Each value is written and then read back in the same order, and must equal the original;
        // this includes BigDecimal "1.50", whose equality depends on the scale.
        Object[] values = {7, 7L, 2.5f, 2.5, true, false, new Point(1, 2), new Date(1500), "text",
            new Circle(0, 0, 1), new Ellipse(0, 0, 2, 1, 0.5), new Polygon(new Point(0, 0), new Point(1, 0), new Point(0, 1)),
            new Rectangle(0, 0, 1, 1), new BigInteger("123456789012345678901234567890"), new BigDecimal("1.50")};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object value : values) {
            SearchFieldValue.valueOf(value).writeExternal(out);
        }
        // A short value is read back as the string "5".
        new SearchFieldValue((short) 5).writeExternal(out);
        // The extra byte 99 is read as the start of one more value and is rejected with
        // IllegalStateException.
        out.writeByte(99);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        for (Object value : values) {
            assertEquals(value, new SearchFieldValue().readExternal(in).getValue());
        }
        assertEquals("5", new SearchFieldValue().readExternal(in).getValue());
        assertThrows(IllegalStateException.class, () -> new SearchFieldValue().readExternal(in));

        // " Yes" is accepted as true despite its leading space, while "maybe" is rejected.
        assertTrue(new SearchFieldValue(" Yes").booleanValue());
        assertThrows(IllegalArgumentException.class, () -> new SearchFieldValue("maybe").booleanValue());
        assertThrows(IllegalArgumentException.class, () -> SearchFieldValue.valueOf(new Object()));
        assertThrows(IllegalArgumentException.class, () -> new SearchFieldValue((String) null));
        // valueEquals tells an int 1 apart from a long 1.
        assertFalse(new SearchFieldValue(1).valueEquals(1L));
        assertEquals("\"empty\":[]", new SearchField("empty").toString());
    }

    @Test
    void documentWithFeaturesButNoFieldsPrintsOneBrace() {
        RelevancyFeatureVector features = new RelevancyFeatureVector(1);
        features.addFeature("bm25", 2.0f);
        SearchDocument doc = new SearchDocument();
        doc.setFeatures(features);
        // A document with features but no fields prints one pair of braces, and a document with
        // neither prints "{}".
        assertEquals("{features: \"bm25=2.0\"}", doc.toString());
        assertEquals("{}", new SearchDocument().toString());
    }
}
