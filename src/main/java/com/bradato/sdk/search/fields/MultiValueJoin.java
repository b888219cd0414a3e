package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

/**
 * Joins the values of a multi-valued input into one string, separated by a delimiter. It renders
 * as <code>MultiValueJoin(x, ", ")</code>, or <code>MultiValueJoin(x)</code> for an empty
 * delimiter.
 */
public class MultiValueJoin extends UnaryFieldExpression {

    /**
     * The text put between two values; never null.
     */
    private final String delimiter;

    /**
     * Constructor.
     *
     * @param expression the multi-valued expression
     * @param delimiter the text put between two values; null joins with nothing in between
     */
    public MultiValueJoin(FieldExpression expression, String delimiter) {
        super(expression);
        // A null delimiter becomes the empty string, the delimiter the parser uses when none is
        // given.
        this.delimiter = (delimiter != null) ? delimiter : "";
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        // The result is always STRING, whatever the type of the joined values.
        return SchemaField.Type.STRING;
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        buffer.append("MultiValueJoin(");
        mode.toString(buffer, this.expression);
        // An empty delimiter is left out, so a null delimiter and an empty one both render as
        // MultiValueJoin(x).
        if (!this.delimiter.isEmpty()) {
            buffer.append(", ");
            // Always quoted, since delimiters are often commas or spaces.
            ModelStringUtils.quote(buffer, this.delimiter);
        }
        buffer.append(')');
    }

    @Override
    protected boolean parametersEqual(FieldExpression other) {
        // The delimiter takes part in equality, so joins of the same input with different
        // delimiters are distinct.
        return (other instanceof MultiValueJoin) && this.delimiter.equals(((MultiValueJoin) other).delimiter);
    }

    @Override
    public int hashCode() {
        // Adds the delimiter to the base hash, in line with parametersEqual.
        return ObjectUtils.hashCode(super.hashCode(), this.delimiter);
    }

    @Override
    public MultiValueJoin clone() {
        return (MultiValueJoin) super.clone();
    }

    @Override
    protected FieldExpression clone(FieldExpression e) {
        // Builds the copy around the new operand e, keeping this delimiter and alias.
        return new MultiValueJoin(e, this.delimiter).as(this.alias);
    }
}
