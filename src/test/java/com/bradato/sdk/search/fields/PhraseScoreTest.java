/*
 * Checks that a null score mode becomes TFIDF. That mode is left out of the text and equals the
 * two-argument constructor, while a non-default mode such as BM11 is written after the phrase.
 */
package com.bradato.sdk.search.fields;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.sdk.search.relevancy.ScoreMode;

import org.junit.jupiter.api.Test;

class PhraseScoreTest {

    @Test
    void nullScoreModeFallsBackToTheDefault() {
        PhraseScore score = new PhraseScore("title", new SearchTerm("cat"), null);
        assertEquals(ScoreMode.TFIDF, score.getScoreMode());
        assertEquals("PHRASESCORE(title:cat)", score.toString());
        assertEquals(new PhraseScore("title", new SearchTerm("cat")), score);
        assertEquals("PHRASESCORE(title:cat, BM11)", new PhraseScore("title", new SearchTerm("cat"), ScoreMode.BM11).toString());
    }
}
