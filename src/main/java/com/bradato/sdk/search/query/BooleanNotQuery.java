package com.bradato.sdk.search.query;

import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A boolean NOT query returns results that are NOT returned by the query specified as the operand.
 * In general, you should try to use filter queries when possible.  When using boolean queries,
 * specify negated clauses using a BooleanNotQuery.  This provides a clear indication that the query is
 * a NOT.
 *
 */
@XmlType
@XmlAccessorType( XmlAccessType.FIELD )
public final class BooleanNotQuery extends AbstractFilterQuery {

  /**
   * Constructor.
   */
  public BooleanNotQuery() {
  }

  /**
   * Constructor.
   * @param term the term to negate
   */
  public BooleanNotQuery( final String term ) {
    setQuery( term );
  }

  /**
   * Constructor.
   * @param query the query to negate
   */
  public BooleanNotQuery( final Query query ) {
    super( query );
  }

  @Override
  public Query optimize() {
    // A NOT with no operand reduces to null; callers treat a null result as the node dropping out
    // of the tree.
    return this.query == null ? null : this;
  }

  @Override
  protected void prettyFormat( final StringBuilder buffer, final int indent ) {
    if ( this.query == null ) {
      // With no operand the node prints as FALSE() with no NOT wrapper and no parameters.
      ModelStringUtils.repeat( buffer, "  ", indent ).append( "FALSE()\n" );
    }
    else {
      ModelStringUtils.repeat( buffer, "  ", indent ).append( "NOT" ).append( "(\n" );
      this.query.prettyFormat( buffer, indent + 1 );
      prettyFormatParameters( buffer, indent + 1 );
      ModelStringUtils.repeat( buffer, "  ", indent ).append( ')' ).append( '\n' );
    }
  }

  @Override
  protected void toString( final StringBuilder buffer, final boolean compact ) {
    // Unlike prettyFormat, toString keeps the NOT wrapper and parameters even when the operand is
    // null, giving "NOT(FALSE())".
    buffer.append( "NOT" ).append( '(' );
    if ( this.query == null ) {
      buffer.append( "FALSE()" );
    }
    else {
      this.query.toString( buffer, compact );
    }
    appendParameters( buffer, compact );
    buffer.append( ')' );
  }

  @Override
  public int hashCode() {
    // The superclass hash is hashed once more so the result differs from that of other filter
    // queries that hold the same operand.
    return ObjectUtils.hashCode( super.hashCode() );
  }

  @Override
  protected boolean equals( final Object other, final Map<String, Object> defaults, final Set<String> ignore ) {
    if ( other instanceof BooleanNotQuery ) {
      return super.equals( other, defaults, ignore );
    }
    else {
      return false;
    }
  }

  @Override
  public BooleanNotQuery clone() {
    return (BooleanNotQuery) super.clone();
  }
}
