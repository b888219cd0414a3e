package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

/**
 * A field expression that trims white space or some other specified character(s) from the field
 * expression. This field expression has a single argument
 * {@link UnaryFieldExpression#getExpression() expression}. It always returns a
 * {@link SchemaField.Type#STRING}.
 */
public class Trim extends UnaryFieldExpression {

    /**
     * Types of trimming to perform on the input string.
     */
    public enum Mode {
        BOTH,
        LEADING,
        TRAILING
    }

    /**
     * The trim mode.
     */
    private Mode mode = Mode.BOTH;

    /**
     * String to remove from the input.
     */
    private String remstr = null;

    /**
     * Constructor.
     * 
     * @param input input expression
     */
    public Trim(FieldExpression input) {
        this(Mode.BOTH, input, null, null);
    }

    /**
     * Constructor.
     * 
     * @param mode trimming mode
     * @param input input expression
     * @param remstr characters to remove from input
     */
    public Trim(Mode mode, FieldExpression input, String remstr) {
        this(mode, input, remstr, null);
    }

    /**
     * Constructor.
     * 
     * @param mode trimming mode
     * @param input input expression
     * @param remstr characters to remove from input
     * @param alias alias of the resulting value
     */
    public Trim(Mode mode, FieldExpression input, String remstr, String alias) {
        super(input, alias);
        // The mode is stored as given. A null mode prints as TRIM(, because toString falls through
        // to its last branch.
        this.mode = mode;
        this.remstr = remstr;
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        return SchemaField.Type.STRING;
    }

    /**
     * @return the mode
     */
    public Mode getMode() {
        return this.mode;
    }

    /**
     * @param value mode to set
     */
    public void setMode(Mode value) {
        this.mode = value;
    }

    /**
     * @return characters removed from input
     */
    public String getRemoveString() {
        return this.remstr;
    }

    /**
     * @param value characters to remove from input
     */
    public void setRemoveString(String value) {
        this.remstr = value;
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode strmode) {
        // LEADING prints as LTRIM and TRAILING as RTRIM. BOTH, or any other value, prints as TRIM.
        if (this.mode == Mode.LEADING) {
            buffer.append("LTRIM(");
        } else if (this.mode == Mode.TRAILING) {
            buffer.append("RTRIM(");
        } else {
            buffer.append("TRIM(");
        }
        strmode.toString(buffer, this.expression);
        // The removal string is printed only when it is set, quoted after a comma: TRIM(x,<quoted
        // remstr>).
        if (this.remstr != null) {
            buffer.append(',');
            ModelStringUtils.quote(buffer, this.remstr);
        }
        buffer.append(')');
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = ObjectUtils.hashCode(hash, this.mode);
        hash = ObjectUtils.hashCode(hash, this.remstr);
        return hash;
    }

    @Override
    protected boolean parametersEqual(FieldExpression other) {
        if (other instanceof Trim) {
            Trim o = (Trim) other;
            // mode is an enum, so identity comparison is enough. A null remstr equals only a null
            // remstr.
            return (this.mode == o.mode) && ObjectUtils.equals(this.remstr, o.remstr);
        } else {
            return false;
        }
    }

    @Override
    public Trim clone() {
        return (Trim) super.clone();
    }

    @Override
    protected Trim clone(FieldExpression input) {
        // Rebuilds around the new input and keeps this object's mode, removal string and alias.
        return new Trim(this.mode, input, this.remstr, this.alias);
    }
}
