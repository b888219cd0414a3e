package com.bradato.sdk.search.fields;

import com.bradato.util.FieldExpressionHandler;
import com.bradato.util.ObjectUtils;
import com.bradato.util.query.QueryHandler;

/**
 * Represents a binary operation between two field expressions.
 */
public abstract class BinaryFieldExpression extends FieldExpression {

    /**
     * Either argument may be null, for example when built with the alias-only constructor.
     */
    protected FieldExpression arg0 = null;
    protected FieldExpression arg1 = null;

    /**
     * Constructs an instance without arguments.
     * 
     * @param alias result alias.
     */
    public BinaryFieldExpression(String alias) {
        super(alias);
    }

    /**
     * Constructs an instance.
     *
     * @param x
     *            First field expression.
     * @param y
     *            Second field expression.
     */
    public BinaryFieldExpression(FieldExpression x, FieldExpression y) {
        arg0 = x;
        arg1 = y;
    }

    /**
     * Constructs an instance.
     *
     * @param x
     *            First field expression.
     * @param y
     *            Second field expression.
     * @param alias
     *            Field alias.
     */
    public BinaryFieldExpression(FieldExpression x, FieldExpression y, String alias) {
        super(alias);
        arg0 = x;
        arg1 = y;
    }

    @Override
    public boolean isConstant() {
        // The expression is constant only when both arguments are present and both are constant.
        return arg0 != null && arg1 != null && arg0.isConstant() && arg1.isConstant();
    }

    /**
     * @return First field expression.
     */
    public FieldExpression getFirstArgument() {
        return arg0;
    }

    /**
     * Sets the first field expression.
     *
     * @param value
     *            First field expression.
     */
    public void setFirstArgument(FieldExpression value) {
        arg0 = value;
    }

    /**
     * @return Second field expression.
     */
    public FieldExpression getSecondArgument() {
        return arg1;
    }

    /**
     * Sets the second field expression.
     *
     * @param value
     *            Second field expression.
     */
    public void setSecondArgument(FieldExpression value) {
        arg1 = value;
    }

    @Override
    public boolean hasChildren() {
        return true;
    }

    @Override
    public void rewrite(QueryHandler handler, boolean recursive) {
        // Rewrites are applied to the arguments in order: first, then second.
        rewrite(handler, recursive, arg0);
        rewrite(handler, recursive, arg1);
    }

    @Override
    public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
        FieldExpression x = handleFieldExpression(handler, arg0);
        FieldExpression y = handleFieldExpression(handler, arg1);
        // If neither argument changed, this same instance is returned; otherwise a new copy is
        // made with the new arguments.
        if ((x == arg0) && (y == arg1))
            return this;
        return clone(x, y);
    }

    @Override
    public final boolean equalsIgnoreAlias(FieldExpression other) {
        if (other instanceof BinaryFieldExpression) {
            BinaryFieldExpression o = (BinaryFieldExpression) other;
            // Subclass parameters are checked first, then each argument with aliases ignored.
            return parametersEqual(o)
                    && equalsIgnoreAlias(arg0, o.arg0)
                    && equalsIgnoreAlias(arg1, o.arg1);
        }
        return false;
    }

    /**
     * Prototype for methods to test that two expressions of the same class have the same parameters,
     * not including alias or arguments.
     *
     * @param other
     *            Field expression to compare, which is of the same dynamic type as this instance.
     *
     * @return True if the two expressions have equal parameters.
     */
    protected abstract boolean parametersEqual(FieldExpression other);

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // The hash covers both arguments in order, so swapping them normally changes it.
        hash = ObjectUtils.hashCode(hash, arg0);
        hash = ObjectUtils.hashCode(hash, arg1);
        return hash;
    }

    @Override
    public BinaryFieldExpression clone() {
        // Deep copy: both arguments are cloned so the copy never shares children with the
        // original.
        BinaryFieldExpression clone = (BinaryFieldExpression) super.clone();
        if (arg0 != null) {
            clone.arg0 = arg0.clone();
        }
        if (arg1 != null) {
            clone.arg1 = arg1.clone();
        }
        return clone;
    }

    /**
     * Prototype for methods to construct a new instance of the dynamic type using new arguments.
     *
     * @param x
     *            First field expression to set for the instance.
     * @param y
     *            Second field expression to set for the instance.
     *
     * @return Instance of the dynamic type with new field expressions.
     */
    protected abstract FieldExpression clone(FieldExpression x, FieldExpression y);
}
