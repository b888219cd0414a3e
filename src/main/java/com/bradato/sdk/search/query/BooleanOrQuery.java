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
 * A boolean OR query returns results that match any of the queries listed as clauses.
 * In general, you should try to use filter queries when possible.  When using boolean queries,
 * specify disjunctive clauses using a BooleanOrQuery.  The parameter "minimum" sets the
 * minimum number of clauses that must match.
 *
 */
@XmlType
@XmlAccessorType( XmlAccessType.FIELD )
public final class BooleanOrQuery extends AbstractBooleanQuery {

  /**
   * Constructor.
   */
  public BooleanOrQuery() {
  }

  /**
   * Constructor.
   * @param a an operand for the OR
   * @param b an operand for the OR
   */
  public BooleanOrQuery( final Query a, final Query b ) {
    super( a, b );
  }

  /**
   * Constructor.
   * @param clauses the operands for the OR
   */
  public BooleanOrQuery( final Query... clauses ) {
    super( clauses );
  }

  /**
   * Constructor.
   * @param clauses the operands for the OR
   */
  public BooleanOrQuery( final List<? extends Query> clauses ) {
    super( clauses );
  }

  /**
   * Constructor.
   * @param a an operand for the OR
   * @param b an operand for the OR
   */
  public BooleanOrQuery( final String a, final String b ) {
    super( a, b );
  }

  /**
   * Constructor.
   * @param terms the operands for the OR
   */
  public BooleanOrQuery( final String... terms ) {
    super( terms );
  }

  @Override
  public void setParameter( final String key, final Object value ) {
    // Matched without regard to case but always stored under the lower-case key "minimum", so
    // "Minimum" and "minimum" name the same parameter.
    if ( "minimum".equalsIgnoreCase( key ) ) {
      // Values are routed through the unsigned setter, so a negative minimum is not stored as
      // given.
      setUnsignedParameter( "minimum", value );
    }
    else {
      super.setParameter( key, value );
    }
  }

  /**
   * Adds an or clause to this query.
   * @param args the clauses to add
   * @return this
   */
  public BooleanOrQuery append( final Query... args ) {
    super.add( args );
    return this;
  }

  /**
   * Adds an or clause to this query.
   * @param terms the clauses to add
   * @return this
   */
  public BooleanOrQuery append( final String... terms ) {
    super.add( terms );
    return this;
  }

  @Override
  protected void prettyFormat( final StringBuilder buffer, final int indent ) {
    ModelStringUtils.repeat( buffer, "  ", indent ).append( "OR" ).append( "(\n" );
    for ( final Query query : this.clauses ) {
      // Null clauses are skipped here, so a list holding nulls still prints, while toString below
      // would throw on the same list.
      if ( query != null ) {
        query.prettyFormat( buffer, indent + 1 );
      }
    }
    // Parameters such as minimum are printed after the clauses, one level deeper, so they read as
    // belonging to this OR.
    prettyFormatParameters( buffer, indent + 1 );
    ModelStringUtils.repeat( buffer, "  ", indent ).append( ')' ).append( '\n' );
  }

  @Override
  protected void toString( final StringBuilder buffer, final boolean compact ) {
    buffer.append( "OR" ).append( '(' );
    final Iterator<Query> iter = this.clauses.iterator();
    // With at least one clause, parameters follow the last clause through appendParameters; with
    // none, addParameters writes them as the only content, so "OR()" never gets a leading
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
    // Only the superclass fields feed the hash; an OR and an AND with the same clauses hash alike
    // and are told apart only by equals.
    return super.hashCode();
  }

  @Override
  protected boolean equals( final Object other, final Map<String, Object> defaults, final Set<String> ignore ) {
    // The class check keeps an OR from equalling an AND that has the same clauses and parameters.
    return other instanceof BooleanOrQuery && super.equals( other, defaults, ignore );
  }

  @Override
  public BooleanOrQuery clone() {
    return (BooleanOrQuery) super.clone();
  }
}
