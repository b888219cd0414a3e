package com.bradato.sdk.search.query;

import com.bradato.sdk.search.Sort;
import com.bradato.sdk.search.fields.BooleanExpression;
import com.bradato.sdk.search.fields.ClauseContext;
import com.bradato.sdk.search.fields.Compare;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;
import com.bradato.util.parser.FieldExpressionParsers;
import com.bradato.util.parser.StringParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Join clause.  An additional query joined to the base join query.
 * 
 * The <b>on</b> parameter has several forms:
 * <ul>
 * <li><b>single field</b>: the key is in the same field on both sides ({@code on = customerKey}).</li>
 * <li><b>field equality</b>: the primary key field of the root and the foreign key field of the clause
 * ({@code on = id = customerKey}).</li>
 * <li><b>other operators</b> ({@code !=, <, <=, >, >=}) or non-field expressions are kept as a join constraint.</li>
 * </ul>
 * A join constraint may also be given directly with the <b>xon</b> parameter.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class JoinClause extends AbstractJoinClause {

    @XmlElement(defaultValue = "INNER")
    private JoinMode mode = JoinMode.INNER;

    private Sort order;
    
    private String primaryKey = null;
    
    private String foreignKey = null;
    
    /**
     * Set from xon, from a non-field on, or through setJoinConstraint.
     */
    private FieldExpression joinConstraint = null;

    /**
     * Default constructor.
     */
    public JoinClause() {
        super();
    }

    /**
     * Shortcut constructor for joins without keys.
     * 
     * @param query clause query
     * @param mode join mode
     */
    public JoinClause(Query query, JoinMode mode) {
        // With no keys, the join expression is null until a constraint is set.
        this(query, mode, null, null);
    }
    
    /**
     * Key equality constructor for INNER/OUTER joins.
     * 
     * @param query clause query
     * @param mode join mode
     * @param primaryKey key field name in the root query
     * @param foreignKey key field name in the clause query, or null to use {@code primaryKey}
     */
    public JoinClause(Query query, JoinMode mode, String primaryKey, String foreignKey) {
        super(query);
        setMode(mode);
        setPrimaryKey(primaryKey);
        setForeignKey(foreignKey);
    }

    /**
     * Get the sort order of records in the joined clause.
     * 
     * @return sort order or null for default
     */
    public Sort getOrder() {
        return order;
    }

    /**
     * Set ordering for clause records.
     * 
     * @param value sort order or null for default
     */
    public void setOrder(Sort value) {
        this.order = value;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public JoinMode getMode() {
        return mode;
    }

    /**
     * Set the join mode.
     * 
     * @param value join mode
     */
    public void setMode(JoinMode value) {
        this.mode = value;
    }

    /**
     * Get the minimum number of unique clause matches needed for a joined row in this clause.
     * 
     * @return minimum
     */
    public int getMinimum() {
        return getParameter("minimum", 1);
    }
    
    /**
     * Set the minimum number of unique clause matches needed for a joined row in this clause.
     * 
     * @param value minimum
     */
    public void setMinimum(int value) {
        setParameter("minimum", value);
    }
    
    /**
     * The left operand is always evaluated in the root context and the right one in the clause
     * context, so operand order decides which side each field is read from.
     */
    private static FieldExpression getKeyExpression(Compare.Operator op, FieldExpression primary, FieldExpression foreign) {
        return new Compare(op,
                new ClauseContext(primary, ".root"),
                new ClauseContext(foreign, ".clause"));
    }
    
    /**
     * Construct an expression from the join key field.
     * 
     * @return expression or null if there is no primary key
     */
    private FieldExpression getKeyExpression() {
        // A foreign key without a primary key yields no key expression; the foreign key alone is
        // ignored.
        if(primaryKey != null && foreignKey != null) {
            return getKeyExpression(Compare.Operator.EQ, new StoredField(primaryKey), new StoredField(foreignKey));
        } else if(primaryKey != null) {
            return getKeyExpression(Compare.Operator.EQ, new StoredField(primaryKey), new StoredField(primaryKey));
        }
        return null;
    }
    
    /**
     * Construct the join expression from the keys and the join constraint.
     * 
     * @return join expression or null.
     */    
    public FieldExpression getJoinExpression() {
        // Key match and constraint are ANDed. For example, on = id = customerKey plus an xon
        // constraint gives AND(root id EQ clause customerKey, constraint). The result is null when
        // neither is set.
        FieldExpression key = getKeyExpression();
        if(key != null && joinConstraint != null) {
            return new BooleanExpression(BooleanExpression.Operator.AND, key, joinConstraint);
        } else if(key != null) {
            return key;
        }
        return joinConstraint;
    }
    
    /**
     * Get a constraint imposed upon the join between the root and the clause.
     * 
     * @return constraint expression or null.
     */
    public FieldExpression getJoinConstraint() {
        return joinConstraint;
    }
    
    /**
     * Set a constraint upon the join condition.
     * 
     * @param value constraint expression.
     */
    public void setJoinConstraint(FieldExpression value) {
        joinConstraint = value;
    }

    /**
     * Get the primary join key, the key field name in the root query.
     * 
     * @return primary join key
     */
    public String getPrimaryKey() {
        return primaryKey;
    }
    
    /**
     * Set the primary join key, the key field name in the root query.
     * 
     * @param value primary join key
     */
    public void setPrimaryKey(String value) {
        this.primaryKey = value;
    }
    
    /**
     * Get the foreign join key, the key field name in the clause query.
     * When null, the primary key names the field on both sides.
     * 
     * @return foreign join key
     */
    public String getForeignKey() {
        return foreignKey;
    }
    
    /**
     * Set the foreign join key, the key field name in the clause query.
     * When null, the primary key names the field on both sides.
     * 
     * @param value foreign join key
     */
    public void setForeignKey(String value) {
        this.foreignKey = value;
    }
    
    /**
     * These names set fields rather than plain parameters. For them the value must not be null,
     * since each one calls toString on it.
     */
    @Override
    public void setParameter(String parameter, Object value) {
        if("on".equalsIgnoreCase(parameter)) {
            setOn(value.toString());
        } else if("xon".equalsIgnoreCase(parameter)) {
            this.joinConstraint = FieldExpressionParsers.parse(value.toString());
        } else if("order".equalsIgnoreCase(parameter)) {
            order = Sort.valueOf(value.toString());
        } else if("minimum".equalsIgnoreCase(parameter)) {
            // getMinimum falls back to 1 while this is unset.
            setUnsignedParameter("minimum", value);
        } else if("relevancyModel".equalsIgnoreCase(parameter)) {
            setStringParameter("relevancyModel", value.toString());
        } else {
            super.setParameter(parameter, value);
        }
    }

    /**
     * EOS is tested first, so a one-argument value yields null rather than an error. Any other
     * token after the first argument is rejected with the token in the message.
     */
    private static Compare.Operator parseOperator(StringParser reader) {
        if(reader.expect(StringParser.TokenType.EOS)) {
            return null;
        } else if(reader.expect(StringParser.TokenType.EQ)) {
            return Compare.Operator.EQ;
        } else if(reader.expect(StringParser.TokenType.NE)) {
            return Compare.Operator.NE;
        } else if(reader.expect(StringParser.TokenType.LE)) {
            return Compare.Operator.LE;
        } else if(reader.expect(StringParser.TokenType.GE)) {
            return Compare.Operator.GE;
        } else if(reader.expect(StringParser.TokenType.LT)) {
            return Compare.Operator.LT;
        } else if(reader.expect(StringParser.TokenType.GT)) {
            return Compare.Operator.GT;
        }
        throw new IllegalArgumentException("Expected join operator, found '" + reader.nextToken() + "'");
    }
    
    /**
     * Parses "first [op second]". For example, "customerKey" sets primary key customerKey and
     * clears the foreign key; "id = customerKey" sets primary key id and foreign key customerKey;
     * "price < maxPrice" becomes a join constraint. The constraint forms replace any earlier
     * constraint, including one set from xon, and leave the keys as they were.
     */
    private void setOn(String value) {
        final StringParser reader = StringParser.valueOf(value);
        final FieldExpression pk = FieldExpressionParsers.parseArgument(reader);
        final Compare.Operator op = parseOperator(reader);
        // A null operator means the value ended after the first argument.
        if(op == null) {
            // no operator: a single key
            if(pk instanceof StoredField) {
                setPrimaryKey(((StoredField)pk).getFieldName());
                // Clearing the foreign key drops any value from an earlier on, so the single field
                // names the key on both sides.
                setForeignKey(null);
            } else {
                // arbitrary expression that must match itself on both sides
                setJoinConstraint(getKeyExpression(Compare.Operator.EQ, pk, pk.clone()));
            }
        } else {
            final FieldExpression fk = FieldExpressionParsers.parseArgument(reader);
            // The value must end after the second argument.
            reader.require(StringParser.TokenType.EOS);
            // Only EQ between two stored fields becomes keys. Forms like "a != b" or an equality
            // with a non-field side go to the join constraint, so they print back under xon rather
            // than on.
            if(op == Compare.Operator.EQ && pk instanceof StoredField && fk instanceof StoredField) {
                // simple field equality is kept as primary and foreign keys
                setPrimaryKey(((StoredField)pk).getFieldName());
                setForeignKey(((StoredField)fk).getFieldName());
            } else {
                // arbitrary key match to expression
                setJoinConstraint(getKeyExpression(op, pk, fk));
            }
        }
    }
    
    @Override
    public int hashCode() {
        // Only mode is added to the base hash. Equal clauses always share their mode, so this
        // stays consistent with equals.
        return ObjectUtils.hashCode(super.hashCode(), mode);
    }
    
    @Override
    public JoinClause clone() {
    	JoinClause clause = (JoinClause) super.clone();
        // Sort and constraint are copied so edits to the clone stay local. The key Strings and the
        // enum mode can be shared.
        clause.order = (order == null ? null : order.clone());
        clause.joinConstraint = joinConstraint != null ? joinConstraint.clone() : null;
        return clause;
    }
    
    @Override
    protected boolean equals(Object other, Map<String,Object> defaults, Set<String> ignore) {
        if (defaults != null) {
            // An unset minimum is 1, as getMinimum gives, not the 0 that queries take.
            defaults = new HashMap<>(defaults);
            defaults.put("minimum", 1);
        }
        if(other instanceof JoinClause && super.equals(other, defaults, ignore)) {
            JoinClause o = (JoinClause) other;
            // Mode must not be null here.
            return mode.equals(o.mode) && 
                   ObjectUtils.equals(primaryKey, o.primaryKey) &&
                   ObjectUtils.equals(foreignKey, o.foreignKey) &&
                   ObjectUtils.equals(joinConstraint, o.joinConstraint) &&
                   ObjectUtils.equals(order, o.order);
        }
        return false;
    }
    
    @Override
    protected void appendParameters(StringBuilder buffer, boolean compact) {
        if(primaryKey != null) {
            buffer.append(", ").append("on").append("=");
            // A set foreign key prints in the "pk=fk" form even when it equals the primary key, so
            // it reads back set.
            if(foreignKey != null) {
                // The quoted "pk=fk" form parses back through setOn as field equality.
                ModelStringUtils.quote(buffer, primaryKey + "=" + foreignKey);
            } else {
                ModelStringUtils.quote(buffer, primaryKey);
            }
        }
        // The constraint is always written as xon, even one built from on, so reparsing sets it
        // directly.
        if(joinConstraint != null) {
            buffer.append(", ").append("xon").append('=');
            ModelStringUtils.quote(buffer, joinConstraint.toString());
        }
        if(order != null) {
            buffer.append(", ").append("order").append('=');
            ModelStringUtils.quote(buffer, order.toString());
        }
        // This class's parameters print before the inherited ones.
        super.appendParameters(buffer, compact);
    }
    
    @Override
    protected void prettyFormatParameters(StringBuilder buffer, int indent) {
        if(primaryKey != null) {
            ModelStringUtils.repeat(buffer, "  ", indent).append("on").append(" = ");
            if(foreignKey != null) {
                ModelStringUtils.quote(buffer, primaryKey + "=" + foreignKey);
            } else {
                ModelStringUtils.quote(buffer, primaryKey);
            }
            buffer.append('\n');
        }
        if(joinConstraint != null) {
            ModelStringUtils.repeat(buffer, "  ", indent).append("xon").append(" = ");
            ModelStringUtils.quote(buffer, joinConstraint.toString());
            buffer.append('\n');
        }
        if(order != null) {
            ModelStringUtils.repeat(buffer, "  ", indent).append("order").append(" = ");
            ModelStringUtils.quote(buffer, order.toString());
            buffer.append('\n');
        }
        super.prettyFormatParameters(buffer, indent);
    }
    
}
