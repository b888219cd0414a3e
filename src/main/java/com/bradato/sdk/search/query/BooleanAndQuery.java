package com.bradato.sdk.search.query;

import com.bradato.util.ModelStringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A boolean AND query returns results that are returned by all of the queries listed as clauses.
 * In general, you should try to use filter queries when possible.  When using boolean queries,
 * specify conjunctive clauses using a BooleanAndQuery.
 *
 */
@XmlType
@XmlAccessorType( XmlAccessType.FIELD )
public final class BooleanAndQuery extends AbstractBooleanQuery {

  /**
   * Constructor.
   */
  public BooleanAndQuery() {
  }

  /**
   * Constructor.
   * @param a an operand for the AND
   * @param b an operand for the AND
   */
  public BooleanAndQuery( final Query a, final Query b ) {
    super( a, b );
  }

  /**
   * Constructor.
   * @param clauses the operands for the AND
   */
  public BooleanAndQuery( final Query... clauses ) {
    super( clauses );
  }

  /**
   * Constructor.
   * @param clauses the operands for the AND
   */
  public BooleanAndQuery( final List<? extends Query> clauses ) {
    super( clauses );
  }

  /**
   * Constructor.
   * @param a an operand for the AND
   * @param b an operand for the AND
   */
  public BooleanAndQuery( final String a, final String b ) {
    super( a, b );
  }

  /**
   * Constructor.
   * @param terms the operands for the AND
   */
  public BooleanAndQuery( final String... terms ) {
    super( terms );
  }

  /**
   * Adds a and clause to this query.
   * @param args the clauses to add
   * @return this
   */
  public BooleanAndQuery append( final Query... args ) {
    super.add( args );
    return this;
  }

  /**
   * Adds a and clause to this query.
   * @param terms the clauses to add
   * @return this
   */
  public BooleanAndQuery append( final String... terms ) {
    super.add( terms );
    return this;
  }

  @Override
  protected void prettyFormat( final StringBuilder buffer, final int indent ) {
    ModelStringUtils.repeat( buffer, "  ", indent ).append( "AND" ).append( "(\n" );
    // Null clauses are skipped here, so a list holding nulls still prints, while toString below
    // would throw on the same list.
    for ( final Query query : this.clauses ) {
      if ( query != null ) {
        query.prettyFormat( buffer, indent + 1 );
      }
    }
    // Parameters are printed after the clauses, one level deeper, so they read as belonging to
    // this AND.
    prettyFormatParameters( buffer, indent + 1 );
    ModelStringUtils.repeat( buffer, "  ", indent ).append( ')' ).append( '\n' );
  }

  @Override
  protected void toString( final StringBuilder buffer, final boolean compact ) {
    buffer.append( "AND" ).append( '(' );
    final Iterator<Query> iter = this.clauses.iterator();
    // With at least one clause, parameters follow the last clause through appendParameters; with
    // none, addParameters writes them as the only content, so "AND()" never gets a leading
    // separator.
    if ( iter.hasNext() ) {
      iter.next().toString( buffer, compact );
      while ( iter.hasNext() ) {
        buffer.append( ',' ).append( ' ' );
        iter.next().toString( buffer, compact );
      }
      appendParameters( buffer, compact );
    }
    else {
      addParameters( buffer, compact );
    }
    buffer.append( ')' );
  }

  @Override
  public int hashCode() {
    // Only the superclass fields feed the hash; an AND and an OR with the same clauses hash alike
    // and are told apart only by equals.
    return super.hashCode();
  }

  @Override
  protected boolean equals( final Object other, final Map<String, Object> defaults, final Set<String> ignore ) {
    // The class check keeps an AND from equalling an OR that has the same clauses and parameters.
    return other instanceof BooleanAndQuery && super.equals( other, defaults, ignore );
  }

  @Override
  public BooleanAndQuery clone() {
    return (BooleanAndQuery) super.clone();
  }
}
