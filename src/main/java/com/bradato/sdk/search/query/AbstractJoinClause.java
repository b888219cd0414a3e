/*
 * Holds one subquery plus a linked chain of named parameters and renders them as the subclass's
 * mode followed by the subquery and parameters in parentheses. setParameter routes facet, rollup
 * and alias to typed setters and passes any other name to the parent. getParameters flattens the
 * chain into a map for XML binding, and setParameters feeds a map back in. Equality and hashing
 * both depend on the subquery, and clone deep-copies it.
 */
package com.bradato.sdk.search.query;

import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <b>Base class for join clauses that combine a subquery with a join mode.</b>
 * <br><b>query:</b> query : Query
 * <br><b>parameters:</b><ul>
 *   <li>facet  : boolean indicating if facet information should be returned <em>(default: true)</em></li>
 *   <li>rollup : rollup limit or boolean flag</li>
 *   <li>alias  : String alias for the clause</li>
 *   <li>boost  : int boost for the clause <em>(default: 100)</em></li>
 * </ul>
 *   Subclasses must implement the getMode() method.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
abstract class AbstractJoinClause extends QueryComponent
{
  public static final boolean DEFAULT_FACET = true;

  public AbstractJoinClause () { }
  
  public AbstractJoinClause (final Query query)
  {
    this.query = query;
  }
  
  public abstract JoinMode getMode ();
  
  /**
   * Builds a new map on each call by walking the parameter chain through next, so edits to the
   * result never reach this clause; if a name occurs twice in the chain the later entry wins, and
   * an empty chain yields null rather than an empty map.
   */
  @XmlElement
  final BaseTypesMap<String, Object> getParameters ()
  {
    if (this.parameters != null)
    {
      final BaseTypesMap<String, Object> result = new BaseTypesMap<String, Object>();
      for (Parameter current = this.parameters; current != null; current = current.next)
      {
        result.put(current.name, current.value);
      }

      return result;
    }
    else
    {
      return null;
    }
  }
  
  /**
   * The raw Map cast hands the bound map to the inherited map-based setParameters.
   */
  final void setParameters (final BaseTypesMap<String, Object> value)
  {
    setParameters((Map)value);
  }
  
  public String getAlias ()
  {
    return getParameter("alias", (String)null);
  }
  
  public void setAlias (String value)
  {
    setStringParameter("alias", value);
  }
  
  public Query getQuery ()
  {
    return this.query;
  }

  public void setQuery (Query value)
  {
    this.query = value;
  }
  
  public void setParameter (String parameter, Object value)
  {
    if ("facet".equalsIgnoreCase(parameter))
    {
      setBooleanParameter("facet", value);
    }
    else if ("rollup".equalsIgnoreCase(parameter))
    {
      setRollupParameter("rollup", value);
    }
    else if ("alias".equalsIgnoreCase(parameter))
    {
      setStringParameter("alias", value);
    }
    else
    {
      super.setParameter(parameter, value);
    }
  }
  
  public int getRollupLimit ()
  {
    return getRollupLimit(QueryParameters.DEFAULT_ROLLUP_LIMIT);
  }
  
  /**
   * Accepts rollup in any stored form: null gives defaultValue, Boolean true gives defaultValue
   * and false gives 0, a Number gives its int value (2.9 becomes 2), and a string is parsed as an
   * integer ("25" gives 25) before falling back to a boolean reading via
   * ObjectUtils.toBooleanValue with true as its fallback.
   */
  public int getRollupLimit (int defaultValue)
  {
    Object value = getParameter("rollup");
    if (value == null)
    {
      return defaultValue;
    }
    else if (value instanceof Boolean)
    {
      return value.equals(Boolean.TRUE) ? defaultValue : 0;
    }
    else if (value instanceof Number)
    {
      return ((Number)value).intValue();
    }
    
    // a string value is either a number or a boolean flag
    final String s = value.toString();
    try
    {
      return Integer.parseInt(s);
    }
    catch (final NumberFormatException e)
    {
      return ObjectUtils.toBooleanValue(s, true) ? defaultValue : 0;
    }
  }

  /**
   * Goes through setParameter so the value passes the same rollup handling as external input.
   */
  public void setRollupLimit (int value)
  {
    setParameter("rollup", value);
  }
  

  
  public boolean isFacet ()
  {
    return getParameter("facet", DEFAULT_FACET);
  }

  public void setFacet (boolean value)
  {
    setParameter("facet", value);
  }
  
  // By default, the boost is 100 units.
  public int getBoost()
  {
    return getParameter("boost",QueryParameters.DEFAULT_BOOST);
  }
  
  public void setBoost(final int boost)
  {
    setParameter("boost",boost);
  }
  
  /**
   * Requires a non-null query, since it is printed without a null check.
   */
  protected void toString (final StringBuilder buffer, final boolean compact)
  {
    buffer.append(getMode());
    buffer.append('(');
    this.query.toString(buffer, compact);
    appendParameters(buffer, compact);
    buffer.append(')');
  }
  
  /**
   * Only the subquery is hashed, so clauses differing only in parameters share a hash; this agrees
   * with equality, which also requires equal subqueries.
   */
  @Override
  public int hashCode ()
  {
    return ObjectUtils.hashCode(this.query);
  }
  
  /**
   * Final, so subclasses change comparison only through the three-argument form, which this calls
   * with Query's default and ignore sets.
   */
  @Override
  @com.bradato.util.SuppressWarnings("EQ_UNUSUAL")
  public final boolean equals (Object other)
  {
    return equals(other, Query.DEFAULT_PARAMETERS, Query.IGNORE_PARAMETERS);
  }
  
  @Override
  public AbstractJoinClause clone ()
  {
    final AbstractJoinClause clause = (AbstractJoinClause)super.clone();
    clause.query = query != null ? this.query.clone() : null;
    return clause;
  }
  
  protected boolean equals (Object other, Map<String, Object> defaults, Set<String> ignore)
  {
    if (other instanceof AbstractJoinClause && super.equals(other, defaults, ignore))
    {
      final AbstractJoinClause o = (AbstractJoinClause)other;
      return Query.equals(this.query, o.query, defaults, ignore);
    }
    return false;
  }

  /**
   * Each level indents by two spaces; the subquery and parameters go one level deeper than the
   * mode line.
   */
  protected void prettyFormat (final StringBuilder buffer, final int indent)
  {
    ModelStringUtils.repeat(buffer, "  ", indent).append(getMode()).append("(\n");
    this.query.prettyFormat(buffer, indent + 1);
    prettyFormatParameters(buffer, indent + 1);
    ModelStringUtils.repeat(buffer, "  ", indent).append(")\n");
  }
  
  private Query query;
}
