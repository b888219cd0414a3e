package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.query.phrase.Phrase;

/**
 * A field expression that is true if a field contains a phrase, or false otherwise.
 *
 */
public final class PhraseMatch extends PhraseExpression {
    public PhraseMatch(String field, Phrase phrase) {
        super(field, phrase);
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        // The result is always BOOLEAN because the expression tests whether the phrase is present,
        // not how well it scores.
        return(SchemaField.Type.BOOLEAN);
    }

    @Override
    public boolean equalsIgnoreAlias(FieldExpression other) {
        // The type check keeps a PhraseMatch from equalling a PhraseScore with the same field and
        // phrase, which the base check alone would allow.
        return(other instanceof PhraseMatch && super.equalsIgnoreAlias(other));
    }

    @Override
    public int hashCode() {
        return(super.hashCode());
    }

}
