package com.bradato.sdk.search.fields;

import com.bradato.util.FieldExpressionHandler;
import com.bradato.util.ObjectUtils;
import com.bradato.util.query.QueryHandler;

/**
 * Abstract base field expression for those that operate on a single input.
 */
public abstract class UnaryFieldExpression extends FieldExpression {

    /**
     * The single operand to which this expression applies.
     */
    protected FieldExpression expression = null;

    /**
     * Default constructor.
     */
    public UnaryFieldExpression() {}

    /**
     * Constructor.
     * 
     * @param alias the alias of this field expression
     */
    public UnaryFieldExpression(String alias) {
        super(alias);
    }

    /**
     * Constructor.
     * 
     * @param argument the single operand to which this field expression applies
     */
    public UnaryFieldExpression(FieldExpression argument) {
        this.expression = argument;
    }

    /**
     * Constructor.
     * 
     * @param argument the single operand to which this field expression applies
     * @param alias the alias for the output field name
     */
    public UnaryFieldExpression(FieldExpression argument, String alias) {
        super(alias);
        this.expression = argument;
    }

    @Override
    public boolean isConstant() {
        // With no operand the expression is not constant. Otherwise it is constant exactly when
        // its operand is.
        return this.expression != null ? this.expression.isConstant() : false;
    }

    /**
     * @return The single field expression (operand) to which this expression applies
     * @see #setExpression(FieldExpression)
     */
    public FieldExpression getExpression() {
        return this.expression;
    }

    /**
     * Sets this object's field expression (operand).
     * 
     * @param expression The FieldExpression to set
     * @see #getExpression()
     */
    public void setExpression(FieldExpression expression) {
        this.expression = expression;
    }

    @Override
    public String getFieldName() {
        // The field name is the operand's field name, or null when there is no operand.
        return this.expression != null ? this.expression.getFieldName() : null;
    }

    @Override
    public boolean hasChildren() {
        // This is always true, even when the operand is null.
        return true;
    }

    @Override
    public void rewrite(QueryHandler handler, boolean recursive) {
        this.rewrite(handler, recursive, this.expression);
    }

    @Override
    public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
        FieldExpression e = handleFieldExpression(handler, this.expression);
        // This instance is returned when the handler left the operand unchanged. Otherwise
        // clone(e) builds a copy and this object is not modified.
        return e == this.expression ? this : clone(e);
    }

    @Override
    public final boolean equalsIgnoreAlias(FieldExpression other) {
        if (other instanceof UnaryFieldExpression) {
            UnaryFieldExpression o = (UnaryFieldExpression) other;
            // Parameters are checked first, then the operand. Because this method is final,
            // subclasses take part in equality only through parametersEqual, and their instanceof
            // checks keep different subclasses unequal.
            return this.parametersEqual(o) && equalsIgnoreAlias(this.expression, o.expression);
        } else {
            return false;
        }
    }

    /**
     * @param other other field expression
     * @return true if all parameters are equal (excluding the input field expression).
     */
    protected abstract boolean parametersEqual(FieldExpression other);

    @Override
    public int hashCode() {
        // The operand is folded into the base hash. A null operand is passed to
        // ObjectUtils.hashCode unchanged.
        return ObjectUtils.hashCode(super.hashCode(), this.expression);
    }

    @Override
    public FieldExpression clone() {
        UnaryFieldExpression clone = (UnaryFieldExpression) super.clone();
        if (this.expression != null) {
            // The operand is cloned so the copy shares no expression tree with the original. A
            // null operand stays null.
            clone.expression = this.expression.clone();
        }
        return clone;
    }

    /**
     * Returns a clone of this field expression with input expression <code>e</code>.
     * 
     * @param e expression to use as input
     * @return clone of this field expression with input expression <code>e</code>
     */
    protected FieldExpression clone(FieldExpression e) {
        // Unlike clone(), this uses e as it is instead of cloning it. The caller owns whatever
        // sharing follows.
        UnaryFieldExpression clone = (UnaryFieldExpression) super.clone();
        clone.expression = e;
        return clone;
    }
}
