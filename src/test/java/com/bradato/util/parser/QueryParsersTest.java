/*
 * Checks QueryParsers.parseQuery on query text: that each operator, modifier, range and scope form
 * renders to text that parses back equal, the exact canonical text some inputs render to, and the
 * wording and column of parse errors. The two helpers compare either the rendering plus the round
 * trip, or the message of the IllegalArgumentException.
 */
package com.bradato.util.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bradato.sdk.search.query.Query;

import org.junit.jupiter.api.Test;

class QueryParsersTest {

    private final QueryParsers parsers = new QueryParsers();

    /**
     * Checks that the text renders exactly as expected and that the expected text, parsed again,
     * gives an equal query, so the canonical form is itself valid input.
     */
    private void assertRendersAs(String expected, String text) {
        Query query = parsers.parseQuery(text);
        assertEquals(expected, query.toString(), text);
        assertEquals(query, parsers.parseQuery(expected), text);
    }

    private void assertParseError(String expected, String text) {
        assertEquals(expected, assertThrows(IllegalArgumentException.class, () -> parsers.parseQuery(text)).getMessage());
    }

    @Test
    void parsesAndRendersAQuery() {
        // A ^ boost on a bare term becomes a PHRASE with a boost parameter.
        assertRendersAs("AND(title:cat, OR(dog, PHRASE(fish, boost=50)))", "AND(title:cat, OR(dog, fish^50))");
    }

    @Test
    void everyOperatorRendersTextThatParsesBack() {
        // Entries are grouped by the kind of operator; each only needs to round-trip, so they mix
        // case and spacing freely.
        String[] texts = {
            // query operators
            "OR(a, AND(b, NOT(c)), x=1)", "title:NULL()", "title:FALSE(x=1)", "SUBQUERY(a, x=1)",
            "QUERY(\"a b\")", "GRAPH(a, depth=2)", "JOIN(a, inner(b, xon=EQ(x, y)), x=1, flag)",
            "COMPOSITEJOIN(a, from(b), inner(c, p=1), flag)", "FILTER(a, b)", "SAVEDFILTER(name, x=1)",
            "ACL(a, b, c)", "PLUGIN(p, x=1)", "BOOST(a, b, FUNCTION(SUM(price)))", "ISNULL(title)",
            "WHERE(GT(price, 5))", "geo:DISTANCE(10, 20, 5, unit=km)", "geo:POLYGON((0,0),(1,0),(1,1))",
            "geo:CIRCLE((1,2), 3)", "geo:ELLIPSE((1,2), 3, 2, 45)", "geo:RECTANGLE((0,0),(1,1))",
            "color:FACET(red, x=1)", "TERM(a, stem, x=1)", "FUZZY(a, similarity=3)", "REGEX(\"a.*\")",
            "WILDCARD(a*)", "NEAR(a, b, slop=3)", "ONEAR(a, b)", "REQUIREALL(a, b)", "PHRASE(a, b)",
            "STARTSWITH(a)", "ENDSWITH(a, b)", "EQUALS(a)", "COMPLETENESS(a, b)",
            // phrase operators
            "NEAR(NULL(), OR(a, b), NOT(c), ANDNOT(d, e), NOTIN(f, g), BOOST(h, i), PHRASE(j, k), NEAR(l, m),"
                + " ONEAR(n, o), AND(p, q), REQUIREALL(r, s))",
            "NEAR(TERM(a, x=1), REGEX(b), WILDCARD(c*), FUZZY(d), TRUE(), MATCHALL(x=1), DATE(\"2020-01-02\"),"
                + " RANGE(1, 5), STARTSWITH(e), ENDSWITH(f), EQUALS(g), COMPLETENESS(h))",
            // context and scope operators, casts
            "CONTEXT(body, x=1):cat", "SCOPE(body):cat", "NEAR(a, SCOPE(p):b, CONTEXT(q, y=2):c)",
            "PHRASE(BOOST(cat, SCOPE(title)))", "body:PHRASE(BOOST(cat, SCOPE(title)))",
            "d:[Date(\"2020-01-01\") TO Date(\"2021-01-01\")}",
            "OR(TERM(Rectangle((0,0),(1,1))), TERM(Polygon((1,2),(3,4),(5,6))), TERM(Circle((1,2),3)),"
                + " TERM(Ellipse((1,2),3,2,45)))",
        };
        for (String text : texts) {
            Query query = parsers.parseQuery(text);
            assertEquals(query, parsers.parseQuery(query.toString()), text);
        }
    }

    @Test
    void readsRangesModifiersScopesAndAnchors() {
        // A square bracket includes its bound and a brace excludes it; an open upper end renders
        // as >=.
        assertRendersAs("price:[10 TO 20}", "price:[10 TO 20}");
        assertRendersAs("price:>=5", "price:[5 TO ]");
        assertRendersAs("price:<5", "price:<5");
        // Boost and slop may come in either order and render as PHRASE, with the slop on the term
        // and the boost as a parameter; a bare ~ gives the default of 50.
        assertRendersAs("PHRASE(dog~2, boost=30)", "dog^30~2");
        assertRendersAs("dog~50", "dog~");
        assertRendersAs("title:WILDCARD(ca*)", "title:wildcard(ca*)");
        // CONTEXT with a field moves the field in front of the query and keeps its parameters on
        // it.
        assertRendersAs("body:PHRASE(cat, x=1)", "Context(body, x=1):cat");
        // Several terms in StartsWith are grouped into one PHRASE.
        assertRendersAs("title:STARTSWITH(PHRASE(a, b))", "title:StartsWith(a, b)");
        // The date is read with the given pattern and zone and rendered without a zone: 10:00 at
        // GMT+2 becomes 08:00.
        assertRendersAs("d:\"2020-01-02T08:00:00\"", "d:Date(\"2020-01-02 10:00\", \"yyyy-MM-dd HH:mm\", \"GMT+2\")");
        // A field in front of OR is pushed onto each argument.
        assertRendersAs("OR(title:a, title:b)", "title:OR(a, b)");
    }

    @Test
    void keepsBoostsAliasesAndNumberShapesInsideOperators() {
        // Inside an operator, the term's modifiers render slop first, then boost.
        assertRendersAs("PHRASE(a~2^50, b)", "PHRASE(a^50~2, b)");
        // 1.5e is not a number, so the bound is kept as text and rendered as a quoted string.
        assertRendersAs("a:[\"1.5e\" TO 2]", "a:[1.5e TO 2]");
        // a quoted field expression keeps its alias and must end with it
        assertRendersAs("BOOST(a,FUNCTION(\"SUM(x) AS s\"))", "BOOST(a,FUNCTION(\"SUM(x) AS s\"))");
        assertRendersAs("JOIN(a, INNER(b, xon=\"EQ(x, y) AS c\"))", "JOIN(a, INNER(b, xon=\"EQ(x, y) AS c\"))");
        // Text after the alias y fails, and the column points at the BOOST operator, not into the
        // quoted string.
        assertParseError("Parse error at column 1: Failed to parse 'BOOST' operator: Expected EOS, found 'z'",
            "BOOST(a, FUNCTION(\"SUM(x) y z\"))");
    }

    @Test
    void reportsTheColumnOfAParseError() {
        // Columns count from 1: in "a b" the stray b is at column 3, and in "AND(a,,b)" the second
        // comma is at column 7.
        assertParseError("Parse error at column 3: Expected EOS, found 'b'", "a b");
        assertParseError("Parse error at column 7: Failed to parse query: unexpected 'COMMA' token", "AND(a,,b)");
        // An error inside an operator's arguments reports the column where the operator name
        // starts.
        assertParseError("Parse error at column 1: Failed to parse 'OR' operator: Expected RPAREN, found 'b'", "OR(a b)");
        assertParseError("Parse error at column 1: Failed to parse 'FOO' operator: operator not supported", "FOO(a)");
        assertParseError("Parse error at column 1: Failed to parse 'SUBQUERY' operator: query operator requires arguments", "SUBQUERY()");
        // A failed cast reports its own column, 6 in TERM(Foo(1)).
        assertParseError("Parse error at column 6: Failed to parse cast 'Foo': cast not supported", "TERM(Foo(1))");
        // A bad parameter value reports the column of the parameter name; slop starts at 12.
        assertParseError("Parse error at column 12: Illegal value for parameter 'slop': Unexpected 'COMMA' token", "NEAR(a, b, slop=,)");
        assertParseError("Parse error at column 2: Expected EOS, found '!'", "a!b");
        // An ideographic space and a form feed separate arguments just as a plain space does.
        assertEquals(parsers.parseQuery("OR(a, b, c)"), parsers.parseQuery("OR(a,\u3000b,\fc)"));
    }
}
