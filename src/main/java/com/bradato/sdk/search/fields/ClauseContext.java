package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.ObjectUtils;

/**
 * Evaluates its input in the context of a named clause of a join. The clause ".root" is the
 * primary (root) side and renders as <code>PRIMARY(x)</code>; ".clause" is the foreign side of the
 * current join clause and renders as <code>FOREIGN(x)</code>. Any other clause renders as
 * <code>CLAUSE(x, name)</code>.
 */
public class ClauseContext extends UnaryFieldExpression {

    /**
     * The clause name of the primary side of a join.
     */
    private static final String PRIMARY = ".root";

    /**
     * The clause name of the foreign side of a join.
     */
    private static final String FOREIGN = ".clause";

    /**
     * The clause in whose context the input is evaluated, or null.
     */
    private final String clause;

    /**
     * Constructor.
     *
     * @param expression the expression to evaluate
     * @param clause the clause in whose context it is evaluated, ".root" for the primary side or
     *            ".clause" for the foreign side
     */
    public ClauseContext(FieldExpression expression, String clause) {
        super(expression);
        this.clause = clause;
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        // The context does not change the type of the input.
        return this.expression != null ? this.expression.getType(schema) : SchemaField.Type.STRING;
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        // Clause names match exactly. ".ROOT" is not ".root" and renders as CLAUSE(x, ".ROOT").
        if (PRIMARY.equals(this.clause)) {
            buffer.append("PRIMARY(");
            mode.toString(buffer, this.expression);
        } else if (FOREIGN.equals(this.clause)) {
            buffer.append("FOREIGN(");
            mode.toString(buffer, this.expression);
        } else {
            buffer.append("CLAUSE(");
            mode.toString(buffer, this.expression);
            // Without a clause name the comma is left out, which reads back as a null clause.
            if (this.clause != null) {
                buffer.append(", ");
                quote(buffer, this.clause);
            }
        }
        buffer.append(')');
    }

    @Override
    protected boolean parametersEqual(FieldExpression other) {
        // Only the clause is compared here, and a null clause equals only a null clause.
        return (other instanceof ClauseContext) && ObjectUtils.equals(this.clause, ((ClauseContext) other).clause);
    }

    @Override
    public int hashCode() {
        // The clause is mixed in so that contexts of the same input on different sides hash apart.
        return ObjectUtils.hashCode(super.hashCode(), this.clause);
    }

    @Override
    public ClauseContext clone() {
        return (ClauseContext) super.clone();
    }

    @Override
    protected FieldExpression clone(FieldExpression e) {
        // This rebuilds the context around a new input, keeping the clause and the alias.
        return new ClauseContext(e, this.clause).as(this.alias);
    }
}
