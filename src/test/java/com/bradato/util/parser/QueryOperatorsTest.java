/*
 * Builds a private operator registry from the shared one and registers extra names for existing
 * query, phrase, cast and scope operators. It then checks that a QueryParsers subclass uses these
 * names together with a default search field, while the shared registry and a plain parser stay
 * unchanged. A second test checks that a parameter given on CONTEXT reaches each geo shape,
 * distance and term query below it.
 */
package com.bradato.util.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bradato.sdk.search.query.Query;

import org.junit.jupiter.api.Test;

class QueryOperatorsTest {

    @Test
    void extendsTheLanguageWithOperatorsAndADefaultField() {
        // Starting from the shared instance keeps every built-in operator; the additions go only
        // into this copy.
        QueryOperators operators = new QueryOperators(QueryOperators.getInstance());
        operators.addQueryOperator(new QueryOperators.OrQueryOperator(), "Either");
        operators.addPhraseOperator(new QueryOperators.NearOperator(), "Close");
        operators.addCastOperator(new QueryOperators.CircleCastOperator(), "Round");
        operators.addScopeOperator(new QueryOperators.ScopeTermOperator(), "Inside");
        QueryParsers parsers = new QueryParsers(operators) {
            @Override
            public String getDefaultSearchField() {
                return "body";
            }
        };
        // Terms with no field get the default field body while title:b keeps its own, and the
        // added name renders as the operator it maps to.
        assertEquals("OR(body:a, title:b)", parsers.parseQuery("either(a, title:b)").toString());
        assertEquals("body:NEAR(a, NEAR(b, c))", parsers.parseQuery("NEAR(a, Close(b, c))").toString());
        // The cast's numbers render as doubles, and the whole term is quoted under body.
        assertEquals("body:\"CIRCLE((1.0, 2.0), 3.0)\"", parsers.parseQuery("TERM(ROUND((1, 2), 3))").toString());
        assertEquals("body:NEAR(a, p:b)", parsers.parseQuery("NEAR(a, inside(p):b)").toString());
        // names are found in five spellings only, and the shared registry is left alone
        assertThrows(IllegalArgumentException.class, () -> parsers.parseQuery("eITHER(a)"));
        assertNull(QueryOperators.getInstance().getQueryOperator("Either"));
        // A parser built without arguments has no default field, so a stays unscoped.
        assertEquals("OR(a, title:b)", new QueryParsers().parseQuery("OR(a, title:b)").toString());
    }

    @Test
    void scopeParametersReachShapeAndDistanceQueries() {
        QueryParsers parsers = new QueryParsers();
        for (String text : new String[] {"CIRCLE((1,2), 3)", "RECTANGLE((0,0),(1,1))", "POLYGON((0,0),(1,0),(1,1))",
                "ELLIPSE((1,2), 3, 2)", "DISTANCE(5)", "DISTANCE()", "TERM(red)"}) {
            Query query = parsers.parseQuery("CONTEXT(geo, x=1):" + text);
            // The parameter is read back as the Long 1, whatever the query type below the context.
            assertEquals(1L, query.getParameter("x"), text);
        }
    }
}
