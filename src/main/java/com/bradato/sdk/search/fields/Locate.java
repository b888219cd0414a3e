package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;

/**
 * The position of the first occurrence of a search string within a string, optionally starting
 * the search at a given position. It renders as <code>LOCATE(search, string)</code> or
 * <code>LOCATE(search, string, start)</code>.
 */
public class Locate extends MultiaryFieldExpression {

    /**
     * Locates a string.
     *
     * @param search the string to look for
     * @param string the string to look in
     */
    public Locate(FieldExpression search, FieldExpression string) {
        // Two operands, so the search starts at the beginning of the string.
        super(new FieldExpression[] {search, string}, null);
    }

    /**
     * Locates a string from a start position.
     *
     * @param search the string to look for
     * @param string the string to look in
     * @param start the position to start looking from
     */
    public Locate(FieldExpression search, FieldExpression string, FieldExpression start) {
        // Three operands; the start position is always the last one.
        super(new FieldExpression[] {search, string, start}, null);
    }

    /**
     * Keeps the operands as given; used for copies.
     */
    private Locate(FieldExpression[] args, String alias) {
        // Keeps the operand count of the source, so copies of two-operand and three-operand forms
        // stay as they were.
        super(args, alias);
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        // The position is INTEGER whatever the operand types.
        return SchemaField.Type.INTEGER;
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        buffer.append("LOCATE(");
        // Two operands, or three with a start position.
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            mode.toString(buffer, args[i]);
        }
        buffer.append(')');
    }

    @Override
    protected boolean parametersEqual(FieldExpression other) {
        // No parameters beyond the operands.
        return other instanceof Locate;
    }

    @Override
    public int hashCode() {
        // There are no parameters beyond the operands, so the inherited hash suffices.
        return super.hashCode();
    }

    @Override
    public Locate clone() {
        return (Locate) super.clone();
    }

    @Override
    protected Locate clone(FieldExpression... x) {
        // Copies keep the alias.
        return new Locate(x, alias);
    }
}
