/*
 * Scores how a field matches a phrase as a FLOAT, under a score mode that falls back to
 * DEFAULT_SCORE_MODE when none or null is given. The mode takes part in equalsIgnoreAlias, and
 * toString writes it only when it differs from the default.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.relevancy.ScoreMode;

/**
 * A field expression that returns the score returned when a particular field is compared to a
 * particular phrase.
 *
 */
public final class PhraseScore extends PhraseExpression {
    public static ScoreMode DEFAULT_SCORE_MODE = ScoreMode.TFIDF;

    private ScoreMode scoreMode = DEFAULT_SCORE_MODE;

    public PhraseScore(String field, Phrase phrase) {
        super(field, phrase);
    }

    public PhraseScore(String field, Phrase phrase, ScoreMode scoreMode) {
        super(field, phrase);
        setScoreMode(scoreMode);
    }

    public ScoreMode getScoreMode() {
        return(this.scoreMode);
    }

    public void setScoreMode(ScoreMode value) {
        this.scoreMode = (value != null) ? value : DEFAULT_SCORE_MODE;
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        return(SchemaField.Type.FLOAT);
    }

    @Override
    public boolean equalsIgnoreAlias(FieldExpression other) {
        if (other instanceof PhraseScore && super.equalsIgnoreAlias(other)) {
            PhraseScore o = (PhraseScore)other;
            return(this.scoreMode == o.scoreMode);
        } else {
            return(false);
        }
    }

    @Override
    protected void appendParameters(StringBuilder buffer) {
        // The mode is appended after a comma only when it differs from DEFAULT_SCORE_MODE, so an
        // explicit default and an omitted mode print the same text.
        if (this.scoreMode != DEFAULT_SCORE_MODE) {
            buffer.append(", ").append(this.scoreMode);
        }
    }

    @Override
    public int hashCode() {
        return(super.hashCode());
    }

}
