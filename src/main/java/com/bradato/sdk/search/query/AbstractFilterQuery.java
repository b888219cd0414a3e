package com.bradato.sdk.search.query;

import com.bradato.util.ObjectUtils;
import com.bradato.util.query.QueryHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <b>Base class for queries that wrap a single subquery as a filter query node.</b>
 */
abstract class AbstractFilterQuery extends Query
{
  protected AbstractFilterQuery () { }
  
  /**
   * Construct a filter.
   * @param query  the subquery
   */
  public AbstractFilterQuery (final Query query)
  {
    setQuery(query);
  }
  
  /**
   * Construct a filter.
   * @param term  term to be converted to be a phrase matching query
   */
  public AbstractFilterQuery (final String term)
  {
    setQuery(term);
  }

  /**
   * Subclasses return true to allow a null subquery. With the default false, both setQuery forms
   * throw on null.
   */
  protected boolean isAllowNull ()
  {
    return false;
  }
  
  /**
   * Return the subquery on this filter.
   */
  public Query getQuery ()
  {
    return this.query;
  }
  
  /**
   * Change the subquery on this filter.
   */
  public void setQuery (Query value)
  {
    if (value == null)
    {
      if (!isAllowNull())
      {
        throw new IllegalArgumentException("Query cannot be null");
      }
      this.query = null;
    }
    else
    {
      this.query = value;
    }
  }
  
  /**
   * Change the subquery on this filter.
   */
  public void setQuery (String term)
  {
    if (term == null)
    {
      if (!isAllowNull())
      {
        throw new IllegalArgumentException("Query term cannot be null");
      }
      this.query = null;
    }
    else
    {
      // A term is wrapped as a PhraseQuery, the same as in the String constructor.
      this.query = new PhraseQuery(term);
    }
  }

  public Query optimize ()
  {
    // A filter with no subquery optimizes to null, which drops it from the tree.
    return this.query == null ? null : this;
  }

  public Query getFirstNode (final QueryHandler selector)
  {
    final Query result = selector.handleQuery(this);
    if (result != null)
    {
      return result;
    }
    return this.query != null ? this.query.getFirstNode(selector) : null;
  }

  /**
   * Traverse the query tree and rewrite using the specified API.  The
   * subquery is rewritten only if the handler keeps this query.
   */
  public Query rewrite (final QueryHandler handler)
  {
    // The subquery is rewritten only when the handler keeps this exact instance. The subquery's
    // rewrite may return null, which is stored and later makes optimize return null.
    final Query result = handler.handleQuery(this);
    if (result == this && this.query != null)
    {
      this.query = this.query.rewrite(handler);
    }
    return result;
  }

  public void rewriteChildren (final QueryHandler handler)
  {
    if (this.query != null)
    {
      // Only the direct child is handed to the handler, with no recursion. A null result is stored
      // as is.
      this.query = handler.handleQuery(this.query);
    }
  }

  protected void getNodes (final List<Query> nodes, final QueryHandler selector)
  {
    final Query result = selector.handleQuery(this);
    if (result != null)
    {
      nodes.add(result);
    }
    
    if (this.query != null)
    {
      this.query.getNodes(nodes, selector);
    }
  }

  @Override
  public int hashCode ()
  {
    return ObjectUtils.hashCode(super.hashCode(), this.query);
  }

  protected boolean equals (Object other, Map<String, Object> defaults, Set<String> ignore)
  {
    if (other instanceof AbstractFilterQuery)
    {
      final AbstractFilterQuery o = (AbstractFilterQuery)other;
      // The subquery is compared with the same defaults and ignore set before the parameters are
      // compared.
      return equals(this.query, o.query, defaults, ignore) && super.equals(other, defaults, ignore);
    }
    return false;
  }

  @Override
  public AbstractFilterQuery clone ()
  {
    final AbstractFilterQuery clone = (AbstractFilterQuery)super.clone();
    clone.query = this.query != null ? this.query.clone() : null;
    return clone;
  }
  
  protected Query query;
}
