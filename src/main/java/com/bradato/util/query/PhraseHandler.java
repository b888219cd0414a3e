package com.bradato.util.query;

import com.bradato.sdk.search.query.phrase.Phrase;

/**
 * Interface for rewriting phrases.
 */
public interface PhraseHandler {

    /**
     * Returns the phrase to use in place of the given one.
     */
    Phrase handlePhrase(Phrase phrase);

}
