/*
 * Checks QueryTraverser. rewriteAll visits the main query, then the boost queries, then the
 * filters of a QueryRequest. For each node, a subclass's rewriteQuery sees whether the node sits
 * under a NOT, the locale set by a language parameter above it, and the parameters of enclosing
 * queries. Returning null from rewriteQuery removes the node, and setLocale writes back into the
 * language parameter.
 */
package com.bradato.util.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.util.parser.QueryParsers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class QueryTraverserTest {

    @Test
    void traverserSeesParentsAndRewritesEveryQueryOfARequest() {
        List<String> seen = new ArrayList<>();
        QueryTraverser traverser = new QueryTraverser() {
            @Override
            protected Query rewriteQuery(Query query) {
                if (query instanceof PhraseQuery) {
                    seen.add(query + " excluded=" + isExcluded() + " locale=" + getLocale()
                            + " minimum=" + getParameter("minimum", -1));
                    // Returning null drops the node from its parent, or from the request's list
                    // when the node is top-level.
                    return query.toString().equals("drop") ? null : query;
                }
                return query;
            }

            @Override
            protected Locale getDefaultLocale() {
                return Locale.ENGLISH;
            }
        };
        QueryParsers parsers = new QueryParsers();
        QueryRequest request = new QueryRequest();
        request.setQuery(parsers.parseQuery("AND(a, NOT(OR(b, drop, minimum=1)), language=de)"));
        request.getFilters().add(parsers.parseQuery("drop"));
        request.getBoostQueries().add(parsers.parseQuery("NOT(NOT(c))"));

        traverser.rewriteAll(request);
        // The dropped term leaves OR with only b, and its parameter is kept.
        assertEquals("AND(a, NOT(OR(b, minimum=1)), language=de)", request.getQuery().toString());
        assertEquals(List.of(), request.getFilters());
        // b and drop lie under one NOT, so they are excluded, while c lies under two and is not;
        // minimum=1 is seen only inside the OR, and the de locale only inside the main query.
        assertEquals(List.of(
                "a excluded=false locale=de minimum=-1",
                "b excluded=true locale=de minimum=1",
                "drop excluded=true locale=de minimum=1",
                "c excluded=false locale=en minimum=-1",
                "drop excluded=false locale=en minimum=-1"), seen);
        // After traversal the locale is back to the default.
        assertEquals(Locale.ENGLISH, traverser.getLocale());
    }

    @Test
    void localeParametersReadAndWriteTheLocaleText() {
        List<Locale> seen = new ArrayList<>();
        QueryTraverser traverser = new QueryTraverser() {
            @Override
            protected Query rewriteQuery(Query query) {
                // The parameter text de_DE is read as Locale.GERMANY.
                seen.add(getParameter("language", (Locale) null));
                // setLocale writes the new locale into the language parameter, so the returned
                // query carries fr_FR.
                setLocale(Locale.FRANCE);
                return query;
            }
        };
        QueryParsers parsers = new QueryParsers();
        Query query = traverser.rewrite(parsers.parseQuery("PHRASE(a, language=de_DE)"));
        assertEquals(List.of(Locale.GERMANY), seen);
        assertEquals(parsers.parseQuery("PHRASE(a, language=fr_FR)"), query);
    }
}
