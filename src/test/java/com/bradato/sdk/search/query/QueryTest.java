/*
 * Exercises the query tree: nodes are built in code, written as query language text, and parsed
 * back with QueryParsers, and the parse must equal the built tree. Other tests cover parameter
 * setters and their checks, and node search with getNodes and getFirstNode through a QueryHandler
 * selector. They also cover rewrite and optimize, the indented prettyFormat output, equality with
 * defaults and ignored names, and clones that share no state with their source. The parse and
 * nodes helpers serve every test, and PHRASES selects only PhraseQuery nodes.
 */
package com.bradato.sdk.search.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradato.sdk.geo.DistanceUnits;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.geo.Rectangle;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.sdk.search.query.phrase.PhraseOr;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.util.parser.QueryParsers;
import com.bradato.util.query.QueryHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

class QueryTest {

    private static Query parse(String text) {
        return new QueryParsers().parseQuery(text);
    }

    /**
     * Lists the text of each node the selector picks, in the order getNodes yields them. The tests
     * compare these lists, so the order is part of what they fix.
     */
    private static List<String> nodes(Query query, QueryHandler selector) {
        List<String> result = new ArrayList<>();
        for (Query node : query.getNodes(selector)) {
            result.add(node.toString());
        }
        return result;
    }

    /**
     * Returning null makes getNodes and getFirstNode pass over a node, so only PhraseQuery nodes
     * are picked.
     */
    private static final QueryHandler PHRASES = q -> q instanceof PhraseQuery ? q : null;

    @Test
    void buildsQueriesInCodeAndRendersQueryLanguage() {
        // One tree holds join, composite join, graph, saved filter, query string, access control,
        // shape, geo distance, filter, NOT and boost nodes. A single text round trip then covers
        // each of their writers and the parser.
        JoinQuery join = new JoinQuery(new PhraseQuery("title", "cat"));
        join.addInnerJoin(new FacetQuery("color", "red"), "id", "owner");
        CompositeJoinQuery composite = new CompositeJoinQuery(
                new GraphQuery(new SubQuery(new PhraseQuery("x")), "link", "id"), new SavedFilter("cp://f", "u1"), "key");
        composite.addClause(JoinMode.OUTER, new QueryString("a b"));
        AccessControlQuery acl = new AccessControlQuery(new ShapeQuery("area", new Rectangle(0, 0, 1, 1)),
                new PhraseQuery("acl", "x"), new PhraseQuery("user", "bob"));
        acl.setIdField("id");
        BoostQuery boost = new BoostQuery(new FilterQuery(new GeoDistanceQuery("loc", new Point(1, 2), 5),
                new BooleanNotQuery("spam")), new PhraseQuery("fresh"), new StoredField("rank"));
        BooleanOrQuery or = new BooleanOrQuery(join, composite, acl, boost);
        // Parameters are written after the children, so minimum=2 ends up last inside the OR.
        or.setParameter("minimum", 2);

        String text = or.toString();
        assertEquals("OR(JOIN(title:cat, INNER(color:FACET(red), on=\"id=owner\")), "
                + "COMPOSITEJOIN(GRAPH(SUBQUERY(x), on=\"link=id\"), FROM(SAVEDFILTER(\"cp://f\", uuid=u1)), "
                + "OUTER(QUERY(\"a b\", qlang=advanced)), on=key), "
                + "ACL(area:RECTANGLE((0.0, 0.0), (1.0, 1.0)),acl:x,user:bob,on=\"id\"), "
                + "BOOST(FILTER(loc:DISTANCE(1.0, 2.0, 5.0),NOT(spam)),fresh,FUNCTION(\"rank\")), minimum=2)", text);
        // Parsing the written text must give a tree equal to the one built in code.
        assertEquals(or, parse(text));
    }

    @Test
    void parameterSettersCheckAndNormaliseValues() {
        BooleanOrQuery or = new BooleanOrQuery("a", "b");
        // A negative number and non-numeric text are both refused, with the same message form
        // naming the bad value.
        assertEquals("Unsigned integer required, was -1",
                assertThrows(IllegalArgumentException.class, () -> or.setParameter("minimum", -1)).getMessage());
        assertEquals("Unsigned integer required, was two",
                assertThrows(IllegalArgumentException.class, () -> or.setParameter("minimum", "two")).getMessage());
        // Parameter names match without regard to case, and the text "3" is stored as the integer
        // 3.
        or.setParameter("Minimum", "3");
        assertEquals(3, or.getParameter("minimum"));

        BooleanAndQuery and = new BooleanAndQuery("a", "b");
        // Accepted values are stored lowercase, as the text below shows with score=max.
        and.setParameter("score", "MAX");
        assertEquals("One of 'default, max' required, was sum",
                assertThrows(IllegalArgumentException.class, () -> and.setParameter("score", "sum")).getMessage());
        // "yes" is taken as true, but "maybe" is refused.
        and.setParameter("disableCoord", "yes");
        assertThrows(IllegalArgumentException.class, () -> and.setParameter("disableCoord", "maybe"));
        and.setParameter("boost", "40");
        assertEquals(40, and.getBoost());
        // A non-numeric boost fails with NumberFormatException. Setting boost to null later
        // removes it from the text.
        assertThrows(NumberFormatException.class, () -> and.setParameter("boost", "high"));
        assertEquals("AND(a, b, boost=40, score=max, disableCoord=true)", and.toString());
        and.setParameter("boost", null);
        assertEquals("AND(a, b, score=max, disableCoord=true)", and.toString());

        JoinQuery join = new JoinQuery(new PhraseQuery("a"));
        // Join keys belong on each clause, so setting on for the whole join is refused.
        assertEquals("'on' parameter must be specified per clause",
                assertThrows(IllegalArgumentException.class, () -> join.setParameter("on", "id")).getMessage());
        JoinClause clause = new JoinClause(new PhraseQuery("b"), JoinMode.OUTER);
        // rollup takes a flag or a count: "no" gives limit 0, true gives 100, and a negative count
        // is refused.
        clause.setParameter("rollup", "no");
        assertEquals(0, clause.getRollupLimit());
        clause.setParameter("rollup", true);
        assertEquals(100, clause.getRollupLimit());
        assertThrows(IllegalArgumentException.class, () -> clause.setParameter("rollup", "-5"));
        clause.setBoost(40);
        assertEquals(40, clause.getBoost());
        // A boost of 100 leaves no boost parameter, so 100 acts as the unset value.
        clause.setBoost(100);
        assertFalse(clause.containsParameter("boost"));
        // A key expression with an operator is stored as xon, with the left side marked PRIMARY
        // and the right side FOREIGN.
        clause.setParameter("on", "price < max");
        assertEquals("OUTER(b, xon=\"LT(PRIMARY(price), FOREIGN(max))\", rollup=100)",
                clause.toString());
    }

    @Test
    void renderingChoosesShortOrFullForms() {
        // A plain phrase on a field uses the short field:text form. A phrase built from other
        // phrases is wrapped in PHRASE(...).
        assertEquals("title:cat", new PhraseQuery("title", "cat").toString());
        assertEquals("PHRASE(OR(a, b))", new PhraseQuery(new PhraseOr(new SearchTerm("a"), new SearchTerm("b"))).toString());
        PhraseQuery withQueryText = new PhraseQuery("cat");
        // The query parameter forces the full form, and toString(true) leaves it out again.
        withQueryText.setParameter("query", "cat");
        assertEquals("PHRASE(cat, query=cat)", withQueryText.toString());
        assertEquals("PHRASE(cat)", withQueryText.toString(true));
        BooleanAndQuery empty = new BooleanAndQuery();
        empty.setParameter("minimum", 1);
        // An AND with no children still writes its parameters.
        assertEquals("AND(minimum=1)", empty.toString());
        // A FilterQuery with neither part writes FALSE() for each part.
        assertEquals("FILTER(FALSE(),FALSE())", new FilterQuery().toString());
        assertEquals("DISTANCE(3.0, units=MILES)", new GeoDistanceQuery(3, DistanceUnits.MILES).toString());
        assertEquals("SAVEDFILTER(\"cp://f\")", new SavedFilter("cp://f", null).toString());
        // Surrounding spaces are trimmed from the query text, and the language name is written
        // lowercase.
        assertEquals("QUERY(\"a b\", qlang=simple)", new QueryString("  a b ", "SIMPLE").toString(true));
    }

    @Test
    void rewritesSearchesOptimizesAndFormatsQueryTrees() {
        Query tree = parse("AND(title:cat, OR(dog, fish), NOT(bird))");
        // Nodes come in document order, and the phrase inside NOT is found too.
        assertEquals(List.of("title:cat", "dog", "fish", "bird"), nodes(tree, PHRASES));
        assertEquals("OR(dog, fish)", tree.getFirstNode(q -> q instanceof BooleanOrQuery ? q : null).toString());

        Query copy = tree.clone();
        assertEquals(tree, copy);
        // Dropping dog leaves an OR with one child, and that child replaces it, giving fish in the
        // result.
        Query rewritten = copy.rewrite(q -> "dog".equals(q.toString()) ? null : q);
        assertEquals("AND(title:cat, fish, NOT(bird))", rewritten.toString());
        // Rewriting the clone leaves the source tree as it was.
        assertEquals("AND(title:cat, OR(dog, fish), NOT(bird))", tree.toString());

        tree.setLocale(Locale.GERMANY);
        assertEquals(Locale.GERMANY, tree.getLocale());
        tree.setBoost(50);
        tree.setParameter("query", "cats");
        // Each level indents two spaces. Parameters follow the children as name = value lines, and
        // the locale is written as language.
        assertEquals("AND(\n  title:cat\n  OR(\n    dog\n    fish\n  )\n  NOT(\n    bird\n  )\n"
                + "  boost = 50\n  language = de_DE\n  query = cats\n)\n", tree.prettyFormat());
        // boost is listed before minimum even though the text gave minimum first.
        assertEquals("OR(\n  red\n  blue\n  boost = 20\n  minimum = 2\n)\n",
                parse("OR(red, blue, minimum=2, boost=20)").prettyFormat());
        assertEquals("GRAPH(\n  a\n  depth = 3\n)\n", parse("GRAPH(a, depth=3)").prettyFormat());
    }

    @Test
    void rewriteVisitsChildrenOnlyOfKeptNodesAndOptimizesWhenOneIsDropped() {
        List<String> seen = new ArrayList<>();
        Query replaced = parse("AND(a, OR(b, c))").rewrite(q -> {
            seen.add(q.toString());
            // Because the OR is replaced, its children b and c are never passed to the handler, as
            // the seen list shows.
            return q instanceof BooleanOrQuery ? new PhraseQuery("z") : q;
        });
        assertEquals("AND(a, z)", replaced.toString());
        assertEquals(List.of("AND(a, OR(b, c))", "a", "OR(b, c)"), seen);
        // Dropping a leaves one child, so the OR replaces the AND. With two children left, the AND
        // stays.
        assertEquals("OR(b, c)", parse("AND(a, OR(b, c))").rewrite(q -> "a".equals(q.toString()) ? null : q).toString());
        assertEquals("AND(b, c)", parse("AND(a, b, c)").rewrite(q -> "a".equals(q.toString()) ? null : q).toString());

        BooleanAndQuery oneLevel = (BooleanAndQuery) parse("AND(a, OR(a, b))");
        // rewriteChildren hands only the direct children to the handler, so the a inside the OR is
        // kept.
        oneLevel.rewriteChildren(q -> q instanceof PhraseQuery ? new PhraseQuery("x") : q);
        assertEquals("AND(x, OR(a, b))", oneLevel.toString());

        // An AND with no children optimizes to null.
        assertNull(new BooleanAndQuery().optimize());
        BooleanOrQuery single = new BooleanOrQuery(new PhraseQuery("a"));
        single.setBoost(30);
        single.setParameter("minimum", 1);
        // The OR's boost and minimum move onto its single phrase, which then needs the PHRASE(...)
        // form.
        assertEquals("PHRASE(a, boost=30, minimum=1)", single.optimize().toString());
        // A filter without a filter part, a boost without a boosting part and a join without
        // clauses each reduce to their query.
        assertEquals("a", new FilterQuery(new PhraseQuery("a"), null).optimize().toString());
        assertEquals("a", new BoostQuery(new PhraseQuery("a")).optimize().toString());
        assertEquals("a", new JoinQuery(new PhraseQuery("a")).optimize().toString());
        // An ACL with a null list, a blank query string and an empty composite join each reduce to
        // null.
        assertNull(new AccessControlQuery(new PhraseQuery("a"), null).optimize());
        assertNull(new QueryString("   ").optimize());
        assertNull(new CompositeJoinQuery().optimize());
    }

    @Test
    void prettyFormPutsEveryNodeOnItsOwnLines() {
        // Parameters of a nested node such as CIRCLE are indented inside that node.
        assertEquals("AND(\n  title:cat\n  loc:CIRCLE(\n    (1.0, 2.0), 3.0\n    boost = 20\n  )\n)\n",
                parse("AND(title:cat, loc:CIRCLE((1,2),3, boost=20))").prettyFormat());
        assertEquals("BOOST(\n  a\n  FUNCTION(\"rank\")\n  method = product\n)\n",
                parse("BOOST(a,FUNCTION(\"rank\"), method=product)").prettyFormat());
        assertEquals("ACL(\n  a\n  c\n  on=id\n)\n", parse("ACL(a,b,c,on=\"id\")").prettyFormat());

        // Dropping the JOIN's base query leaves FALSE() in its place instead of removing the JOIN.
        Query rootDropped = parse("JOIN(a, INNER(b, on=id))").rewrite(q -> "a".equals(q.toString()) ? null : q);
        assertEquals("JOIN(FALSE(), INNER(b, on=\"id\"))", rootDropped.toString());
        // Each node with missing parts pretty-prints as FALSE() when nested, including the JOIN
        // whose base was dropped.
        for (Query empty : List.of(new SubQuery(), new BooleanNotQuery(), new BoostQuery(),
                new CompositeJoinQuery(), new FilterQuery(), new GraphQuery(), new AccessControlQuery(), rootDropped)) {
            assertEquals("AND(\n  FALSE()\n  b\n)\n", new BooleanAndQuery(empty, new PhraseQuery("b")).prettyFormat());
        }
    }

    @Test
    void textOfLinkFieldsJoinKeysAndSpacedFieldNamesReadsBackEqual() {
        // The quotes around chocolate are not needed on output, while the dotted link field is
        // quoted so it reads back.
        Query graph = parse("GRAPH(categories:\"chocolate\", on=product.id)");
        assertEquals("GRAPH(categories:chocolate, on=\"product.id\")", graph.toString());
        assertEquals(graph, parse(graph.toString()));

        JoinQuery join = new JoinQuery(new PhraseQuery("a"));
        join.addInnerJoin(new PhraseQuery("b"), "id", "id");
        assertEquals("JOIN(a, INNER(b, on=\"id=id\"))", join.toString());
        assertEquals("JOIN(\n  a\n  INNER(\n    b\n    on = \"id=id\"\n  )\n)\n", join.prettyFormat());
        assertEquals(join, parse(join.toString()));

        // Field names containing a space are quoted at the start of the text so the parser reads
        // back the whole name.
        for (Query fielded : List.of(new PhraseQuery("my title", "cat"), new GeoDistanceQuery("my loc", new Point(1, 2), 5),
                new ShapeQuery("my area", new Rectangle(0, 0, 1, 1)))) {
            assertTrue(fielded.toString().startsWith("\"my "), fielded.toString());
            assertEquals(fielded, parse(fielded.toString()));
        }
    }

    @Test
    void equalsUsesDefaultsAndIgnoredParameters() {
        PhraseQuery plain = new PhraseQuery("t", "x");
        PhraseQuery tokenized = new PhraseQuery("t", "x");
        tokenized.setParameter("tokenize", true);
        // Plain equals treats tokenize=true as a default and ignores it.
        assertEquals(plain, tokenized);
        // The second argument of equals gives default values. With null, tokenize counts; with a
        // map naming tokenize=true, it is ignored again.
        assertFalse(tokenized.equals(plain, null));
        assertTrue(tokenized.equals(plain, Map.of("tokenize", true)));

        QueryString simple = new QueryString("x", "simple");
        QueryString advanced = new QueryString("x", "advanced");
        assertNotEquals(simple, advanced);
        // The third argument names parameters to ignore. Ignoring query still leaves the two
        // languages different.
        assertFalse(simple.equals(advanced, null, "query"));

        PhraseQuery boosted = new PhraseQuery("t", "x");
        boosted.setBoost(20);
        assertNotEquals(plain, boosted);
        // Both child order and the operator count toward equality.
        assertNotEquals(new BooleanAndQuery("a", "b"), new BooleanAndQuery("b", "a"));
        assertNotEquals(new BooleanAndQuery("a", "b"), new BooleanOrQuery("a", "b"));
    }

    @Test
    void parameterIteratorRemovesEveryEntry() {
        PhraseQuery query = new PhraseQuery("x");
        query.setParameter("a", 1);
        query.setParameter("b", 2);
        query.setParameter("c", 3);
        Iterator<Map.Entry<String, Object>> iter = query.parameters();
        iter.next();
        iter.remove();
        // A second remove without a next in between throws, as java.util.Iterator requires.
        assertThrows(IllegalStateException.class, iter::remove);
        while (iter.hasNext()) {
            iter.next();
            iter.remove();
        }
        assertFalse(query.containsParameters());
        assertEquals("x", query.toString());
    }

    @Test
    void compositeJoinAndFilterOfferEveryNodeToTheSelector() {
        CompositeJoinQuery composite = new CompositeJoinQuery(new PhraseQuery("a"), new PhraseQuery("b"), "key");
        composite.addClause(JoinMode.INNER, new PhraseQuery("c"));
        QueryHandler any = q -> q;
        // An accept-all selector gets the composite itself first, then its base, filter and clause
        // queries.
        assertSame(composite, composite.getFirstNode(any));
        assertEquals(List.of(composite.toString(), "a", "b", "c"), nodes(composite, any));

        FilterQuery filter = new FilterQuery(new PhraseQuery("q"), new PhraseQuery("f"));
        // The filter part is offered to the selector after the query part.
        assertEquals(List.of("q", "f"), nodes(filter, PHRASES));
        assertEquals("f", filter.getFirstNode(q -> "f".equals(q.toString()) ? q : null).toString());
    }

    @Test
    void accessControlTextKeepsUnsecuredZones() {
        AccessControlQuery acl = new AccessControlQuery(new PhraseQuery("q"), new PhraseQuery("acl"), new PhraseQuery("user"));
        acl.setParameter("unsecuredZones", "public, news");
        // The comma list is split and each item trimmed. The text writes it back quoted, with no
        // spaces.
        assertEquals(List.of("public", "news"), acl.getUnsecuredZones());
        assertEquals("ACL(q,acl,user,unsecuredZones=\"public,news\")", acl.toString());
        assertEquals(acl, parse(acl.toString()));
    }

    @Test
    void parameterValuesReadBackEqual() {
        BooleanAndQuery and = new BooleanAndQuery("a", "b");
        and.setParameter("x", "true");
        // The string "true" is quoted so it reads back as text, not as a boolean.
        assertEquals("AND(a, b, x=\"true\")", and.toString());
        assertEquals(and, parse(and.toString()));
        // A Date parameter must also survive the text round trip.
        and.setParameter("x", new Date(1234567890123L));
        assertEquals(and, parse(and.toString()));
    }

    @Test
    void equalQueriesHashAlikeAndCompareEveryValue() {
        Query xy = parse("AND(a, b, x=1, y=2)");
        // Parameter order does not matter, and quoted=true and wildcard=false are left out of the
        // comparison.
        Query yx = parse("AND(a, b, y=2, x=1, quoted=true, wildcard=false)");
        assertEquals(xy, yx);
        assertEquals(xy.hashCode(), yx.hashCode());
        assertTrue(new HashSet<>(List.of(xy)).contains(yx));
        // A parameter named query is ignored in equality whatever its case, and so is
        // wildcard=false.
        assertEquals(parse("AND(a, b)"), parse("AND(a, b, Query=x)"));
        assertEquals(parse("AND(a, b)"), parse("AND(a, b, Wildcard=false)"));
        Locale saved = Locale.getDefault();
        try {
            // In the Turkish locale, lowercasing ID gives a dotless i. Equal hashes here show that
            // folding the name's case does not follow the default locale.
            Locale.setDefault(new Locale("tr", "TR"));
            assertEquals(parse("AND(a, b, id=1)").hashCode(), parse("AND(a, b, ID=1)").hashCode());
        } finally {
            Locale.setDefault(saved);
        }

        JoinClause unset = new JoinClause(new PhraseQuery("b"), JoinMode.INNER);
        JoinClause none = unset.clone();
        // A clause with minimum unset equals one with minimum 1, but not one with minimum 0.
        none.setMinimum(0);
        assertNotEquals(unset, none);
        none.setMinimum(1);
        assertEquals(unset, none);

        PhraseQuery red = new PhraseQuery("f", "red");
        PhraseQuery tagged = new PhraseQuery("f", "red");
        tagged.setParameter("tag", "t1");
        // Names given to ignore are also ignored in children, so the tag on the filter's phrase
        // does not count.
        assertTrue(new FilterQuery(new PhraseQuery("a"), red).equals(new FilterQuery(new PhraseQuery("a"), tagged), null, "tag"));
    }

    @Test
    void valuesAreKeptOnOptimizeAndNotSharedByClones() {
        // The single-child AND passes boost and x onto its phrase.
        assertEquals("PHRASE(a, boost=50, x=1)", parse("AND(a, boost=50, x=1)").optimize().toString());
        PhraseQuery target = new PhraseQuery("c");
        // setParameters copies the parameters of another query, here boost 50.
        target.setParameters(parse("AND(a, b, boost=50)"));
        assertEquals(50, target.getBoost());

        FacetQuery facet = new FacetQuery("color", "red");
        // Changes made through a clone's term or center must not reach the original.
        facet.clone().getTerm().setBoost(50);
        assertEquals("color:FACET(red)", facet.toString());
        GeoDistanceQuery near = new GeoDistanceQuery("loc", new Point(1, 2), 5);
        near.clone().getCenter().setX(9);
        assertEquals("loc:DISTANCE(1.0, 2.0, 5.0)", near.toString());

        JoinClause clause = new JoinClause(new PhraseQuery("b"), JoinMode.INNER);
        clause.setAlias("x");
        // Setting alias to null clears the alias that setAlias stored.
        clause.setParameter("alias", null);
        assertNull(clause.getAlias());
    }
}
