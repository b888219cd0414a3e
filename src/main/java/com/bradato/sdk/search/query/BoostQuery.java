package com.bradato.sdk.search.query;

import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.util.FieldExpressionFactory;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;
import com.bradato.util.query.QueryHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A boosting query looks for a match on query with the intention of boosting the importance of the documents
 * which also match the boost specified via the boostQuery and the score functions.
 *
 */
public final class BoostQuery extends AbstractFilterQuery {

  /**
   * The type of method for combining score functions.
   */
  public enum Method { SUM, PRODUCT }

  private Query boostQuery;

  private List<FieldExpression> scoreFunctions;

  /**
   * Constructor.
   */
  public BoostQuery() {
    // Starts empty, never null, so size() and iteration below need no null check.
    this.scoreFunctions = new ArrayList<>( 1 );
  }

  /**
   * Constructor.
   * @param query the query to execute
   */
  public BoostQuery( final Query query ) {
    // The casts pick the varargs overload; a plain null would be ambiguous between the varargs and
    // List constructors.
    this( query, (Query) null, (FieldExpression[]) null );
  }

  /**
   * Constructor.
   * @param query the query to execute
   * @param scoreFunctions the score functions
   */
  public BoostQuery( final Query query, final FieldExpression... scoreFunctions ) {
    this( query, null, scoreFunctions );
  }

  /**
   * Constructor.
   * @param query the query to execute
   * @param scoreFunctions the score functions
   */
  public BoostQuery( final Query query, final List<FieldExpression> scoreFunctions ) {
    this( query, null, scoreFunctions );
  }

  /**
   * Constructor.
   * @param query the query to execute
   * @param boostQuery the boost query
   */
  public BoostQuery( final Query query, final Query boostQuery ) {
    this( query, boostQuery, (FieldExpression[]) null );
  }

  /**
   * Constructor.
   * @param query the query to execute
   * @param boostQuery the boost query
   * @param scoreFunctions the score functions
   */
  public BoostQuery( final Query query, final Query boostQuery, final FieldExpression... scoreFunctions ) {
    super( query );
    setBoostQuery( boostQuery );
    setScoreFunctions( scoreFunctions );
  }

  /**
   * Constructor.
   * @param query the query to execute
   * @param boostQuery the boost query
   * @param scoreFunctions the score functions
   */
  public BoostQuery( final Query query, final Query boostQuery, final List<FieldExpression> scoreFunctions ) {
    super( query );
    setBoostQuery( boostQuery );
    setScoreFunctions( scoreFunctions );
  }

  @Override
  public void setParameter( final String name, final Object value ) {
    if ( "method".equalsIgnoreCase( name ) ) {
      // Only "sum" and "product" are accepted, matching the Method constants once upper-cased by
      // getMethod.
      setEnumParameter( "method", value, "sum", "product" );
    }
    else {
      super.setParameter( name, value );
    }
  }

  /**
   * Gets the boost query.
   * @return the boost query
   */
  public Query getBoostQuery() {
    return this.boostQuery;
  }

  /**
   * Sets the boost query.
   * @param value the boost query
   */
  public void setBoostQuery( final Query value ) {
    this.boostQuery = value;
  }

  /**
   * Sets the boost query.  Several queries are or'ed together with coordination disabled;
   * an empty or null list clears the boost query.
   * @param value the boost queries
   */
  public void setBoostQuery( final List<Query> value ) {
    if ( value != null && value.size() > 0 ) {
      if ( value.size() == 1 ) {
        this.boostQuery = value.get( 0 );
      }
      else {
        // Several boost queries become one OR, for example three queries give OR(q1, q2, q3), with
        // disableCoord set so the number of matching boost clauses does not scale the score.
        this.boostQuery = new BooleanOrQuery( value );
        this.boostQuery.setParameter( "disableCoord", Boolean.TRUE );
      }
    }
    else {
      this.boostQuery = null;
    }
  }

  /**
   * Gets an expression for determining the boost score to apply to each matching document.  The expression results
   *  can be accessed in the expression with the variable name score.
   * @return the value expression.
   */
  public FieldExpression[] getScoreFunctions() {
    return this.scoreFunctions.toArray( new FieldExpression[this.scoreFunctions.size()] );
  }

  /**
   * Sets an expression for determining the boost score to apply to each matching document.  The expression results
   *  can be accessed in the expression with the variable name score.
   * @param value the value expression.
   */
  public void setScoreFunctions( final List<FieldExpression> value ) {
    // The given list is kept rather than copied, so later changes to it by the caller show up
    // here; null becomes an empty list.
    this.scoreFunctions = ( value == null ? new ArrayList<>() : value );
  }

  /**
   * Sets an expression for determining the boost score to apply to each matching document.  The expression results
   * can be accessed in the expression with the variable name score.
   * @param value the value expression.
   */
  public void setScoreFunctions( final FieldExpression... value ) {
    if ( value != null ) {
      // The array is copied into a new list, so later changes to the caller's array have no
      // effect.
      final List<FieldExpression> functions = new ArrayList<>( value.length );
      for ( final FieldExpression function : value ) {
        functions.add( function );
      }
      this.scoreFunctions = functions;
    }
    else {
      this.scoreFunctions = new ArrayList<>( 0 );
    }
  }

  /**
   * Adds an expression for determining the boost score to apply to each matching document.  The expression results
   * can be accessed in the expression with the variable name score.
   * @param value the value expression.
   */
  public void addScoreFunction( final FieldExpression value ) {
    this.scoreFunctions.add( value );
  }

  /**
   * Gets the method for combining the base score and the boost function.
   * @return the method
   */
  public Method getMethod() {
    final Object value = getParameter( "method" );
    // An absent method defaults to SUM; the stored string is upper-cased to match the enum
    // constant names.
    return value != null ? Method.valueOf( value.toString().toUpperCase() ) : Method.SUM;
  }

  /**
   * Sets the method for combining the base score and the boost function.
   * @param method the method
   */
  public void setMethod( final Method method ) {
    // Goes through setParameter so the value is checked the same way as one set by name; a null
    // method throws.
    setParameter( "method", method.toString() );
  }

  @Override
  public Query getFirstNode( final QueryHandler selector ) {
    final Query result = super.getFirstNode( selector );
    // The boost query is searched only after the main query yields no match, so the main query's
    // nodes win.
    if ( result == null && this.boostQuery != null ) {
      return this.boostQuery.getFirstNode( selector );
    }
    return result;
  }

  @Override
  protected void getNodes( final List<Query> nodes, final QueryHandler selector ) {
    super.getNodes( nodes, selector );
    if ( this.boostQuery != null ) {
      this.boostQuery.getNodes( nodes, selector );
    }
  }

  @Override
  public Query rewrite( final QueryHandler handler ) {
    final Query result = super.rewrite( handler );
    // Children are rewritten only when the handler kept this node; a replacement node is returned
    // as is.
    if ( result == this ) {
      if ( this.boostQuery != null ) {
        this.boostQuery = this.boostQuery.rewrite( handler );
      }
      // The true flag marks a full rewrite; rewriteChildren passes false for a single level.
      if ( this.scoreFunctions != null && this.scoreFunctions.size() != 0 ) {
        for ( final FieldExpression field : this.scoreFunctions ) {
          field.rewrite( handler, true );
        }
      }
    }
    return result;
  }

  @Override
  public void rewriteChildren( final QueryHandler handler ) {
    super.rewriteChildren( handler );
    if ( this.boostQuery != null ) {
      // Only one level is handled here: the boost query is passed to the handler without recursing
      // into it.
      this.boostQuery = handler.handleQuery( this.boostQuery );
    }
    if ( this.scoreFunctions != null && this.scoreFunctions.size() != 0 ) {
      for ( final FieldExpression field : this.scoreFunctions ) {
        field.rewrite( handler, false );
      }
    }
  }

  @Override
  public Query optimize() {
    if ( this.query == null ) {
      return null;
    }
    else if ( this.boostQuery == null && this.scoreFunctions.size() == 0 ) {
      return this.query;
    }
    return this;
  }

  @Override
  protected void toString( final StringBuilder buffer, final boolean compact ) {
    buffer.append( "BOOST" ).append( '(' );
    if ( this.query == null ) {
      buffer.append( "FALSE()" );
    }
    else {
      this.query.toString( buffer, compact );
    }
    if ( this.boostQuery != null ) {
      buffer.append( ',' );
      this.boostQuery.toString( buffer, compact );
    }
    // Null entries in the score function list are skipped rather than printed.
    for ( final FieldExpression function : this.scoreFunctions ) {
      if ( function != null ) {
        buffer.append( "," ).append( "FUNCTION" ).append( '(' );
        // Each function's text is quoted so its own commas and parentheses do not split the
        // argument list.
        buffer.append( ModelStringUtils.quote( function.toString() ) );
        buffer.append( ')' );
      }
    }
    appendParameters( buffer, compact );
    buffer.append( ')' );
  }

  @Override
  protected void prettyFormat( final StringBuilder buffer, final int indent ) {
    if ( this.query == null ) {
      ModelStringUtils.repeat( buffer, "  ", indent ).append( "FALSE()\n" );
    }
    else if ( this.boostQuery == null && this.scoreFunctions.size() == 0 ) {
      this.query.prettyFormat( buffer, indent );
    }
    else {
      ModelStringUtils.repeat( buffer, "  ", indent ).append( "BOOST" ).append( "(\n" );
      this.query.prettyFormat( buffer, indent + 1 );
      if ( this.boostQuery != null ) {
        this.boostQuery.prettyFormat( buffer, indent + 1 );
      }
      for ( final FieldExpression function : this.scoreFunctions ) {
        if ( function != null ) {
          ModelStringUtils.repeat( buffer, "  ", indent + 1 );
          buffer.append( "FUNCTION" ).append( '(' );
          buffer.append( ModelStringUtils.quote( function.toString() ) );
          buffer.append( ")\n" );
        }
      }
      prettyFormatParameters( buffer, indent + 1 );
      ModelStringUtils.repeat( buffer, "  ", indent ).append( ')' ).append( '\n' );
    }
  }

  @Override
  public int hashCode() {
    int hash = super.hashCode();
    hash = ObjectUtils.hashCode( hash, this.boostQuery );
    hash = ObjectUtils.hashCode( hash, this.scoreFunctions );
    return hash;
  }

  @Override
  protected boolean equals( final Object other, final Map<String, Object> defaults, final Set<String> ignore ) {
    if ( other instanceof BoostQuery ) {
      final BoostQuery o = (BoostQuery) other;
      // Score functions are compared by list equality, so order matters and the defaults and
      // ignore sets do not apply to them.
      return equals( this.boostQuery, o.boostQuery, defaults, ignore )
      && this.scoreFunctions.equals( o.scoreFunctions )
      && super.equals( other, defaults, ignore );
    }
    else {
      return false;
    }
  }

  @Override
  public BoostQuery clone() {
    final BoostQuery clone = (BoostQuery) super.clone();
    // The boost query and function list are copied deeply so that rewriting the clone leaves this
    // instance unchanged.
    clone.boostQuery = ( this.boostQuery == null ? null : this.boostQuery.clone() );
    clone.scoreFunctions = FieldExpressionFactory.clone( this.scoreFunctions );
    return clone;
  }
}
