/*
 * Wraps one input expression and a pattern string, and gives a BOOLEAN result for whether the
 * input's value matches the pattern. The input and alias are kept by UnaryFieldExpression, so this
 * class adds only the pattern. It prints the pattern in toString, mixes it into hashCode, compares
 * it in parametersEqual and copies it in clone(FieldExpression).
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

/**
 * A unary expression that tests whether the expression's value at a given document in the
 * result set matches a pattern.
 *
 */
public class RegexMatch extends UnaryFieldExpression {
    /**
     * May be null; a null pattern is left out of the printed form and compares equal only to
     * another null pattern.
     */
    private String pattern = null;

    /**
     * @param input
     * @param pattern
     */
    public RegexMatch(FieldExpression input, String pattern) {
        this(input, pattern, null);
    }

    public RegexMatch(FieldExpression input, String pattern, String alias) {
        super(input, alias);
        this.pattern = pattern;
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        return SchemaField.Type.BOOLEAN;
    }

    /**
     * @return the pattern
     */
    public String getPattern() {
        return pattern;
    }

    /**
     * @param value the pattern to set
     */
    public void getPattern(String value) {
        this.pattern = value;
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode strmode) {
        buffer.append("REGEXMATCH(");
        strmode.toString(buffer, this.expression);
        // With no pattern the comma and the quoted pattern are omitted, leaving only the input
        // inside the parentheses.
        if (this.pattern != null) {
            buffer.append(',');
            ModelStringUtils.quote(buffer, this.pattern);
        }
        buffer.append(')');
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = ObjectUtils.hashCode(hash, this.pattern);
        return hash;
    }

    @Override
    protected boolean parametersEqual(FieldExpression other) {
        if (other instanceof RegexMatch) {
            RegexMatch o = (RegexMatch)other;
            return ObjectUtils.equals(this.pattern, o.pattern);
        } else {
            return false;
        }
    }

    @Override
    public RegexMatch clone() {
        return((RegexMatch)super.clone());
    }

    @Override
    protected RegexMatch clone(FieldExpression input) {
        // Builds a copy around the given input while keeping this pattern and alias.
        return(new RegexMatch(input, this.pattern, this.alias));
    }
}
