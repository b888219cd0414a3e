package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.ObjectUtils;

/**
 * Converts the input to a collation key, so that values sort in the order of a language rather
 * than by character code. It renders as <code>COLLATE(x)</code>, followed by the strength and the
 * decomposition when they are not the defaults, e.g. <code>COLLATE(title, PRIMARY, CANONICAL)</code>.
 */
public class Collate extends UnaryFieldExpression {

    /**
     * Which differences between characters are significant, as for {@link java.text.Collator}.
     */
    public enum Strength {
        /**
         * Only base letters differ, e.g. "a" and "b"; accents and case are ignored.
         */
        PRIMARY,
        /**
         * Accents are significant as well, e.g. "a" and "a" with an acute accent.
         */
        SECONDARY,
        /**
         * Case is significant as well, e.g. "a" and "A". This is the default.
         */
        TERTIARY,
        /**
         * All differences are significant.
         */
        IDENTICAL,
    }

    /**
     * How characters are decomposed before comparing, as for {@link java.text.Collator}.
     */
    public enum Decomposition {
        /**
         * No decomposition. This is the default.
         */
        NONE,
        /**
         * Canonical decomposition, so precomposed and combining forms of an accented letter are
         * equal.
         */
        CANONICAL,
        /**
         * Full (compatibility) decomposition, which also maps compatibility variants of characters.
         */
        FULL,
    }

    /**
     * Defaults are left out of the text form, so changing either default changes what existing
     * rendered text means.
     */
    private static final Strength DEFAULT_STRENGTH = Strength.TERTIARY;

    private static final Decomposition DEFAULT_DECOMPOSITION = Decomposition.NONE;

    /**
     * Starts at the default, so a plain Collate renders as COLLATE(x).
     */
    private Strength strength = DEFAULT_STRENGTH;

    private Decomposition decomposition = DEFAULT_DECOMPOSITION;

    /**
     * Collates with the default strength and decomposition.
     *
     * @param expression the expression to collate
     */
    public Collate(FieldExpression expression) {
        super(expression);
    }

    /**
     * @param value which differences between characters are significant
     */
    public void setStrength(Strength value) {
        // Strength takes part in equality and the hash, so setting it changes both.
        this.strength = value;
    }

    /**
     * @param value how characters are decomposed before comparing
     */
    public void setDecomposition(Decomposition value) {
        // Decomposition takes part in equality and the hash, so setting it changes both.
        this.decomposition = value;
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        // The collation key is STRING whatever the type of the input.
        return SchemaField.Type.STRING;
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        buffer.append("COLLATE(");
        mode.toString(buffer, this.expression);
        // The parser takes the decomposition only after a strength, so a decomposition other than
        // the default brings the strength with it.
        if (this.decomposition != DEFAULT_DECOMPOSITION) {
            // For example, PRIMARY with CANONICAL gives COLLATE(x, PRIMARY, CANONICAL), and the
            // default TERTIARY with CANONICAL gives COLLATE(x, TERTIARY, CANONICAL).
            buffer.append(", ").append(this.strength).append(", ").append(this.decomposition);
        } else if (this.strength != DEFAULT_STRENGTH) {
            buffer.append(", ").append(this.strength);
        }
        buffer.append(')');
    }

    @Override
    protected boolean parametersEqual(FieldExpression other) {
        if (other instanceof Collate) {
            Collate o = (Collate) other;
            // Both enums compare by identity, so Collates over the same input differ if either
            // setting differs.
            return this.strength == o.strength && this.decomposition == o.decomposition;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // Mixes in the same two settings that parametersEqual compares.
        hash = ObjectUtils.hashCode(hash, this.strength);
        hash = ObjectUtils.hashCode(hash, this.decomposition);
        return hash;
    }

    @Override
    public Collate clone() {
        return (Collate) super.clone();
    }

    @Override
    protected FieldExpression clone(FieldExpression e) {
        // The constructor sets the defaults, so both settings are copied explicitly and the alias
        // is applied through as().
        Collate clone = new Collate(e);
        clone.strength = this.strength;
        clone.decomposition = this.decomposition;
        return clone.as(this.alias);
    }
}
