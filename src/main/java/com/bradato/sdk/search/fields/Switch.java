package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.FieldExpressionHandler;
import com.bradato.util.ObjectUtils;
import com.bradato.util.query.QueryHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An expression used to evaluate conditions and chooses different outputs based on the conditions.
 * This is similar to the CASE keyword in standard SQL.  A switch is used to test the value of some
 * {@linkplain #getInput() input} expression against constants.  If the input matches a constant,
 * then the corresponding {@linkplain Case#getOutput() output} field expression is evaluated and that
 * value is returned.  If no constants match the value of the input, the optional
 * {@link #getDefaultOutput() default output} expression is evaluated and returned.  If no constants
 * match and no default output is configured, an empty output is returned.<br>
 * <br>
 * Example:
 * 
 * <pre>
 * %(SWITCH(color, 1, 'RED', 2, 'GREEN', 3, 'BLUE', 'WHITE'))
 * </pre>
 * 
 * returns 'RED' if color = 1 or 1.0, 'GREEN' if color = 2 or 2.0, 'BLUE' if color = 3 or 3.0 and
 * 'WHITE' for all other values of color.  If the color field is multi-valued, then an output value
 * is returned for each value in the multi-valued field.
 */
public class Switch extends FieldExpression {

    /**
     * A constant-output pair.
     */
    public static class Case implements Serializable, Cloneable {

        /**
         * Condition.
         */
        private FieldExpression condition;

        /**
         * Output.
         */
        private FieldExpression output;

        /**
         * Constructor.
         * 
         * @param condition condition
         * @param output output
         */
        public Case(FieldExpression condition, FieldExpression output) {
            this.condition = condition;
            this.output = output;
        }

        /**
         * @return the condition
         */
        public FieldExpression getCondition() {
            return condition;
        }

        /**
         * @param value the condition to set
         */
        public void setCondition(FieldExpression value) {
            this.condition = value;
        }

        /**
         * @return the output
         */
        public FieldExpression getOutput() {
            return output;
        }

        /**
         * @param value the output to set
         */
        public void setOutput(FieldExpression value) {
            this.output = value;
        }

        @Override
        public Case clone() {
            try {
                Case clone = (Case) super.clone();
                // Condition and output are cloned so the copy shares no expression with the
                // original. A null part stays null.
                clone.condition = condition != null ? condition.clone() : null;
                clone.output = output != null ? output.clone() : null;
                return clone;
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int hashCode() {
            int hash = 13;
            hash = ObjectUtils.hashCode(hash, condition);
            hash = ObjectUtils.hashCode(hash, output);
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof Case) {
                Case o = (Case) other;
                // Aliases on the condition and output are ignored, so two cases that differ only
                // in alias are equal.
                return FieldExpression.equalsIgnoreAlias(condition, o.condition)
                        && FieldExpression.equalsIgnoreAlias(output, o.output);
            }
            return false;
        }

        private Case rewriteChildren(FieldExpressionHandler handler) {
            FieldExpression c = FieldExpression.handleFieldExpression(handler, condition);
            FieldExpression o = FieldExpression.handleFieldExpression(handler, output);
            // The same instance is returned when the handler changed neither part.
            // Switch.rewriteChildren relies on this identity to tell whether anything changed.
            if (c == condition && o == output) {
                return this;
            } else {
                return new Case(c, o);
            }
        }
    }

    /**
     * Field expression whose value determines which output is returned.
     */
    private FieldExpression input;

    /**
     * The value-output pairs.
     */
    private List<Case> cases = new ArrayList<>();

    /**
     * The default output returned if no cases apply.
     */
    private FieldExpression defaultOutput;

    /**
     * Constructor.
     */
    public Switch() {}

    /**
     * @param input the expression whose value to match on
     */
    public Switch(FieldExpression input) {
        this.input = input;
    }

    /**
     * Constructor.
     * 
     * @param input the expression whose value to match on
     * @param defaultOutput the default output if no case matches
     */
    public Switch(FieldExpression input, FieldExpression defaultOutput) {
        this.input = input;
        this.defaultOutput = defaultOutput;
    }

    /**
     * Convenience Constructor.
     * 
     * @param args input [, condition1, output1 [, condition2, output2]* [,defaultOutput] ]
     */
    public Switch(FieldExpression... args) {
        // A null or empty argument array leaves the input null, with no cases and no default.
        if (args != null && args.length > 0) {
            this.input = args[0];
            int i;
            // args[0] is the input, and the following pairs are condition and output. A single
            // argument left over becomes the default. With 6 args, cases come from (1,2) and
            // (3,4), the loop stops at i=5, and args[5] becomes the default. With 5 args the loop
            // stops at i=5 and there is no default.
            for (i = 1; i + 1 < args.length; i += 2) {
                this.addCase(args[i], args[i + 1]);
            }
            if (i < args.length) {
                this.defaultOutput = args[i];
            }
        }
    }

    /**
     * Constructor.
     * 
     * @param input the expression whose value to match on
     * @param alias alias of the resulting value
     */
    public Switch(FieldExpression input, String alias) {
        super(alias);
        this.input = input;
    }

    @Override
    public boolean hasChildren() {
        // This always reports children, even when no cases are set.
        return true;
    }

    @Override
    public boolean isConstant() {
        // The switch is constant only if the input, the default and every case condition and
        // output are all constant.
        if (isConstant(this.input) && isConstant(this.defaultOutput)) {
            // input and default output are constant, check cases
            for (Case c : this.cases) {
                if (!isConstant(c.condition) || !isConstant(c.output)) {
                    // Case with non-constant condition or output
                    return false;
                }
            }
            return true;
        } else {
            // input or default output is not constant
            return false;
        }
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        // With no cases, the type is the default's type, or STRING when there is no default
        // either.
        if (this.cases.size() == 0) {
            if (this.defaultOutput != null) {
                return this.defaultOutput.getType(schema);
            } else {
                return SchemaField.Type.STRING;
            }
        } else {
            // Starting from no type, each output and the default widen it as the multiary
            // expressions do; a null (NULL) output leaves it unchanged.
            SchemaField.Type type = null;
            for (int i = 0; i < this.cases.size(); i++) {
                type = MultiaryFieldExpression.widerType(type, MultiaryFieldExpression.type(this.cases.get(i).output, schema));
            }
            return MultiaryFieldExpression.widerType(type, MultiaryFieldExpression.type(this.defaultOutput, schema));
        }
    }

    /**
     * @return the input
     */
    public FieldExpression getInput() {
        return input;
    }

    /**
     * @param value the input to set
     */
    public void setInput(FieldExpression value) {
        this.input = value;
    }

    /**
     * @return the cases
     */
    public List<Case> getCases() {
        // The caller gets a copy of the list, so editing it does not change this switch. The Case
        // objects inside are shared.
        return new ArrayList<Case>(this.cases);
    }

    /**
     * @param value the cases to set
     */
    public void setCases(List<Case> value) {
        // A null list clears all cases. Null entries are dropped, so the loops over cases never
        // meet a null Case. The caller's list is not kept.
        List<Case> newCases = new ArrayList<Case>();
        if (value != null) {
            for (Case c : value) {
                if (c != null) {
                    newCases.add(c);
                }
            }
        }
        this.cases = newCases;
    }

    /**
     * @param condition the condition for the new case
     * @param output the output for the new case
     */
    public void addCase(FieldExpression condition, FieldExpression output) {
        this.cases.add(new Case(condition, output));
    }

    /**
     * @param value the case to add
     */
    public void addCase(Case value) {
        // Null cases are ignored.
        if (value != null) {
            this.cases.add(value);
        }
    }

    /**
     * @return the default output
     */
    public FieldExpression getDefaultOutput() {
        return this.defaultOutput;
    }

    /**
     * @param value the default output to set
     */
    public void setDefaultOutput(FieldExpression value) {
        this.defaultOutput = value;
    }

    @Override
    public void rewrite(QueryHandler handler, boolean recursive) {
        // Visits the input, then each case's condition and output in list order, then the default.
        this.rewrite(handler, recursive, this.input);
        for (Case c : this.cases) {
            this.rewrite(handler, recursive, c.condition);
            this.rewrite(handler, recursive, c.output);
        }
        this.rewrite(handler, recursive, this.defaultOutput);
    }

    @Override
    public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
        // The cases list is copied only when the first case actually changes. Unchanged cases keep
        // their index in that copy.
        FieldExpression in = handleFieldExpression(handler, this.input);
        List<Case> rewrite = null;
        for (int i = 0; i < this.cases.size(); i++) {
            Case ci = this.cases.get(i);
            Case cr = ci.rewriteChildren(handler);
            if (ci != cr) {
                if (rewrite == null) {
                    rewrite = new ArrayList<Case>(this.cases);
                }
                rewrite.set(i, cr);
            }
        }
        FieldExpression out = handleFieldExpression(handler, this.defaultOutput);
        if (in == this.input && out == this.defaultOutput && rewrite == null) {
            return this;
        } else {
            // The clone gets its own cases list, so later edits to either list do not affect the
            // other. Cases that were not rewritten are shared between the two.
            Switch clone = (Switch) super.clone();
            clone.input = in;
            clone.cases = rewrite != null ? rewrite : new ArrayList<Case>(this.cases);
            clone.defaultOutput = out;
            return clone;
        }
    }

    @Override
    public Switch clone() {
        // Deep copy: the input, every case and the default are cloned into a list of its own.
        Switch clone = (Switch) super.clone();
        clone.input = this.input != null ? this.input.clone() : null;
        clone.cases = new ArrayList<Case>(this.cases.size());
        for (Case c : this.cases) {
            clone.cases.add(c.clone());
        }
        clone.defaultOutput = this.defaultOutput != null ? this.defaultOutput.clone() : null;
        return clone;
    }

    @Override
    public int hashCode() {
        int hash = 13;
        hash = ObjectUtils.hashCode(hash, this.input);
        hash = ObjectUtils.hashCode(hash, this.cases);
        hash = ObjectUtils.hashCode(hash, this.defaultOutput);
        return hash;
    }

    @Override
    public final boolean equalsIgnoreAlias(FieldExpression other) {
        if (other instanceof Switch) {
            Switch o = (Switch) other;
            return equalsIgnoreAlias(this.input, o.input)
                    && equalsIgnoreAlias(this.defaultOutput, o.defaultOutput) && this.cases.equals(o.cases);
        } else {
            return false;
        }
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        // Output layout is SWITCH(input WHEN c THEN o ... ELSE d). The ELSE part appears only when
        // a default is set.
        buffer.append("SWITCH(");
        mode.toString(buffer, this.input);
        for (Case c : this.cases) {
            buffer.append(" WHEN ");
            mode.toString(buffer, c.condition);
            buffer.append(" THEN ");
            mode.toString(buffer, c.output);
        }
        if (this.defaultOutput != null) {
            buffer.append(" ELSE ");
            mode.toString(buffer, this.defaultOutput);
        }
        buffer.append(')');
    }
}
