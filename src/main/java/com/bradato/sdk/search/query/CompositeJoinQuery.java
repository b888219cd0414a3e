package com.bradato.sdk.search.query;

import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;
import com.bradato.util.query.QueryHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A {@link CompositeJoinQuery} joins documents based on equality
 * of fields in the joined documents, using a main query, an optional query to join from
 * and a list of join clauses.
 *
 */
@XmlType
@XmlAccessorType( XmlAccessType.FIELD )
public final class CompositeJoinQuery extends Query {

  private Query query;

  private Query fromQuery;

  private List<Clause> clauses;

  private String field;

  /**
   * Constructor.
   */
  public CompositeJoinQuery() {
    this.clauses = new ArrayList<>();
  }

  /**
   * Constructor.
   * @param query the query to join to
   */
  public CompositeJoinQuery( final Query query ) {
    this.clauses = new ArrayList<>();
    this.query = query;
  }

  /**
   * Constructor.
   * @param query the query to join to
   * @param from the query to join from
   * @param field the field to join on
   */
  public CompositeJoinQuery( final Query query, final Query from, final String field ) {
    this.clauses = new ArrayList<>();
    this.field = field;
    this.query = query;
    this.fromQuery = from;
  }

  /**
   * Gets the name of the field to join on.
   * @return the field name
   */
  public String getField() {
    return this.field;
  }

  /**
   * Sets the name of the field to join on.
   * @param value the field name
   */
  public void setField( final String value ) {
    this.field = value;
  }

  /**
   * Gets the query to join to.
   * @return the query to join to
   */
  public Query getQuery() {
    return this.query;
  }

  /**
   * Sets the query to join to.
   * @param value the query to join to
   */
  public void setQuery( final Query value ) {
    this.query = value;
  }

  /**
   * Gets the query to join from.
   * @return the query to join from
   */
  public Query getFromQuery() {
    return this.fromQuery;
  }

  /**
   * Sets the query to join from.
   * @param value the query to join from
   */
  public void setFromQuery( final Query value ) {
    this.fromQuery = value;
  }

  /**
   * Adds a composite clause to the join query.
   * @param mode the clause mode; {@link JoinMode#INNER} makes the clause required
   * @param query the query of the clause
   * @return the new clause
   */
  public Clause addClause( final JoinMode mode, final Query query ) {
    final Clause clause = new Clause( mode, query );
    this.clauses.add( clause );
    return clause;
  }

  /**
   * Gets the join clauses.
   * @return the clauses
   */
  public List<Clause> getClauses() {
    return this.clauses;
  }

  /**
   * Sets the join clauses.
   * @param value the clauses, or null for none
   */
  public void setClauses( final List<Clause> value ) {
    // The list is copied, so later changes to the caller's list do not reach this query; null
    // gives an empty list.
    this.clauses = value != null ? new ArrayList<>( value ) : new ArrayList<>();
  }

  /**
   * Sets the join clauses.
   * @param value the clauses, or null for none
   */
  public void setClauses( final Clause... value ) {
    // Arrays.asList is a fixed-size view, which is why setClauses(List) copies it before storing.
    setClauses( value != null ? Arrays.asList( value ) : null );
  }

  @Override
  public void setParameter( final String name, final Object value ) {
    if ( "on".equalsIgnoreCase( name ) ) {
      // A null value throws here, unlike Clause.setParameter, which accepts null.
      this.field = value.toString();
    }
    else {
      super.setParameter( name, value );
    }
  }

  @Override
  public Query getFirstNode( final QueryHandler selector ) {
    // Search order is this node, main query, then from query, then clauses in list order; the
    // first non-null match wins.
    final Query topMatch = selector.handleQuery( this );
    if ( topMatch != null ) {
      return topMatch;
    }
    if ( this.query != null ) {
      final Query result = this.query.getFirstNode( selector );
      if ( result != null ) {
        return result;
      }
    }
    if ( this.fromQuery != null ) {
      final Query result = this.fromQuery.getFirstNode( selector );
      if ( result != null ) {
        return result;
      }
    }
    for ( final Clause clause : this.clauses ) {
      if ( clause.getQuery() != null ) {
        final Query result = clause.getQuery().getFirstNode( selector );
        if ( result != null ) {
          return result;
        }
      }
    }
    return null;
  }

  @Override
  protected void getNodes( final List<Query> nodes, final QueryHandler selector ) {
    final Query topMatch = selector.handleQuery( this );
    if ( topMatch != null ) {
      nodes.add( topMatch );
    }
    if ( this.query != null ) {
      this.query.getNodes( nodes, selector );
    }
    if ( this.fromQuery != null ) {
      this.fromQuery.getNodes( nodes, selector );
    }
    for ( final Clause clause : this.clauses ) {
      if ( clause.getQuery() != null ) {
        clause.getQuery().getNodes( nodes, selector );
      }
    }
  }

  @Override
  public Query rewrite( final QueryHandler selector ) {
    // The handler sees this node first; children are rewritten only when it keeps the node.
    final Query result = selector.handleQuery( this );
    if ( result == this ) {
      if ( this.query != null ) {
        this.query = this.query.rewrite( selector );
      }
      if ( this.fromQuery != null ) {
        this.fromQuery = this.fromQuery.rewrite( selector );
      }
      for ( final Clause clause : this.clauses ) {
        if ( clause.getQuery() != null ) {
          clause.setQuery( clause.getQuery().rewrite( selector ) );
        }
      }
    }
    return result;
  }

  @Override
  public void rewriteChildren( final QueryHandler selector ) {
    if ( this.query != null ) {
      this.query = selector.handleQuery( this.query );
    }
    if ( this.fromQuery != null ) {
      this.fromQuery = selector.handleQuery( this.fromQuery );
    }
    for ( final Clause clause : this.clauses ) {
      if ( clause.getQuery() != null ) {
        clause.setQuery( selector.handleQuery( clause.getQuery() ) );
      }
    }
  }

  @Override
  public Query optimize() {
    // Without a main query the whole join is dropped, whatever the from query and clauses hold.
    if ( this.query == null ) {
      return null;
    }
    return this;
  }

  @Override
  public int hashCode() {
    // Only the main query and superclass fields feed the hash, which is consistent because equal
    // objects share both.
    return ObjectUtils.hashCode( super.hashCode(), this.query );
  }

  @Override
  protected boolean equals( final Object other, final Map<String, Object> defaults, final Set<String> ignore ) {
    if ( other instanceof CompositeJoinQuery ) {
      final CompositeJoinQuery o = (CompositeJoinQuery) other;
      // Clauses are compared in order, so the same clauses listed in a different order are not
      // equal.
      if ( this.clauses.size() == o.clauses.size() ) {
        for ( int i = 0; i < this.clauses.size(); ++i ) {
          if ( !this.clauses.get( i ).equals( o.clauses.get( i ), defaults, ignore ) ) {
            return false;
          }
        }
        return super.equals( other, defaults, ignore )
        && ObjectUtils.equals( this.field, o.field )
        && equals( this.query, o.query, defaults, ignore )
        && equals( this.fromQuery, o.fromQuery, defaults, ignore );
      }
    }
    return false;
  }

  @Override
  protected void toString( final StringBuilder buffer, final boolean compact ) {
    buffer.append( "COMPOSITEJOIN" ).append( '(' );
    if ( this.query != null ) {
      this.query.toString( buffer, compact );
    }
    else {
      // A missing main query prints as FALSE() so the first argument slot is always filled.
      buffer.append( "FALSE()" );
    }
    if ( this.fromQuery != null ) {
      buffer.append( ", " ).append( "FROM" ).append( '(' );
      this.fromQuery.toString( buffer, compact );
      buffer.append( ')' );
    }
    for ( final Clause clause : this.clauses ) {
      // Null clauses are skipped here but not in prettyFormat or clone, which call methods on each
      // clause.
      if ( clause != null ) {
        buffer.append( ',' ).append( ' ' );
        clause.toString( buffer, compact );
      }
    }
    // The join field is written as the "on" parameter, matching the name setParameter reads back.
    appendParameter( buffer, "on", this.field );
    appendParameters( buffer, compact );
    buffer.append( ')' );
  }

  @Override
  protected void prettyFormat( final StringBuilder buffer, final int indent ) {
    // Without a main query only FALSE() is printed; the from query, clauses and field are left out
    // of this view.
    if ( this.query == null ) {
      ModelStringUtils.repeat( buffer, "  ", indent ).append( "FALSE()\n" );
    }
    else {
      ModelStringUtils.repeat( buffer, "  ", indent ).append( "COMPOSITEJOIN" ).append( "(\n" );
      this.query.prettyFormat( buffer, indent + 1 );
      if ( this.fromQuery != null ) {
        ModelStringUtils.repeat( buffer, "  ", indent + 1 ).append( "FROM" ).append( "(\n" );
        this.fromQuery.prettyFormat( buffer, indent + 2 );
        ModelStringUtils.repeat( buffer, "  ", indent + 1 ).append( ')' ).append( '\n' );
      }
      for ( final Clause clause : this.clauses ) {
        clause.prettyFormat( buffer, indent + 1 );
      }
      if ( this.field != null ) {
        ModelStringUtils.repeat( buffer, "  ", indent + 1 ).append( "on" ).append( " = " );
        ModelStringUtils.quote( buffer, this.field );
        buffer.append( '\n' );
      }
      prettyFormatParameters( buffer, indent + 1 );
      ModelStringUtils.repeat( buffer, "  ", indent ).append( ')' ).append( '\n' );
    }
  }

  @Override
  public CompositeJoinQuery clone() {
    final CompositeJoinQuery clone = (CompositeJoinQuery) super.clone();
    clone.query = this.query != null ? this.query.clone() : null;
    clone.fromQuery = this.fromQuery != null ? this.fromQuery.clone() : null;
    // Each clause is cloned into a new list so the clone's clauses can be rewritten without
    // touching this query.
    clone.clauses = new ArrayList<>();
    for ( final Clause clause : this.clauses ) {
      clone.clauses.add( clause.clone() );
    }
    return clone;
  }

  /**
   * The implementation of an AbstractJoinClause used for composite join clauses in
   * the composite join query. It adds a foreign key and a flag telling whether the
   * clause is required, which maps to the {@link JoinMode#INNER} and {@link JoinMode#OUTER} modes.
   */
  @XmlType( name = "compositeJoinClause" )
  public static class Clause extends AbstractJoinClause {

    private String foreignKey;

    /**
     * Only a flag is kept, so every mode other than INNER is stored, and read back, as OUTER.
     */
    private boolean required;

    /**
     * Constructor for XML binding; the clause starts required and without a query.
     */
    private Clause() {
      this( JoinMode.INNER, null );
    }

    /**
     * Constructor.
     * @param mode the mode
     * @param query the query to composite join
     */
    public Clause( final JoinMode mode, final Query query ) {
      super( query );
      this.foreignKey = null;
      // The default is set before setMode, which then overwrites it from the given mode.
      this.required = true;
      setMode( mode );
    }

    /**
     * Gets the foreign key of the join which is the name of the field in the document being
     * completed which should equal the value of the field used by this query in order
     * for the related document to be included.
     * @return the foreign key
     */
    public String getForeignKey() {
      return this.foreignKey;
    }

    /**
     * Sets the foreign key of the join which is the name of the field in the document being
     * completed which should equal the value of the field used by this query in order
     * for the related document to be included.
     * @param value the foreign key
     */
    public void setForeignKey( final String value ) {
      this.foreignKey = value;
    }

    /**
     * Returns the mode for handling the case when no joinTO documents match.  Only the modes
     * {@link JoinMode#INNER} and {@link JoinMode#OUTER} are returned for composite joins.
     * @return the actual mode.
     */
    @Override
    public JoinMode getMode() {
      // Any mode other than INNER set earlier is reported as OUTER.
      return this.required ? JoinMode.INNER : JoinMode.OUTER;
    }

    public void setMode( final JoinMode value ) {
      // A null mode counts as not INNER and makes the clause optional.
      this.required = value == JoinMode.INNER;
    }

    @Override
    public void setParameter( final String parameter, final Object value ) {
      if ( "on".equalsIgnoreCase( parameter ) ) {
        this.foreignKey = value != null ? value.toString() : null;
      }
      else {
        super.setParameter( parameter, value );
      }
    }

    @Override
    public Clause clone() {
      return (Clause) super.clone();
    }

    @Override
    public int hashCode() {
      // The hash skips the foreign key and required flag; equal clauses still hash alike because
      // they share the superclass fields.
      return super.hashCode();
    }

    @Override
    protected void appendParameters( final StringBuilder buffer, final boolean compact ) {
      // The foreign key goes ahead of the inherited parameters under the same "on" name that
      // setParameter reads.
      if ( this.foreignKey != null ) {
        buffer.append( ", " ).append( "on" ).append( "=" );
        ModelStringUtils.quote( buffer, this.foreignKey );
      }
      super.appendParameters( buffer, compact );
    }

    @Override
    protected boolean equals( final Object other, final Map<String, Object> defaults, final Set<String> ignore ) {
      if ( other instanceof Clause && super.equals( other, defaults, ignore ) ) {
        final Clause o = (Clause) other;
        // Two clauses are equal only if both have the same required flag and foreign key, with
        // null keys matching each other.
        return this.required == o.required && ObjectUtils.equals( this.foreignKey, o.foreignKey );
      }
      return false;
    }
  }
}
