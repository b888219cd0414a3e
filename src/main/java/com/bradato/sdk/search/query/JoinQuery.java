package com.bradato.sdk.search.query;

import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;
import com.bradato.util.query.QueryHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A Join Query joins the results of a root query with one or more clause queries,
 * written in the form:
 * <pre>
 * {@code "JOIN(" query ("," clause)* parameters ")"}
 * </pre>
 * 
 * JOIN Parameters:
 * <ul>
 * <li><b>minimum</b>: The minimum number of successful joins that a JOIN query must generate for the
 * document to be returned.</li>
 * <li><b>score.explain</b>: boolean flag.</li>
 * <li>The {@code on} and {@code local} parameters are not accepted here and must be specified per clause.</li>
 * </ul>
 * 
 * @see JoinClause
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class JoinQuery extends AbstractFilterQuery {
    
    private List<JoinClause> clauses;
    
    /**
     * Construct query without a query argument.
     */
    public JoinQuery() {
        super();
        clauses = new ArrayList<JoinClause>(1);
    }
    
    /**
     * Construct container to filter query results by some combination of joins.
     * 
     * @param query query to filter
     */
    public JoinQuery(Query query) {
        super(query);
        clauses = new ArrayList<JoinClause>(1);
    }

    /**
     * Construct container to filter query results by some combination of joins.
     * 
     * @param query query to filter
     * @param clauses join clauses, or null for none
     */
    public JoinQuery(Query query, ArrayList<JoinClause> clauses) {
        super(query);
        // A null argument gets a fresh list. Otherwise the caller's list is stored as given, so
        // later changes on either side are shared.
        this.clauses = clauses == null ? new ArrayList<JoinClause>(1) : clauses;
    }

    @Override
    public void setParameter(String name, Object value) {
        // on and local belong to each clause and are rejected at query level.
        if("on".equalsIgnoreCase(name)) {
            throw new IllegalArgumentException("'on' parameter must be specified per clause");
        } else if("score.explain".equalsIgnoreCase(name)) {
            setBooleanParameter("score.explain", value);
        } else if("minimum".equalsIgnoreCase(name)) {
            setUnsignedParameter("minimum", value);
        } else if("local".equalsIgnoreCase(name)) {
            throw new IllegalArgumentException("'local' parameter must be specified per clause");
        } else {
            super.setParameter(name, value);
        }
    }

    /**
     * Add an additional Join source to the results.
     * The clause index is based upon the order added.
     * 
     * @param clause clause to join
     */
    public void add(JoinClause clause) {
        // Only add rejects null. The addInnerJoin and addOuterJoin shortcuts do not check their
        // query.
        if(clause == null) {
            throw new IllegalArgumentException("Cannot add null JoinClause");
        }
    	clauses.add(clause);
    }
    
    /**
     * Add an additional INNER join source to the results.
     * The clause index is based upon the order added.
     * 
     * <p>
     * This is short for {@code	add(new JoinClause(query, JoinMode.INNER))}
     * 
     * @param query other source query to join
     */
    public void addInnerJoin(Query query) {
        clauses.add(new JoinClause(query, JoinMode.INNER));
    }
    
    /**
     * Add an additional inner join source to the results.
     * The clause index is based upon the order added.
     * 
     * <p>
     * This is short for {@code	add(new JoinClause(query, JoinMode.INNER, primaryKey, foreignKey))}
     * 
     * @param query other source query to join
     * @param primaryKey key field in the root query
     * @param foreignKey key field in the clause query
     */
    public void addInnerJoin(Query query, String primaryKey, String foreignKey) {
        clauses.add(new JoinClause(query, JoinMode.INNER, primaryKey, foreignKey));
    }
    
    /**
     * Add an additional OUTER join source to the results.
     * The clause index is based upon the order added.
     * 
     * <p>
     * This is short for {@code	add(new JoinClause(query, JoinMode.OUTER))}
     * 
     * @param query other source query to join
     */
    public void addOuterJoin(Query query) {
        clauses.add(new JoinClause(query, JoinMode.OUTER));
    }
    
    /**
     * Add an additional OUTER join source to the results.
     * The clause index is based upon the order added.
     * 
     * <p>
     * This is short for {@code	add(new JoinClause(query, JoinMode.OUTER, primaryKey, foreignKey))}
     * 
     * @param query other source query to join
     * @param primaryKey key field in the root query
     * @param foreignKey key field in the clause query
     */
    public void addOuterJoin(Query query, String primaryKey, String foreignKey) {
        clauses.add(new JoinClause(query, JoinMode.OUTER, primaryKey, foreignKey));
    }
    
    /**
     * Return each clause source of this join query.
     * 
     * @return clause sources
     */
    public List<JoinClause> getClauses() {
    	// This is the live list, so changes to it alter this query.
    	return clauses;
    }
    
	/**
	 * Return a clause source of this join query.
	 * 
	 * @param index clause index
	 * @return clause source
	 */
	public JoinClause getClause(int index) {
		return clauses.get(index);
	}
    
    /**
     * Get the number of clause sources in this join query.
     * 
     * @return clause source count
     */
    public int clauses() {
        return clauses.size();
    }
    
    /**
     * Rewrite this query and, when it is kept, each clause query.
     * Clauses whose query is missing or rewritten to null are removed.
     */
    @Override 
    public Query rewrite(QueryHandler handler) {
        // Clauses are rewritten only when the base rewrite keeps this query. If the base rewrite
        // replaces the join, the clauses are left alone.
        Query result = super.rewrite(handler);
        if(result == this) {
            // rewrite children
            for(Iterator<JoinClause> iter = clauses.iterator(); iter.hasNext();) {
                JoinClause clause = iter.next();
                if(clause != null && clause.getQuery() != null) {
                    Query rewrite = clause.getQuery().rewrite(handler);
                    if(rewrite == null) {
                        iter.remove();
                    } else {
                        clause.setQuery(rewrite);
                    }
                } else {
                    iter.remove();
                }
            }
        }
        return result;
    }

    @Override
    public void rewriteChildren(QueryHandler handler) {
        super.rewriteChildren(handler);
        for(Iterator<JoinClause> iter = clauses.iterator(); iter.hasNext();) {
            JoinClause clause = iter.next();
            if(clause != null && clause.getQuery() != null) {
                // Each clause query is passed to the handler directly instead of calling its own
                // rewrite. Null results and clauses with no query are removed, as in rewrite.
                Query rewrite = handler.handleQuery(clause.getQuery());
                if(rewrite == null) {
                    iter.remove();
                } else {
                    clause.setQuery(rewrite);
                }
            } else {
                iter.remove();
            }
        }
    }

    @Override
    public Query getFirstNode(QueryHandler selector) {
        // The root is searched first, then the clauses in index order. The first non-null match
        // wins.
        Query result = super.getFirstNode(selector);
        if(result == null) {
            for(JoinClause clause : clauses) {
                Query q = clause.getQuery();
                if(q != null) {
                    result = q.getFirstNode(selector);
                    if(result != null) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void getNodes(List<Query> nodes, QueryHandler selector) {
        // Nodes are collected root first, then each clause in index order.
        super.getNodes(nodes, selector);
        for(JoinClause clause : clauses) {
            Query q = clause.getQuery();
            if(q != null) {
                q.getNodes(nodes, selector);
            }
        }
    }

    @Override
    public Query optimize() {
        // With no root there is nothing to filter. With no clauses the join adds nothing, so the
        // bare root is returned. Clause queries are not optimized here.
        if (query == null)  {
            return null;
        } else if(clauses.size() == 0) {
            return query;
        } else {
            return this;
        }
    }

    @Override
    public int hashCode() {
        // The clause list is part of the hash, in step with equals comparing clauses.
        return ObjectUtils.hashCode(super.hashCode(), clauses);
    }

    @Override
    protected boolean equals(Object other, Map<String,Object> defaults, Set<String> ignore) {
        if(other instanceof JoinQuery) {
            JoinQuery o = (JoinQuery) other;
            // Clauses are compared pairwise in order, so the same clauses in a different order are
            // unequal. A size mismatch fails before any clause is compared.
            if(clauses.size() == o.clauses.size()) {
                for(int i = 0; i < clauses.size(); i++) {
                    if(!getClause(i).equals(o.getClause(i), defaults, ignore)) {
                        return false;
                    }
                }
                return super.equals(other, defaults, ignore);
            }
        }
        return false;
    }
    
    @Override
    protected void toString(StringBuilder buffer, boolean compact) {
        buffer.append("JOIN(");
        if(query == null) {
            // A dropped root prints as FALSE(), as in the other filter queries.
            buffer.append("FALSE()");
        } else {
            query.toString(buffer, compact);
        }
        for(JoinClause clause : clauses) {
            if(clause != null) {
                buffer.append(',').append(' ');
                clause.toString(buffer, compact);
            }
        }
        // Parameters come after all clauses, matching JOIN(query, clause..., parameters).
        appendParameters(buffer, compact);
        buffer.append(')');
    }

    @Override
    protected void prettyFormat(StringBuilder buffer, int indent) {
        if(query == null) {
            ModelStringUtils.repeat(buffer, "  ", indent).append("FALSE()\n");
            return;
        }
        ModelStringUtils.repeat(buffer, "  ", indent).append("JOIN(\n");
        query.prettyFormat(buffer, indent + 1);
        for(JoinClause clause : clauses) {
            clause.prettyFormat(buffer, indent + 1);
        }
        prettyFormatParameters(buffer, indent + 1);
        ModelStringUtils.repeat(buffer, "  ", indent).append(")\n");
    }
    
    @Override
    public JoinQuery clone() {
        JoinQuery clone = (JoinQuery) super.clone();
        if(clauses != null) {
            // Each clause is cloned into a new list, so edits to the copy's clauses don't reach
            // this query.
            clone.clauses = new ArrayList<JoinClause>();
            for(JoinClause clause : clauses) {
                clone.clauses.add(clause.clone());
            }
        }
        return clone;
    }
}
