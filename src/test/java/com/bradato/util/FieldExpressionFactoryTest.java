/*
 * Tests field expressions built with the FieldExpressionFactory singleton F: their printed and
 * parsed forms, their result type resolved against a small schema, tree rewriting with a handler,
 * cloning and equality. schema() gives price as INTEGER, rate as FLOAT and cost as DECIMAL.
 * RATE_TO_CONSTANT holds no state and is shared by two tests. Printed forms are checked to parse
 * back to equal expressions.
 */
package com.bradato.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.schema.SchemaField.Type;
import com.bradato.sdk.search.HighlightMode;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.ScopeField;
import com.bradato.sdk.search.fields.ScopeFrequency;
import com.bradato.sdk.search.fields.StandardScore;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.sdk.search.fields.Switch;
import com.bradato.sdk.search.fields.TotalScopeFrequency;
import com.bradato.sdk.search.fields.UpperCase;

import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class FieldExpressionFactoryTest {

    private static final FieldExpressionFactory F = FieldExpressionFactory.getInstance();

    /**
     * Builds a new schema on each call so no test sees another's changes.
     */
    private static Schema schema() {
        Schema schema = new Schema();
        schema.addField(new SchemaField("price", Type.INTEGER, true));
        schema.addField(new SchemaField("rate", Type.FLOAT, true));
        schema.addField(new SchemaField("cost", Type.DECIMAL, true));
        return schema;
    }

    /** Replaces the stored field rate by a constant, anywhere in the tree. */
    private static final FieldExpressionHandler RATE_TO_CONSTANT = new FieldExpressionHandler() {
        @Override
        public FieldExpression handleFieldExpression(FieldExpression expr) {
            // Any other node goes through rewriteChildren(this), so the handler reaches stored
            // fields at every depth.
            return expr instanceof StoredField && "rate".equals(expr.getFieldName()) ? F.constant(1.5f) : expr.rewriteChildren(this);
        }
    };

    @Test
    void buildsFieldExpressionsInCode() {
        // toString prints only the outer alias, while getDefaultAlias names the aliased child by
        // its alias "double rate".
        FieldExpression total = F.add(F.field("price"), F.multiply(F.field("rate"), F.constant(2)).as("double rate")).as("my total");
        assertEquals("ADD(price, MULTIPLY(rate, INTEGER(2))) AS \"my total\"", total.toString());
        assertEquals("my total", total.getAlias());
        assertEquals("ADD(price, double rate)", total.getDefaultAlias());
        // INTEGER price plus FLOAT rate times an integer gives FLOAT.
        assertEquals(Type.FLOAT, total.getType(schema()));
        assertEquals(total, FieldExpressionFactory.parseFieldExpression(total.toString()));

        FieldExpression unnamed = F.add(F.field("price"), F.multiply(F.field("rate"), F.constant(2)));
        // The alias counts in equals; equalsIgnoreAlias compares the rest of the tree only.
        assertNotEquals(total, unnamed);
        assertTrue(total.equalsIgnoreAlias(unnamed));

        FieldExpression copy = total.clone();
        assertEquals(total, copy);
        // Rewriting leaves the clone as it was (see the last assertion) and keeps the inner alias
        // in the new tree's default alias.
        FieldExpression rewritten = RATE_TO_CONSTANT.handleFieldExpression(copy);
        assertEquals("ADD(price, MULTIPLY(FLOAT(1.5), INTEGER(2))) AS \"my total\"", rewritten.toString());
        assertEquals("ADD(price, double rate)", rewritten.getDefaultAlias());
        assertEquals("ADD(price, MULTIPLY(rate, INTEGER(2))) AS \"my total\"", copy.toString());
    }

    @Test
    void typesFollowTheSchemaAndTheFunction() {
        Schema schema = schema();
        // A field not in the schema is typed STRING, while ".score" is FLOAT without any schema
        // entry.
        assertEquals(Type.STRING, F.field("missing").getType(schema));
        assertEquals(Type.FLOAT, F.field(".score").getType(schema));
        // avg of INTEGER gives DOUBLE but avg of DECIMAL stays DECIMAL; sum widens INTEGER to LONG
        // and FLOAT to DOUBLE.
        assertEquals(Type.DOUBLE, F.avg("price").getType(schema));
        assertEquals(Type.DECIMAL, F.avg("cost").getType(schema));
        assertEquals(Type.LONG, F.sum("price").getType(schema));
        assertEquals(Type.DOUBLE, F.sum("rate").getType(schema));
        // count of the DECIMAL field is LONG, and max keeps the FLOAT type of rate.
        assertEquals(Type.LONG, F.count("cost").getType(schema));
        assertEquals(Type.FLOAT, F.max("rate").getType(schema));
        // atan2 gives DOUBLE even for integer inputs, and pow with a DECIMAL input gives DECIMAL.
        assertEquals(Type.DOUBLE, F.atan2(F.field("price"), F.field("price")).getType(schema));
        assertEquals(Type.DECIMAL, F.pow(F.field("price"), F.field("cost")).getType(schema));
        // Adding a string constant to INTEGER price still gives INTEGER.
        assertEquals(Type.INTEGER, F.add(F.field("price"), F.constant("x")).getType(schema));
        // toDecimal prints as a CAST with scale 2 and "*" for precision.
        assertEquals(Type.DECIMAL, F.toDecimal(F.field("price"), 2).getType(schema));
        assertEquals("CAST(price as DECIMAL(*,2))", F.toDecimal(F.field("price"), 2).toString());
        // The first argument selects the branch and its type does not count: branches 1, 2, 3.0
        // give DOUBLE, and a string branch makes the result STRING.
        assertEquals(Type.DOUBLE, new Switch(F.field("c"), F.constant(1), F.constant(2), F.constant(3.0)).getType(schema));
        assertEquals(Type.STRING, new Switch(F.field("c"), F.constant(1), F.constant(2), F.constant("x")).getType(schema));
    }

    @Test
    void rewriteKeepsUnchangedNodesAndCloneCopiesLists() {
        FieldExpression lower = F.toLowerCase(F.field("title"));
        // When no child changes, rewriteChildren returns the same instance.
        assertSame(lower, lower.rewriteChildren(RATE_TO_CONSTANT));
        FieldExpression concat = F.concat(F.field("a"), F.field("rate"));
        // A changed child yields a new CONCAT while the original still prints "rate".
        FieldExpression rewritten = concat.rewriteChildren(RATE_TO_CONSTANT);
        assertEquals("CONCAT(a, FLOAT(1.5))", rewritten.toString());
        assertEquals("CONCAT(a, rate)", concat.toString());

        // Each element of the list is cloned, and a null list gives null.
        List<FieldExpression> copies = FieldExpressionFactory.clone(List.of(concat));
        assertEquals(List.of(concat), copies);
        assertNotSame(concat, copies.get(0));
        assertNull(FieldExpressionFactory.clone(null));
    }

    @Test
    void scopesAndANullModePrintInAFormThatReadsBack() {
        // Scope names holding ':' or a space must print in a form that parses back equal.
        FieldExpression frequency = new ScopeFrequency("body", "section:title");
        assertEquals(frequency, FieldExpressionFactory.parseFieldExpression(frequency.toString()));
        FieldExpression total = new TotalScopeFrequency("body", "my scope");
        assertEquals(total, FieldExpressionFactory.parseFieldExpression(total.toString()));
        ScopeField scope = new ScopeField(HighlightMode.RAW, "body", "t");
        // A null mode must also print and parse back equal.
        scope.setMode(null);
        assertEquals(scope, FieldExpressionFactory.parseFieldExpression(scope.toString()));
    }

    @Test
    void equalExpressionsHashAlikeAndEqualThemselves() {
        FieldExpression upper = new UpperCase(new StoredField("x", "al"));
        // The set finds the second expression, so both compare equal and hash alike even though
        // their inner StoredField differs in its second constructor argument.
        assertTrue(new HashSet<>(List.of(upper)).contains(new UpperCase(new StoredField("x"))));

        // Doubles compare as Double.equals does: NaN equals itself, and 0.0 differs from -0.0.
        FieldExpression nan = new StandardScore(F.field("x"), Double.NaN, 1);
        assertEquals(nan, nan);
        assertNotEquals(new StandardScore(F.field("x"), 0.0, 1), new StandardScore(F.field("x"), -0.0, 1));
    }

    @Test
    void parsedNullArgumentsAreTypedAndCloned() {
        Schema schema = schema();
        // A parsed NULL next to the literals 5 and 3 resolves to DECIMAL, as it does in
        // UNION(NULL, 5).
        assertEquals(Type.DECIMAL, FieldExpressionFactory.parseFieldExpression("SWITCH(x WHEN 1 THEN NULL WHEN 2 THEN 5 ELSE 3)").getType(schema));
        assertEquals(Type.DECIMAL, FieldExpressionFactory.parseFieldExpression("UNION(NULL, 5)").getType(schema));
        FieldExpression udf = FieldExpressionFactory.parseFieldExpression("UDF(f, x, NULL)");
        // A UDF with a NULL argument clones to an equal expression.
        assertEquals(udf, udf.clone());
    }
}
