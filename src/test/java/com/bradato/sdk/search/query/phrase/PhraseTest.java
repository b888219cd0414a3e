/*
 * Exercises the phrase tree inside a query: building phrases, writing them in short or operator
 * form, parameter handling, equality, clones and rewriting with a PhraseHandler. UPPER_B and
 * DROP_B are the handlers used for rewrite. Several checks compare the text before and after a
 * rewrite to show that rewrite builds new phrases and leaves the source as it was.
 */
package com.bradato.sdk.search.query.phrase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.bradato.sdk.search.query.phrase.AnchorFilter.AnchorMode;
import com.bradato.sdk.token.TokenAnnotation;
import com.bradato.util.query.PhraseHandler;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PhraseTest {

    private static SearchTerm term(String text) {
        return new SearchTerm(text);
    }

    /** Replaces the term "b" with "B". */
    private static final PhraseHandler UPPER_B = phrase ->
        phrase instanceof SearchTerm && "b".equals(((SearchTerm) phrase).getText()) ? term("B") : phrase;

    /** Removes the term "b". */
    private static final PhraseHandler DROP_B = phrase ->
        phrase instanceof SearchTerm && "b".equals(((SearchTerm) phrase).getText()) ? null : phrase;

    @Test
    void phrasesAreBuiltRenderedAndRewritten() {
        assertEquals("NEAR(a, b, distance=5)", PhraseNear.near(term("a"), term("b"), 5).toString());
        Phrase tree = new PhraseNot(
            PhraseNear.phrase(term("a"), new PhraseOr(term("b"), new WildcardTerm(term("c*")))),
            new PhraseNotIn(new ScopeFilter(new ScopeTerm("title"), term("b")), new TermRange(1, 9)));
        // phrase() builds a PhraseNear that is written as PHRASE, and the scope filter on title is
        // written title:b.
        assertEquals("ANDNOT(PHRASE(a, OR(b, WILDCARD(c*))), NOTIN(title:b, [1 TO 9]))", tree.toString());
        assertEquals("ANDNOT(PHRASE(a, OR(B, WILDCARD(c*))), NOTIN(title:B, [1 TO 9]))", tree.rewrite(UPPER_B).toString());
        assertEquals("ANDNOT(PHRASE(a, OR(b, WILDCARD(c*))), NOTIN(title:b, [1 TO 9]))", tree.toString());
        // Dropping b empties the scope filter, and the ANDNOT reduces to its include part. The OR
        // keeps its single WILDCARD child instead of being replaced by it.
        assertEquals("PHRASE(a, OR(WILDCARD(c*)))", tree.rewrite(DROP_B).toString());
    }

    @Test
    void termsWriteTheirShortFormOrTheOperatorForm() {
        SearchTerm cat = term("cat");
        cat.setBoost(50);
        // With only a boost, the term keeps the short form. A boost of 100 is the unset value, so
        // setting it to "100" removes the ^.
        assertEquals("cat^50", cat.toString());
        cat.setParameter("boost", "100");
        assertEquals("cat", cat.toString());
        SearchTerm dog = term("dog");
        dog.setAnnotation(TokenAnnotation.STEM);
        dog.setStartOffset(3);
        dog.setEndOffset(6);
        dog.setBoost(7);
        // An annotation or offsets force the TERM(...) form, and toString with true leaves the
        // offsets out.
        assertEquals("TERM(dog, STEM, startOffset=3, endOffset=6, boost=7)", dog.toString());
        StringBuilder compact = new StringBuilder();
        dog.toString(compact, true);
        assertEquals("TERM(dog, STEM, boost=7)", compact.toString());
        // Text containing a space is quoted.
        assertEquals("\"hello world\"", term("hello world").toString());

        FuzzyTerm fuzzy = new FuzzyTerm(term("kat"));
        // The fuzzy similarity shows even at 50, and any other parameter switches the term to the
        // FUZZY(...) form.
        assertEquals("kat~50", fuzzy.toString());
        fuzzy.setSimilarity(70);
        fuzzy.setBoost(20);
        assertEquals("kat~70^20", fuzzy.toString());
        fuzzy.setParameter("x", 1);
        assertEquals("FUZZY(kat, similarity=70, boost=20, x=1)", fuzzy.toString());
        WildcardTerm all = WildcardTerm.matchAll();
        assertEquals("MATCHALL()", all.toString());
        all.setBoost(3);
        // A boost turns the match-all form into a wildcard of *.
        assertEquals("WILDCARD(*, boost=3)", all.toString());

        // Open ranges use comparison forms. {1 TO 2] has an exclusive lower and an inclusive upper
        // bound, a null lower bound with an exclusive upper gives <5, a null upper bound gives >=,
        // and a range with no bounds writes DATE() for each.
        assertEquals("{1 TO 2] <5 >=a RANGE(DATE(), DATE()) >=1970-01-01T00:00:00",
            new TermRange(1, 2, false, true) + " " + new TermRange(null, 5, true, false) + " "
            + new TermRange("a", null) + " " + new TermRange() + " " + new TermRange(new Date(0), null));
        TermRange range = new TermRange(1, null);
        range.setParameter("includeLower", "false");
        range.setBoost(2);
        // Once parameters are present, the full RANGE form is used and the missing upper bound is
        // written DATE().
        assertEquals("RANGE(1, DATE(), includeLower=false, boost=2)", range.toString());

        ScopeTerm scope = new ScopeTerm("title");
        scope.setParameter("mode", "x");
        // A scope term with parameters is written in SCOPE(...) form before the colon.
        assertEquals("SCOPE(title, mode=x):PHRASE(a, b)", new ScopeFilter(scope, PhraseNear.phrase("a", "b")).toString());
        assertEquals("BOOST(a, SCOPE(b)) REGEX(a.*b) STARTSWITH(a)",
            new ScopeBoost(term("a"), new ScopeTerm("b")) + " " + new RegexTerm("a.*b") + " "
            + new AnchorFilter(AnchorMode.STARTSWITH, term("a")));
    }

    @Test
    void nearKindAndParametersFollowDistanceOrderAndMinimum() {
        // near and onear without a distance write no distance, and an ordered near with distance 0
        // is the same as phrase.
        assertEquals("NEAR(a, b) ONEAR(a, b) PHRASE(a, b) REQUIREALL(a, b) PHRASE(a, b)",
            PhraseNear.near("a", "b") + " " + PhraseNear.onear("a", "b") + " " + PhraseNear.phrase("a", "b") + " "
            + PhraseNear.requireAll("a", "b") + " " + PhraseNear.onear(term("a"), term("b"), 0));
        PhraseNear near = PhraseNear.near("a", "b");
        // Names match without regard to case. A Date is written in ISO form, and the string
        // "false" is quoted so it is not read as a boolean.
        near.setParameter("Distance", "3");
        near.setParameter("minimum", 1);
        near.setParameter("flag", true);
        near.setParameter("when", new Date(0));
        near.setParameter("text", "false");
        assertEquals("NEAR(a, b, distance=3, minimum=1, flag=true, when=1970-01-01T00:00:00, text=\"false\")", near.toString());
        // A negative distance becomes REQUIRE_ALL_DISTANCE, which writes REQUIREALL and no
        // distance.
        near.setParameter("distance", -7);
        assertEquals(PhraseNear.REQUIRE_ALL_DISTANCE, near.getDistance());
        near.setParameter("minimum", null);
        assertEquals("REQUIREALL(a, b, flag=true, when=1970-01-01T00:00:00, text=\"false\")", near.toString());
        assertThrows(NumberFormatException.class, () -> near.setParameter("distance", "far"));
    }

    @Test
    void parameterIteratorRemovesAndEqualityIgnoresOrderAndCase() {
        SearchTerm a = term("q");
        a.setParameter("x", 1);
        a.setParameter("y", 2);
        a.setParameter("z", 3);
        Iterator<Map.Entry<String, Object>> it = a.parameters();
        // A remove before any next throws, and so does a second remove after a single next.
        assertThrows(IllegalStateException.class, it::remove);
        it.next();
        it.next();
        it.remove();
        assertThrows(IllegalStateException.class, it::remove);
        // After y is removed, the iterator goes on to z.
        assertEquals("z", it.next().getKey());
        it.remove();
        assertFalse(it.hasNext());
        assertEquals("TERM(q, x=1)", a.toString());
        it = a.parameters();
        it.next();
        it.remove();
        assertEquals("q", a.toString());

        a.setParameter("x", 1);
        a.setParameter("Y", 2);
        SearchTerm b = term("q");
        b.setParameter("y", 2);
        b.setParameter("X", 1);
        // Parameter names compare without case and in any order, and equal terms hash alike.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        // Setting a value to null removes the entry, so b then lacks x. Both directions of equals
        // are checked.
        b.setParameter("x", null);
        assertNotEquals(a, b);
        assertNotEquals(b, a);
        // The upper inclusive flag does not count when there is no upper bound, but the lower flag
        // does.
        assertEquals(new TermRange(5, null, true, true), new TermRange(5, null, true, false));
        assertNotEquals(new TermRange(5, null, true, true), new TermRange(5, null, false, true));
    }

    @Test
    void clonesShareNoChildrenOrParameters() {
        PhraseNear near = PhraseNear.phrase("a", "b");
        near.setParameter("k", 1);
        PhraseNear copy = near.clone();
        assertEquals(near, copy);
        ((SearchTerm) copy.getTerms().get(0)).setBoost(5);
        copy.setParameter("k", 2);
        copy.addTerm("c");
        assertEquals("PHRASE(a, b, k=1)", near.toString());

        PhraseNot not = new PhraseNot(term("a"), term("b"));
        PhraseNot notCopy = not.clone();
        ((SearchTerm) notCopy.getExcludePhrase()).setBoost(3);
        assertEquals("ANDNOT(a, b)", not.toString());
        ScopeFilter filter = new ScopeFilter(new ScopeTerm("s"), term("a"));
        assertEquals(filter, filter.clone());
        assertEquals(filter.hashCode(), filter.clone().hashCode());

        Date date = new Date(0);
        TermRange range = new TermRange(date, null);
        TermRange rangeCopy = range.clone();
        // The clone keeps its own date, so changing the Date after cloning leaves the clone's text
        // at the epoch.
        date.setTime(86400000L);
        assertEquals(">=1970-01-01T00:00:00", rangeCopy.toString());
    }

    @Test
    void rewriteKeepsSettingsDropsEmptiedPhrasesAndMergesOrs() {
        PhraseNear near = PhraseNear.near(term("a"), term("b"), 3);
        near.setMinimum(2);
        near.setParameter("p", 1);
        // Rewriting keeps the distance, the minimum and the parameters.
        assertEquals("NEAR(a, B, distance=3, minimum=2, p=1)", near.rewrite(UPPER_B).toString());
        // When no child changes, rewrite returns the same instance.
        assertSame(near, near.rewrite(phrase -> phrase));
        // An OR whose only child is dropped becomes null.
        assertNull(new PhraseOr(term("b")).rewrite(DROP_B));

        // An ANDNOT whose include part is dropped becomes null, while dropping the exclude part of
        // a NOTIN leaves the include part.
        assertNull(new PhraseNot(term("b"), term("a")).rewrite(DROP_B));
        assertEquals("a", new PhraseNotIn(term("a"), term("b")).rewrite(DROP_B).toString());
        PhraseNot not = new PhraseNot(term("a"), term("b"));
        not.setParameter("p", 1);
        assertEquals("ANDNOT(a, B, p=1)", not.rewrite(UPPER_B).toString());
        // For a ScopeBoost, losing the boost part leaves the base, and losing the base leaves
        // nothing.
        assertEquals("a", new ScopeBoost(term("a"), term("b")).rewrite(DROP_B).toString());
        assertNull(new ScopeBoost(term("b"), term("a")).rewrite(DROP_B));
        // An anchor whose child is dropped is gone too.
        assertNull(new AnchorFilter(AnchorMode.ENDSWITH, term("b")).rewrite(DROP_B));
        assertEquals("ENDSWITH(B)", new AnchorFilter(AnchorMode.ENDSWITH, term("b")).rewrite(UPPER_B).toString());

        // rewriteChildren hands the handler the direct children only
        Phrase nested = new ScopeFilter(new ScopeTerm("s"), new PhraseOr(term("a"), term("b")));
        // The handler sees the scope term and the OR, neither of which is b, so the same instance
        // comes back.
        assertSame(nested, nested.rewriteChildren(UPPER_B));
        assertEquals("s:OR(a, B)", nested.rewrite(UPPER_B).toString());

        // a child OR merges into its parent OR unless either one has parameters
        PhraseHandler bToOr = phrase ->
            phrase instanceof SearchTerm && "b".equals(((SearchTerm) phrase).getText()) ? new PhraseOr("x", "y") : phrase;
        PhraseOr or = new PhraseOr("a", "b");
        assertEquals("OR(a, x, y)", or.rewrite(bToOr).toString());
        or.setBoost(2);
        // With a boost on the parent, the OR returned by the handler stays nested.
        assertEquals("OR(a, OR(x, y), boost=2)", or.rewrite(bToOr).toString());
    }
}
