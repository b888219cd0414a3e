package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.FieldExpressionHandler;
import com.bradato.util.ObjectUtils;
import com.bradato.util.query.QueryHandler;

import java.util.List;

/**
 * Abstract base field expression for those that operate on any number of inputs.
 */
public abstract class MultiaryFieldExpression extends FieldExpression {

    /**
     * The operands in order. The array itself is never null, an expression without operands
     * holds an empty array, but single entries may be null.
     */
    protected FieldExpression[] args = EMPTY_ARRAY;

    /**
     * Constructs an instance.
     *
     * @param args
     *            Operands; null is taken as no operands. The array is copied.
     * @param alias
     *            Field alias.
     */
    public MultiaryFieldExpression(FieldExpression[] args, String alias) {
        super(alias);
        // The array is copied, so later writes to the caller's array do not reach this expression.
        // A null or empty array becomes the shared EMPTY_ARRAY.
        this.args = (args != null && args.length > 0) ? args.clone() : EMPTY_ARRAY;
    }

    /**
     * Constructs an instance.
     *
     * @param args
     *            Operands; null is taken as no operands.
     * @param alias
     *            Field alias.
     */
    public MultiaryFieldExpression(List<? extends FieldExpression> args, String alias) {
        super(alias);
        // toArray fills a new array, so later changes to the list do not affect the operands.
        this.args = (args != null && !args.isEmpty()) ? args.toArray(new FieldExpression[args.size()]) : EMPTY_ARRAY;
    }

    @Override
    public boolean isConstant() {
        // Constant when every operand is; a null operand counts as constant and no operands at
        // all give a constant expression.
        for (FieldExpression arg : args) {
            if (!isConstant(arg)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean hasChildren() {
        // This is always true, even when there are no operands.
        return true;
    }

    @Override
    public void rewrite(QueryHandler handler, boolean recursive) {
        // Operands are rewritten in order.
        for (FieldExpression arg : args) {
            rewrite(handler, recursive, arg);
        }
    }

    @Override
    public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
        // The operand array is copied only when the first operand actually changes. If none
        // changed, this same instance is returned; otherwise clone(x...) builds a copy and this
        // object is not modified.
        FieldExpression[] rewritten = null;
        for (int i = 0; i < args.length; i++) {
            // Null operands are passed to the handler as well. Identity, not equals, decides
            // whether an operand changed.
            FieldExpression x = handleFieldExpression(handler, args[i]);
            if (x != args[i]) {
                if (rewritten == null) {
                    rewritten = args.clone();
                }
                rewritten[i] = x;
            }
        }
        return rewritten == null ? this : clone(rewritten);
    }

    @Override
    public final boolean equalsIgnoreAlias(FieldExpression other) {
        if (other instanceof MultiaryFieldExpression) {
            MultiaryFieldExpression o = (MultiaryFieldExpression) other;
            // Subclass parameters first, then the operands in order with aliases ignored.
            if (!parametersEqual(o) || args.length != o.args.length) {
                return false;
            }
            for (int i = 0; i < args.length; i++) {
                if (!equalsIgnoreAlias(args[i], o.args[i])) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Tests that two expressions of the same class have the same parameters, not including alias or
     * operands.
     *
     * @param other
     *            Field expression to compare.
     * @return True if the two expressions have equal parameters.
     */
    protected abstract boolean parametersEqual(FieldExpression other);

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // Operands are hashed in order, so reordering them normally changes the hash.
        for (FieldExpression arg : args) {
            hash = ObjectUtils.hashCode(hash, arg);
        }
        return hash;
    }

    @Override
    public MultiaryFieldExpression clone() {
        // Deep copy: every operand is cloned so the copy shares no children with the original.
        MultiaryFieldExpression clone = (MultiaryFieldExpression) super.clone();
        // With no operands the clone keeps the shared empty array, which has no slots to write
        // into.
        if (args.length > 0) {
            clone.args = new FieldExpression[args.length];
            for (int i = 0; i < args.length; i++) {
                // A null operand stays null in the copy.
                clone.args[i] = (args[i] != null) ? args[i].clone() : null;
            }
        }
        return clone;
    }

    /**
     * Constructs a new instance of the dynamic type with the same parameters and alias and the
     * given operands, which are used as they are.
     *
     * @param x
     *            Operands for the new instance.
     * @return Instance of the dynamic type with the new operands.
     */
    protected abstract FieldExpression clone(FieldExpression... x);
    /**
     * The type of an operand; a null (NULL) operand has no type.
     */
    protected static SchemaField.Type type(FieldExpression arg, Schema schema) {
        return arg != null ? arg.getType(schema) : null;
    }

    /**
     * The type that holds values of both types. A null type on either side takes the other side,
     * two numeric types give the wider one, and any other pair gives STRING. For example, INTEGER
     * and DOUBLE give DOUBLE, while INTEGER and DATE give STRING.
     */
    protected static SchemaField.Type widerType(SchemaField.Type a, SchemaField.Type b) {
        // Equal types return early, so two nulls give null. A null b returns a.
        if (a == b || b == null) {
            return a;
        }
        if (a == null) {
            return b;
        }
        int ao = ordinal(a);
        int bo = ordinal(b);
        // A non-numeric type on either side gives STRING, even when the other side is numeric.
        if (ao < 0 || bo < 0) {
            return SchemaField.Type.STRING;
        }
        // The higher rank wins. For example, LONG (2) and FLOAT (5) give FLOAT.
        return ao > bo ? a : b;
    }

    /**
     * Ranks numeric types from narrow to wide; -1 marks a non-numeric type.
     */
    private static int ordinal(SchemaField.Type type) {
        // These ranks fix the widening order for widerType. BOOLEAN ranks lowest, so it widens to
        // any other numeric type, and MONEY sits between LONG and DECIMAL.
        switch (type) {
            case BOOLEAN:
                return 0;
            case INTEGER:
                return 1;
            case LONG:
                return 2;
            case MONEY:
                return 3;
            case DECIMAL:
                return 4;
            case FLOAT:
                return 5;
            case DOUBLE:
                return 6;
            default:
                // Every type not listed here, STRING included, ranks -1.
                return -1;
        }
    }
}
