package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.ObjectUtils;

/**
 * Concatenates the string values of its arguments. With multi-valued arguments the values are
 * paired up according to the {@link MultiValueMode}; the default mode renders as
 * <code>CONCAT(a, b)</code> and {@link MultiValueMode#REPEAT} as <code>CONCAT_MV_REPEAT(a, b)</code>.
 */
public class Concat extends MultiaryFieldExpression {

    /**
     * The mode of {@link #Concat(FieldExpression...)}.
     */
    public static final MultiValueMode DEFAULT_MULTI_VALUE_MODE = MultiValueMode.TRUNCATE;

    /**
     * Only REPEAT changes the rendered function name; every other mode renders as CONCAT.
     */
    private final MultiValueMode multiValueMode;

    /**
     * Concatenates the arguments with the default multi-value mode.
     *
     * @param args
     *            Arguments to concatenate, in order.
     */
    public Concat(FieldExpression... args) {
        // Uses TRUNCATE and no alias.
        this(args, DEFAULT_MULTI_VALUE_MODE, null);
    }

    /**
     * Concatenates the arguments.
     *
     * @param args
     *            Arguments to concatenate, in order; null is taken as none.
     * @param mode
     *            How to pair up the values of multi-valued arguments.
     * @param alias
     *            Alias for the field.
     */
    public Concat(FieldExpression[] args, MultiValueMode mode, String alias) {
        super(args, alias);
        this.multiValueMode = mode;
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        return SchemaField.Type.STRING;
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        // The function name carries the mode, as the parsers register it.
        buffer.append(multiValueMode == MultiValueMode.REPEAT ? "CONCAT_MV_REPEAT(" : "CONCAT(");
        // Arguments are separated by ", ", and no arguments give CONCAT().
        if (args.length > 0) {
            mode.toString(buffer, args[0]);
            for (int i = 1; i < args.length; ++i) {
                buffer.append(", ");
                mode.toString(buffer, args[i]);
            }
        }
        buffer.append(')');
    }

    @Override
    protected boolean parametersEqual(FieldExpression other) {
        // The mode must match, so CONCAT(a, b) and CONCAT_MV_REPEAT(a, b) are not equal.
        return (other instanceof Concat) && (multiValueMode == ((Concat) other).multiValueMode);
    }

    @Override
    public int hashCode() {
        // Mixes the mode into the inherited hash, matching parametersEqual.
        return ObjectUtils.hashCode(super.hashCode(), multiValueMode);
    }

    @Override
    public Concat clone() {
        return (Concat) super.clone();
    }

    @Override
    protected Concat clone(FieldExpression... x) {
        // Copies keep the mode and the alias.
        return new Concat(x, multiValueMode, alias);
    }
}
