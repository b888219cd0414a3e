/*
 * Checks that FieldExpressionParsers.parse turns function-call text into FieldExpression trees
 * whose toString output is canonical and parses back to an equal tree, and that
 * FieldExpressionFactory splits a comma-separated list with aliases. Other tests pin the literal
 * forms, how overloaded or aliased functions are rewritten into canonical ones, and the exact
 * IllegalArgumentException messages for bad input. The error helper serves each test that compares
 * a message.
 */
package com.bradato.util.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bradato.sdk.search.fields.AggregateExpression;
import com.bradato.sdk.search.fields.BinaryMathExpression;
import com.bradato.sdk.search.fields.BooleanExpression;
import com.bradato.sdk.search.fields.Compare;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.sdk.search.fields.UnaryMathExpression;
import com.bradato.sdk.util.CalendarField;
import com.bradato.util.FieldExpressionFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class FieldExpressionParsersTest {

    /**
     * Parses text that must fail and returns the message, so a test can compare the exact wording;
     * the assertion itself fails if parse returns normally or throws another exception type.
     */
    private static String error(String text) {
        return assertThrows(IllegalArgumentException.class, () -> FieldExpressionParsers.parse(text)).getMessage();
    }

    @Test
    void parsesAndRendersFieldExpressions() {
        // Rendering gives the function name upper-case with the argument unchanged and no alias.
        assertEquals("SUM(price)", FieldExpressionParsers.parse("SUM(price)").toString());
        // An alias is taken after AS or, as in "ABS(x) y", after a bare trailing name; the first
        // entry, title, has none.
        FieldExpression[] fields = FieldExpressionFactory.parseFieldExpressions("title, sum(price) AS total, ABS(x) y");
        assertEquals(3, fields.length);
        assertEquals("total", fields[1].getAlias());
        assertEquals("y", fields[2].getAlias());
        // Equality covers the alias and ignores the case of the function name, since sum(price)
        // from the list equals SUM(price) parsed alone.
        assertEquals(fields[1], FieldExpressionFactory.parseFieldExpression("SUM(price) AS total"));
        // The message keeps the unknown name as it was written.
        assertEquals("Function foo does not exist", error("foo(1)"));
    }

    @Test
    void everyFunctionRendersTextThatParsesBack() {
        // Each entry spells a function or an alias with arguments it accepts, including named
        // parameters, empty argument lists and nested queries; the list is mutable so the enum
        // loops below can append to it.
        List<String> texts = new ArrayList<>(List.of(
            "DATEADD(DAYOFMONTH, d, 1)", "DATEDIFF(HOUR, a, b)", "IIF(a, b, c)", "IF(a, b, c)",
            "SWITCH(a WHEN 1 THEN x WHEN 2 THEN y ELSE z)", "MAX(a, b, c)", "MIN(a, b)", "SUM(a, b, c)",
            "RegexMatch(a, \"x.*\")", "Locate(\"x\", a, 2)", "TRIM(a)", "LTRIM(a, \"x\")", "RTRIM(a)",
            "DECIMAL(1.5)", "number(2)", "STRING(\"a b\")", "DATE(2020-01-02)", "POINT(1.5, 2)", "INTEGER(5)",
            "int(5)", "LONG(5)", "FLOAT(1.5)", "DOUBLE(1.5)", "GeoDistance(loc, 1.5, 2.5)", "GEO(loc, 1, 2, MILES)",
            "GeoBoost(loc, 1, 2)", "StoredField(a)", "SOURCE(a, true)", "SORT(a)", "INDEXED(a)", "SORTFIELD(a)",
            "CACHEDFIELD(a)", "PhraseScore(title:NEAR(a, b), BM15)", "PhraseMatch(title:cat)",
            "QueryParameter(p, \"x\")", "FieldLength(a)", "TotalTermFrequency(a)", "ScopeField(a:b)",
            "SCOPE(a:b:c)", "RAWSCOPE(a:b)", "XMLSCOPE(a:b)", "HTMLSCOPE(a:b)",
            "Teaser(body, fallback=x, fragment=true, mergefragments=false, numfragments=3, fragmentsize=100,"
                + " fragmentscope=p, highlightmode=xml, separator=\" \", highlightscope=h, matchscope=m,"
                + " tokenizer=t, whitelist=\"a,b\", query=\"title:cat\")",
            "ScopeTeaser(body, numfragments=2)", "Cast(a AS date.DAYS)", "Cast(a AS decimal(*, 2))",
            "Coalesce(a, b)", "Coalesce()", "Union(a, b)", "Union()", "ScoreExplain()", "ScoreExplain(true)",
            "DateFormat(d, \"yyyy\")", "SubString(a, 1, 2)", "StandardScore(a, 1.5, 2)", "ZSCORE(a, 1, 2)",
            "LowerCase(a)", "LOWER(a)", "UpperCase(a)", "UPPER(a)", "COLLATE(a, SECONDARY, FULL)",
            "StringLength(a)", "STRLEN(a)", "STRING_LENGTH(a)", "CHAR_LENGTH(a)", "CHARACTER_LENGTH(a)",
            "TitleCase(a)", "MultiValueJoin(a, \",\")", "ClauseContext(a, c)", "CLAUSE(a)", "PRIMARY(a)",
            "FOREIGN(a)", "Freshness(d, 0.5)", "FRESHNESS(d, centerresolution=DAYS)",
            "FRESHNESSTABLE(d, decay=0.9, center=2000-01-01, default=2001-01-01)",
            "FRESHNESSRANGE(d, range(5, a=1, b=2, c=3, unit=HOURS), range())", "DocBoost(a, b)", "PROMOTE(a)",
            "DocBoost()", "PROMOTE()", "MatchingTerms(a:b)", "Concat(a, b)", "Concat()", "CONCAT_MV_REPEAT(a, b)",
            "CONCAT_MV_REPEAT()", "MatchingFields(x)", "MatchingFields()", "PRODUCT(a, b, c)",
            "UDF(f, a, mode=\"x\", n=5, t=TRUE, f2=FALSE, s=abc, d=1.5, dt=2020-01-02)", "NULL()",
            "PartitionId()", "CurrentTime()", "NOW()", "NumDocs()", "ScopeFrequency(a, b)",
            "TotalScopeFrequency(a, b)", "AND()", "OR()", "NOT()"));
        // Each aggregate and unary math method name is tried as a one-argument function, so a new
        // enum constant is checked without editing the list.
        for (Enum<?> name : AggregateExpression.Method.values()) {
            texts.add(name + "(p)");
        }
        for (Enum<?> name : UnaryMathExpression.Method.values()) {
            texts.add(name + "(p)");
        }
        // Calendar fields are called on a date field d.
        for (Enum<?> name : CalendarField.values()) {
            texts.add(name + "(d)");
        }
        // Binary math methods take two operands plus the REPEAT mode; comparison and boolean
        // operators take two arguments.
        for (Enum<?> name : BinaryMathExpression.Method.values()) {
            texts.add(name + "(a, b, REPEAT)");
        }
        for (Enum<?> name : Compare.Operator.values()) {
            texts.add(name + "(a, 1)");
        }
        for (Enum<?> name : BooleanExpression.Operator.values()) {
            texts.add(name + "(a, b)");
        }
        // Only a round trip is checked: the rendered text must parse to an equal expression, and
        // the input text is the failure message; the exact rendering is not compared.
        for (String text : texts) {
            FieldExpression field = FieldExpressionParsers.parse(text);
            assertEquals(field, FieldExpressionParsers.parse(field.toString()), text);
        }
    }

    @Test
    void readsLiteralsAndOverloads() {
        // Single quotes read a stored field name and double quotes a string constant; both may
        // hold spaces.
        assertEquals(new StoredField("a b"), FieldExpressionParsers.parse("'a b'"));
        assertEquals(new Constant("a b"), FieldExpressionParsers.parse("\"a b\""));
        assertEquals(new Constant(true), FieldExpressionParsers.parse("true"));
        // Bare NULL parses to null, not to an expression object.
        assertNull(FieldExpressionParsers.parse("NULL"));
        // A 0x prefix reads hex digits as bytes, two digits per byte: "0aff" gives 0x0A then 0xFF.
        assertEquals(new Constant(new byte[] {0x0A, (byte) 0xFF}), FieldExpressionParsers.parse("0x0aff"));
        // The name is matched without regard to case and rendered upper-case.
        assertEquals("MAX(a)", FieldExpressionParsers.parse("max(a)").toString());
        // More than two arguments are folded left into the two-argument form: MAX(a, b, c) becomes
        // MAX2(MAX2(a, b), c), and PRODUCT folds the same way into MULTIPLY.
        assertEquals("MAX2(MAX2(a, b), c)", FieldExpressionParsers.parse("MAX(a, b, c)").toString());
        assertEquals("MULTIPLY(MULTIPLY(a, b), c)", FieldExpressionParsers.parse("PRODUCT(a, b, c)").toString());
        // With one argument, PRODUCT returns that argument itself, with no wrapper.
        assertEquals("a", FieldExpressionParsers.parse("PRODUCT(a)").toString());
        // IF is an alias that renders as IIF.
        assertEquals("IIF(a, b, c)", FieldExpressionParsers.parse("IF(a, b, c)").toString());
        // GEO renders as GeoDistance with its coordinates as doubles, and the kilometers unit does
        // not appear in the output.
        assertEquals("GeoDistance(loc, 1.0, 2.0)", FieldExpressionParsers.parse("GEO(loc, 1, 2, kilometers)").toString());
    }

    @Test
    void readsWholeNumbersWhereAFloatIsRead() {
        // A whole number is accepted where a float is read: the second positional argument of
        // Freshness equals decay=1, and FLOAT(2) yields the float constant 2.0.
        assertEquals(FieldExpressionParsers.parse("Freshness(d, decay=1)"), FieldExpressionParsers.parse("Freshness(d, 1)"));
        assertEquals(new Constant(2.0F), FieldExpressionParsers.parse("FLOAT(2)"));
    }

    @Test
    void reportsWhatIsWrong() {
        // The messages distinguish a missing argument list, surplus arguments and an unknown name;
        // a lone comma cannot start an expression.
        assertEquals("Function SUM requires arguments", error("SUM()"));
        assertEquals("Function NOW requires no arguments", error("NOW(1)"));
        assertEquals("Function bar does not exist", error("bar()"));
        assertEquals("Unexpected Token", error(","));
        // Inside a call, a missing comma shows up as the next token found where a closing
        // parenthesis was expected.
        assertEquals("Expected RPAREN, found 'b'", error("ABS(a b)"));
        // Named parameters are checked against each function's known set, also inside a nested
        // range(...) of Freshness.
        assertEquals("Unexpected parameter 'bogus'", error("Teaser(body, bogus=1)"));
        assertEquals("Unexpected parameter 'x'", error("Freshness(d, range(x=1))"));
        // The QueryParameter default must be a literal; a field name such as a is rejected and
        // named in the message.
        assertEquals("Default value for QueryParameter must be a constant, was: a", error("QueryParameter(p, a)"));
    }
}
