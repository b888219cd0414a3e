/*
 * Tests how Schema resolves field names. Exact names are matched without regard to case, wildcard
 * suffix patterns are matched with the most specific one winning, and some built-in dot names
 * resolve without being declared. The tests also cover adding and removing fields and user-defined
 * fields (UDFs), property fallback from fields to their schema, and the dynamic-lookup cache. Each
 * test starts from the fixture built by schema() and checks that Java serialization and clone keep
 * lookups working, with the clone holding its own UDFs, properties and cache.
 */
package com.bradato.sdk.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradato.sdk.util.TimeResolution;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class SchemaTest {

    /**
     * Fixture: two declared fields (price is at index 1), two suffix patterns where "*_EN_s" is
     * more specific than "*_s", and one UDF named Score.
     */
    private static Schema schema() {
        Schema schema = new Schema("products");
        schema.addField("Title");
        schema.addField(new SchemaField("price", SchemaField.Type.MONEY, true));
        schema.addField("*_s");
        schema.addField("*_EN_s");
        schema.addUserDefinedField(new UserDefinedFieldDef("Score", SchemaField.Type.DOUBLE, "com.example.Score"));
        return schema;
    }

    @Test
    void fieldsResolveByNameSuffixAndBuiltInAndSurviveCloneAndSerialization() throws Exception {
        Schema schema = schema();
        assertEquals("Title", schema.getField("TITLE").getName());
        assertEquals(SchemaField.Type.MONEY, schema.getField("Price").getType());
        // "body_en_S" matches both patterns; the longer "*_EN_s" wins, and the comparison ignores
        // case.
        assertEquals("*_EN_s", schema.getField("body_en_S").getName());
        assertEquals("*_s", schema.getField("author_s").getName());
        assertNull(schema.getField("author"));
        // containsField is true only for declared names, not for names that a pattern merely
        // matches.
        assertFalse(schema.containsField("author_s"));
        // .id and .fields resolve without being added and ignoring case, but .zone does not
        // resolve, and declaring a built-in name such as .id throws.
        assertEquals(".id", schema.getField(".ID").getName());
        assertEquals(".fields", schema.getField(".fields").getName());
        assertNull(schema.getField(".zone"));
        assertThrows(IllegalArgumentException.class, () -> schema.addField(".id"));
        // Both the ASCII and the full-width asterisk map to "content"; any other name comes back
        // exactly as given, even when it differs in case from the declared "Title".
        assertEquals("content", schema.resolveFieldName("*"));
        assertEquals("content", schema.resolveFieldName("\uff0a"));
        assertEquals("title", schema.resolveFieldName("title"));
        assertEquals("com.example.Score", schema.getUserDefinedField("score").getClassName());
        assertEquals("price", schema.getFieldNameByIndex(1));

        // Removal ignores case just as lookup does.
        schema.removeField("PRICE");
        assertNull(schema.getField("price"));
        schema.removeUserDefinedField("SCORE");
        assertFalse(schema.containsUserDefinedFields());

        // Fresh fixtures are compared because schema itself has already lost price and Score
        // above.
        Schema restored = roundTrip(schema());
        assertEquals(schema(), restored);
        assertEquals("*_EN_s", restored.getField("a_en_s").getName());
        Schema copy = schema().clone();
        assertEquals(schema(), copy);
        assertEquals("*_EN_s", copy.getField("a_en_s").getName());

        UserDefinedFieldDef udf = new UserDefinedFieldDef("when", SchemaField.Type.DATE, "Clock");
        // A DATE UDF prints with SECONDS resolution. DECIMAL prints "*" for the unset precision
        // followed by the scale 2, and LONG prints no bracket at all.
        assertEquals("UDF(when, Clock) AS DATE[SECONDS]", udf.toString());
        udf.setType(SchemaField.Type.DECIMAL);
        udf.setDecimalScale(2);
        assertEquals("UDF(when, Clock) AS DECIMAL[*,2]", udf.toString());
        udf.setType(SchemaField.Type.LONG);
        assertEquals("UDF(when, Clock) AS LONG", udf.toString());
    }

    /**
     * Writes a schema with ObjectOutputStream and reads it back, so the restored object shares
     * nothing with the original.
     */
    private static Schema roundTrip(Schema schema) throws IOException, ClassNotFoundException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(schema);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (Schema) in.readObject();
        }
    }

    @Test
    void fieldsFallBackToTheirOwnSchemasProperties() throws Exception {
        Schema schema = schema();
        schema.setProperty("facet.maxNumBuckets", "7");
        schema.getField("title").addProperty("facet.maxNumBuckets", "9");
        // A field's own property wins (9); a field without one falls back to its schema's value
        // (7).
        assertEquals(9, schema.getField("title").getProperty("facet.maxNumBuckets", 0));
        assertEquals(7, schema.getField("price").getProperty("facet.maxNumBuckets", 0));
        assertEquals(7, schema.getProperty("facet.maxNumBuckets", 0));
        Schema copy = schema.clone();
        copy.setProperty("facet.maxNumBuckets", "5");
        // The clone's fields fall back to the clone's properties: the copy sees 5 while the
        // original still sees 7.
        assertEquals(5, copy.getField("price").getProperty("facet.maxNumBuckets", 0));
        assertEquals(7, schema.getField("price").getProperty("facet.maxNumBuckets", 0));
    }

    @Test
    void removingANameMatchedOnlyBySuffixKeepsTheDynamicField() {
        Schema schema = schema();
        schema.setCacheDynamicFieldLookups(true);
        // title_s is only matched by a pattern, so removing it leaves "*_s" in place.
        schema.removeField("title_s");
        assertEquals("*_s", schema.getField("title_s").getName());
        assertTrue(schema.containsField("*_s"));
        // Even with lookups cached, a newly added, more specific pattern "*le_s" takes over
        // title_s from the earlier "*_s" match.
        schema.addField("*le_s");
        assertEquals("*le_s", schema.getField("title_s").getName());
        schema.removeField("*le_s");
        schema.removeField("*_s");
        assertNull(schema.getField("title_s"));
    }

    @Test
    void cloneHasItsOwnUdfsAndLookupCache() throws Exception {
        Schema schema = schema();
        schema.setCacheDynamicFieldLookups(true);
        // This lookup fills the cache before cloning.
        schema.getField("title_s");
        Schema copy = schema.clone();
        copy.addUserDefinedField(new UserDefinedFieldDef("extra", SchemaField.Type.LONG, "X"));
        assertNull(schema.getUserDefinedField("extra"));
        // The clone resolves title_s to its own "*_s" field object and not to the original's
        // instance.
        assertSame(copy.getField("*_s"), copy.getField("title_s"));
        assertNotSame(schema.getField("*_s"), copy.getField("title_s"));
    }

    @Test
    void editingACloneUdfLeavesTheOriginalAlone() throws Exception {
        Schema schema = schema();
        // Changing the type of a UDF read from the clone leaves the original's Score as DOUBLE, so
        // UDF objects are copied as well.
        schema.clone().getUserDefinedField("score").setType(SchemaField.Type.LONG);
        assertEquals(SchemaField.Type.DOUBLE, schema.getUserDefinedField("score").getType());
    }
}
