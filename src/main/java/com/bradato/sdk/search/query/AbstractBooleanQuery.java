package com.bradato.sdk.search.query;

import com.bradato.util.ObjectUtils;
import com.bradato.util.query.QueryHandler;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <b>Base class for queries that represent a set of rules for determining set membership.</b>
 * <br><b>query:</b> clauses : zero or more queries
 * <br><b>parameters:</b><ul>
 *   <li>score        : how matching documents should be ranked, "default" or "max"</li>
 *   <li>minimum      : unsigned minimum value</li>
 *   <li>disableCoord : boolean flag</li>
 * </ul>
 *   Any list with a single element can be optimized out of the query tree.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
abstract class AbstractBooleanQuery extends Query implements Iterable<Query>
{
  protected AbstractBooleanQuery () { }
  
  /**
   * Construct a boolean query with exactly two subqueries.
   * @param a  the first subquery
   * @param b  the second subquery
   */
  protected AbstractBooleanQuery (final Query a, final Query b)
  {
    // Both subqueries go through add(Query), so a null one throws and the clause list never holds
    // null.
    add(a);
    add(b);
  }
  
  /**
   * Construct a boolean query with the given subqueries.
   * @param clauses  the subqueries
   */
  protected AbstractBooleanQuery (final Query... clauses)
  {
    add(clauses);
  }

  /**
   * Construct a boolean query with the given subqueries.
   * @param clauses  the subqueries
   */
  protected AbstractBooleanQuery (final List<? extends Query> clauses)
  {
    add(clauses);
  }

  public AbstractBooleanQuery (final String a, final String b)
  {
    add(a);
    add(b);
  }

  public AbstractBooleanQuery (final String... terms)
  {
    add(terms);
  }

  public void setParameter (final String name, final Object value)
  {
    if ("score".equalsIgnoreCase(name))
    {
      setEnumParameter("score", value, "default", "max");
    }
    else if ("minimum".equalsIgnoreCase(name))
    {
      setUnsignedParameter("minimum", value);
    }
    else if ("disableCoord".equalsIgnoreCase(name))
    {
      setBooleanParameter("disableCoord", value);
    }
    else
    {
      super.setParameter(name, value);
    }
  }

  public Iterator<Query> iterator ()
  {
    // Returns the same wrapping iterator as listIterator(), so remove() during a loop deletes from
    // the live clause list.
    return listIterator();
  }

  /**
   * Return a ListIterator over all queries in this object.  Note that the
   * ListIterator implementation returned will remove the current query when
   * set() is given null, and will reject attempts to add() a null query.
   */
  public ListIterator<Query> listIterator ()
  {
    return new BooleanQueryIterator(this.clauses.listIterator());
  }
  
  /**
   * Return all of the clauses in this query.  Note that changes to the array returned by this method
   * will NOT affect this object! 
   */
  // jaxb binds to the "clauses" field
  public Query[] getClauses ()
  {
    // The array is sized to the list, so toArray fills it in place and needs no second allocation.
    return this.clauses.toArray(new Query[this.clauses.size()]);
  }

  /**
   * Clear any existing clauses on this object and replace them with the value.
   */
  public void setClauses (final Query... value)
  {
    // The new list is built in full before it is swapped in. A null element partway through throws
    // and leaves the current clauses untouched. A null array clears all clauses.
    final LinkedList<Query> newClauses = new LinkedList<Query>();
    if (value != null)
    {
      for (final Query clause : value)
      {
        if (clause == null)
        {
          throw new IllegalArgumentException("Cannot add null query");
        }
        newClauses.add(clause);
      }
    }
    this.clauses = newClauses;
  }

  public void setClauses (final List<Query> value)
  {
    // Same rules as the array form: a null list clears the clauses, and a null element throws
    // before anything is replaced.
    final LinkedList<Query> newClauses = new LinkedList<Query>();
    if (value != null)
    {
      for (final Query clause : value)
      {
        if (clause != null)
        {
          newClauses.add(clause);
        }
        else
        {
          throw new IllegalArgumentException("Cannot add null query");
        }
      }
    }
    this.clauses = newClauses;
  }

  public int size ()
  {
    return this.clauses.size();
  }

  /**
   * Add one or more queries, in order, to the end of this query.
   * @param args  the queries to add
   */
  public void add (final Query... args)
  {
    for (final Query q : args)
    {
      add(q);
    }
  }

  public void add (final List<? extends Query> args)
  {
    for (final Query q : args)
    {
      add(q);
    }
  }

  /**
   * Add one or more terms, in order, to the end of this query as phrase matching queries.
   * @param terms  the terms to add
   */
  public void add (final String... terms)
  {
    for (final String t : terms)
    {
      add(t);
    }
  }
  
  /**
   * Add the given query to the beginning of this query.
   * @param query  the query to add
   */
  public void addFirst (final Query query)
  {
    if (query == null)
    {
      throw new IllegalArgumentException("Cannot add null query");
    }
    // Same null rule as add(Query), so the clause list stays free of nulls whichever end is used.
    this.clauses.addFirst(query);
  }
  
  /**
   * Add the given query to the end of this query.
   * @param query  the query to add
   */
  public void add (final Query query)
  {
    if (query == null)
    {
      throw new IllegalArgumentException("Cannot add null query");
    }
    this.clauses.add(query);
  }

  /**
   * Add the given term to the end of this query as a phrase matching query.
   * @param term  the term to add
   */
  public void add (final String term)
  {
    if (term == null)
    {
      throw new IllegalArgumentException("Cannot add null term");
    }
    // Each term becomes its own PhraseQuery clause. For example, add("a", "b") appends two phrase
    // clauses.
    this.clauses.add(new PhraseQuery(term));
  }
  
  /**
   * Optimize away spurious operations.  An empty clause list yields null and a
   * single clause is returned in place of this query with this query's parameters.
   */
  public Query optimize ()
  {
    final int size = this.clauses.size();
    
    if (size == 0)
    {
      return null;
    }
    if (size == 1)
    {
      // The sole clause object itself, not a copy, takes on this query's parameters and is
      // returned in place of this node.
      final Query query = this.clauses.getFirst();
      query.setParameters(this, false);
      return query;
    }
    return this;
  }

  /**
   * Traverse the query tree and rewrite using the specified API.  Null
   * items in the list (returned by the handler) are removed.  If any items
   * were removed, the result is optimized.
   */
  public Query rewrite (final QueryHandler handler)
  {
    // The handler sees this node first. Children are rewritten only when it returns this exact
    // instance. Any other result replaces the whole subtree, and its children are not visited.
    final Query result = handler.handleQuery(this);
    if (result == this)
    {
      // The size is taken before the loop, so optimize runs only if a child rewrote to null. For
      // example, three clauses losing one leaves two and returns this node. Two clauses losing one
      // returns the remaining clause.
      final int size = size();
      final ListIterator<Query> iter = this.clauses.listIterator();
      while (iter.hasNext())
      {
        // A child's rewrite may return null, and that clause is then removed rather than stored.
        final Query query = iter.next().rewrite(handler);
        
        if (query == null)
        {
          iter.remove();
        }
        else
        {
          iter.set(query);
        }
      }
      
      return size != size() ? optimize() : result;
    }
    
    return result;
  }

  public void rewriteChildren (final QueryHandler handler)
  {
    // The handler is applied only to the direct children, with no recursion and no optimize. Null
    // results are removed, so the list may end up empty or with a single clause.
    final ListIterator<Query> iter = this.clauses.listIterator();
    while (iter.hasNext())
    {
      final Query query = handler.handleQuery(iter.next());
      if (query == null)
      {
        iter.remove();
      }
      else
      {
        iter.set(query);
      }
    }
  }

  public Query getFirstNode (final QueryHandler selector)
  {
    // Pre-order depth-first search: this node is tried before its clauses, and the clauses are
    // tried in list order.
    final Query topMatch = selector.handleQuery(this);
    if (topMatch != null)
    {
      return topMatch;
    }

    for (final Query clause : this.clauses)
    {
      final Query result = clause.getFirstNode(selector);
      if (result != null)
      {
        return result;
      }
    }

    return null;
  }

  protected void getNodes (final List<Query> nodes, final QueryHandler selector)
  {
    // All matches are collected in pre-order: this node first, then each clause's subtree in
    // order.
    final Query topMatch = selector.handleQuery(this);
    if (topMatch != null)
    {
      nodes.add(topMatch);
    }
    
    for (final Query clause : this.clauses)
    {
      if (clause != null)
      {
        clause.getNodes(nodes, selector);
      }
    }
  }

  protected boolean equals (Object other, Map<String, Object> defaults, Set<String> ignore)
  {
    if (other instanceof AbstractBooleanQuery && super.equals(other, defaults, ignore))
    {
      final AbstractBooleanQuery expr = ((AbstractBooleanQuery)other);
      // The sizes are checked first so that otherIter.next() never runs past the end. Clause order
      // matters, so the same clauses in another order are not equal.
      if (size() == expr.size())
      {
        final Iterator<Query> thisIter = iterator();
        final Iterator<Query> otherIter = expr.iterator();
        while (thisIter.hasNext())
        {
          if (!equals(thisIter.next(), otherIter.next(), defaults, ignore))
          {
            return false;
          }
        }
        return true;
      }
    }
    return false;
  }
  
  @Override
  public int hashCode ()
  {
    int hash = super.hashCode();
    hash = ObjectUtils.hashCode(hash, this.clauses);
    return hash;
  }

  @Override
  public AbstractBooleanQuery clone ()
  {
    // Deep copy: a fresh list with every clause cloned, so editing the copy's tree never reaches
    // the original.
    final AbstractBooleanQuery copy = (AbstractBooleanQuery)super.clone();
    copy.clauses = new LinkedList<Query>();
    for (final Query clause : this.clauses)
    {
      copy.clauses.add(clause.clone());
    }
    return copy;
  }

  // store all of the clauses in a linked list so that the query can be easily modified
  protected LinkedList<Query> clauses = new LinkedList<Query>();
  
  /**
   * Keeps the no-null rule for callers that edit through an iterator: set(null) removes the
   * current clause and add(null) throws.
   */
  private static final class BooleanQueryIterator implements ListIterator<Query>
  {
    private final ListIterator<Query> iter;
    
    public BooleanQueryIterator (final ListIterator<Query> iter)
    {
      this.iter = iter;
    }
    
    public void set (final Query query)
    {
      if (query == null)
      {
        this.iter.remove();
      }
      else
      {
        this.iter.set(query);
      }
    }

    public void add (final Query query)
    {
      if (query == null)
      {
        throw new IllegalArgumentException("Cannot add null query");
      }
      this.iter.add(query);
    }

    public boolean hasNext () { return this.iter.hasNext(); }
    public boolean hasPrevious () { return this.iter.hasPrevious(); }
    public int nextIndex () { return this.iter.nextIndex(); }
    public int previousIndex () { return this.iter.previousIndex(); }
    public Query next () { return this.iter.next(); }
    public Query previous () { return this.iter.previous(); }
    public void remove () { this.iter.remove(); }
  };
}
