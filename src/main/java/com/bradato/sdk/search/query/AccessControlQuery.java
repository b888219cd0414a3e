/*
 * Wraps a main query with two further subqueries, an ACL query and a principal query, plus id,
 * acl, allow and deny field names, an anonymous ACL value and a list of unsecured zones. The
 * field-style parameters given to setParameter are stored in plain fields, so toString, equals and
 * clone handle them explicitly, while method and recursive go through the typed parameter setters.
 * The tree walks (rewrite, rewriteChildren, getFirstNode, getNodes) first handle this node and the
 * main query through the parent, then acls, then principal. optimize drops the node when no
 * principal is set.
 */
package com.bradato.sdk.search.query;

import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;
import com.bradato.util.query.QueryHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <b>Secures subquery results by intersecting keys corresponding to documents matched by the query against 
 * ACL keys matched 
 * by the acls subquery against ACL keys matched by the principal subquery.  Thus only documents with
 * keys matching the security credentials of the current user are matched.</b>
 * <br><b>query:</b> query : Query
 * <br><b>parameters:</b>
 *   <li>on          : id field for the documents</li>
 *   <li>acl         : security field for matching on this keys</li>
 *   <li>allow       : security field for matching on allowed keys</li>
 *   <li>deny        : security field for matching on denied keys</li>
 *   <li>method      : "intersect" or "subset"</li>
 *   <li>recursive   : boolean flag</li>
 *   <li>anonymous   : a value used to indicate an ACL is open for anonymous access
 *   <li>unsecuredZones: a comma separated list of zones that do not require ACLs, everything else does
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class AccessControlQuery extends AbstractFilterQuery
{
  @XmlEnum
  public enum Method
  {
    INTERSECT,
    SUBSET;
    
    /**
     * Case-insensitive; null and any value other than subset map to INTERSECT, so "SubSet" gives
     * SUBSET and "union" gives INTERSECT.
     */
    public static Method fromExternal (String value)
    {
      if (value == null)
      {
        return INTERSECT;
      }

      String v = value.toLowerCase();
      if (v.equals("subset"))
      {
        return SUBSET;
      }

      return INTERSECT;
    }
  }
  
  public AccessControlQuery () { }
  
  /**
   * Leaves the ACL subquery null.
   */
  public AccessControlQuery (Query query, Query principal)
  {
    this(query, null, principal);
  }
  
  public AccessControlQuery (Query query, Query acls, Query principal)
  {
    // The parent rejects a null main query with IllegalArgumentException, because isAllowNull is
    // not overridden here.
    super(query);
    this.acls = acls;
    this.principal = principal;
  }
  
  /**
   * Names match case-insensitively; for the field names value must be non-null, since toString is
   * called on it. unsecuredZones is split on commas.
   */
  public void setParameter (final String name, final Object value)
  {
    if ("acl".equalsIgnoreCase(name))
    {
      this.aclField = value.toString();
    }
    else if ("allow".equalsIgnoreCase(name))
    {
      this.allowField = value.toString();
    }
    else if ("deny".equalsIgnoreCase(name))
    {
      this.denyField = value.toString();
    }
    else if ("on".equalsIgnoreCase(name))
    {
      this.idField = value.toString();
    }
    else if ("method".equalsIgnoreCase(name))
    {
      setEnumParameter("method", value, "intersect", "subset");
    }
    else if ("recursive".equalsIgnoreCase(name))
    {
      setBooleanParameter("recursive", value);
    }
    else if ("anonymous".equalsIgnoreCase(name))
    {
      this.anonymousAcl = value.toString();
    }
    else if ("unsecuredZones".equalsIgnoreCase(name))
    {
      setUnsecuredZones(ModelStringUtils.split(value.toString(), ','));
    }
    else
    {
      super.setParameter(name, value);
    }
  }

  public Query getAclQuery ()
  {
    return this.acls;
  }

  public void setAclQuery (Query value)
  {
    this.acls = value;
  }
  
  public String getIdField ()
  {
    return this.idField;
  }
  
  public void setIdField (String value)
  {
    this.idField = value;
  }

  public Query getPrincipalQuery ()
  {
    return this.principal;
  }

  public void setPrincipalQuery (Query value)
  {
    this.principal = value;
  }

  public String getAnonymousAcl ()
  {
    return this.anonymousAcl;
  }
  
  public void setAnonymousAcl (String value)
  {
    this.anonymousAcl = value;
  }
  
  public String getAclField ()
  {
    return this.aclField;
  }

  public void setAclField (String value)
  {
    this.aclField = value;
  }

  public String getAllowField ()
  {
    return this.allowField;
  }
  
  public void setAllowField (String value)
  {
    this.allowField = value;
  }

  public String getDenyField ()
  {
    return this.denyField;
  }
  
  public void setDenyField (String value)
  {
    this.denyField = value;
  }

  /**
   * An unset method parameter reads back as INTERSECT.
   */
  public Method getMethod ()
  {
    return Method.fromExternal(getParameter("method", (String)null));
  }
  
  /**
   * Stores the enum name, such as "SUBSET", which fromExternal lowercases when reading it back; a
   * null method throws NullPointerException.
   */
  public void setMethod (Method method)
  {
    setParameter("method", method.toString());
  }
  
  public List<String> getUnsecuredZones ()
  {
    return this.unsecuredZones;
  }
  
  /**
   * Keeps the caller's list itself, so later changes to that list show through.
   */
  public void setUnsecuredZones (List<String> value)
  {
    this.unsecuredZones = value;
  }
  
  /**
   * Trims each zone and keeps the order, so " a" and "b " become a and b; a null element throws
   * NullPointerException.
   */
  public void setUnsecuredZones (String... value)
  {
    List<String> v = new ArrayList<String>();
    for (String zone : value)
    {
      v.add(zone.trim());
    }
    setUnsecuredZones(v);
  }
  
  /**
   * acls and principal are rewritten only when the handler kept this node; a child rewrite
   * returning null leaves that slot null.
   */
  public Query rewrite (final QueryHandler handler)
  {
    final Query result = super.rewrite(handler);
    if (result == this)
    {
      if (this.acls != null)
      {
        this.acls = this.acls.rewrite(handler);
      }
      if (this.principal != null)
      {
        this.principal = this.principal.rewrite(handler);
      }
    }
    return result;
  }

  /**
   * Applies the handler once to each direct child, without recursing into them.
   */
  public void rewriteChildren (final QueryHandler handler)
  {
    super.rewriteChildren(handler);
    if (this.acls != null)
    {
      this.acls = handler.handleQuery(this.acls);
    }
    if (this.principal != null)
    {
      this.principal = handler.handleQuery(this.principal);
    }
  }

  /**
   * Search order is this node, the main query, acls, then principal; the first non-null match
   * wins.
   */
  public Query getFirstNode (final QueryHandler selector)
  {
    final Query topResult = super.getFirstNode(selector);
    if (topResult != null)
    {
      return topResult;
    }
    
    if (this.acls != null)
    {
      final Query result = this.acls.getFirstNode(selector);
      if (result != null)
      {
        return result;
      }
    }
    if (this.principal != null)
    {
      final Query result = this.principal.getFirstNode(selector);
      if (result != null)
      {
        return result;
      }
    }
    return null;
  }

  /**
   * Collects matches depth-first in the same order as getFirstNode.
   */
  protected void getNodes (final List<Query> nodes, final QueryHandler selector)
  {
    super.getNodes(nodes, selector);
    if (this.acls != null)
    {
      this.acls.getNodes(nodes, selector);
    }
    if (this.principal != null)
    {
      this.principal.getNodes(nodes, selector);
    }
  }

  public Query optimize ()
  {
    // Without a principal no document can match, so null is returned, as the filter's own optimize
    // does for a missing main query.
    if (this.principal == null)
    {
      return null;
    }
    return super.optimize();
  }
  
  /**
   * Always emits three positional slots, writing FALSE() for a missing main, ACL or principal
   * query; the named fields follow in quoted form only when set, before the generic parameters.
   * With main Q, no acls and principal P the output begins ACL(Q,FALSE(),P.
   */
  protected void toString (final StringBuilder buffer, final boolean compact)
  {
    buffer.append("ACL(");
    if (this.query == null)
    {
      buffer.append("FALSE()");
    }
    else
    {
      this.query.toString(buffer, compact);
    }
    
    if (this.acls != null)
    {
      buffer.append(',');
      this.acls.toString(buffer, compact);
    }
    else
    {
      buffer.append(",FALSE()");
    }
    
    if (this.principal != null)
    {
      buffer.append(',');
      this.principal.toString(buffer, compact);
    }
    else
    {
      buffer.append(",FALSE()");
    }
    
    if (this.idField != null)
    {
      buffer.append(',').append("on").append('=');
      ModelStringUtils.quote(buffer, this.idField);
    }
    if (this.aclField != null)
    {
      buffer.append(',').append("acl").append('=');
      ModelStringUtils.quote(buffer, this.aclField);
    }
    if (this.allowField != null)
    {
      buffer.append(',').append("allow").append('=');
      ModelStringUtils.quote(buffer, this.allowField);
    }
    if (this.denyField != null)
    {
      buffer.append(',').append("deny").append('=');
      ModelStringUtils.quote(buffer, this.denyField);
    }
    if (this.anonymousAcl != null)
    {
      buffer.append(',').append("anonymous").append('=');
      ModelStringUtils.quote(buffer, this.anonymousAcl);
    }
    if (this.unsecuredZones != null)
    {
      buffer.append(',').append("unsecuredZones").append('=');
      // Zones are joined with commas, the same separator setParameter splits unsecuredZones on.
      ModelStringUtils.quote(buffer, String.join(",", this.unsecuredZones));
    }
    appendParameters(buffer, compact);
    buffer.append(')');
  }

  /**
   * Unlike the compact form, a missing main query prints just FALSE() for the whole node, the ACL
   * subquery, anonymous value and zones are not printed, and field values are unquoted.
   */
  protected void prettyFormat (final StringBuilder buffer, final int indent)
  {
    if (this.query == null)
    {
      ModelStringUtils.repeat(buffer, "  ", indent).append("FALSE()\n");
    }
    else
    {
      ModelStringUtils.repeat(buffer, "  ", indent).append("ACL(\n");
      this.query.prettyFormat(buffer, indent + 1);
      if (this.principal != null)
      {
        this.principal.prettyFormat(buffer, indent + 1);
      }
      else
      {
        ModelStringUtils.repeat(buffer, "  ", indent + 1).append("FALSE()\n");
      }
      
      if (this.idField != null)
      {
        ModelStringUtils.repeat(buffer, "  ", indent + 1).append("on").append("=").append(this.idField).append("\n");
      }
      if (this.aclField != null)
      {
        ModelStringUtils.repeat(buffer, "  ", indent + 1).append("acl").append("=").append(this.aclField).append("\n");
      }
      if (this.allowField != null)
      {
        ModelStringUtils.repeat(buffer, "  ", indent + 1).append("allow").append("=").append(this.allowField).append("\n");
      }
      if (this.denyField != null)
      {
        ModelStringUtils.repeat(buffer, "  ", indent + 1).append("deny").append("=").append(this.denyField).append("\n");
      }
      prettyFormatParameters(buffer, indent + 1);
      ModelStringUtils.repeat(buffer, "  ", indent).append(")\n");
    }
  }

  /**
   * Every field value, the zone lists, acls and principal must match before the parent compares
   * the main query.
   */
  protected boolean equals (Object other, Map<String, Object> defaults, Set<String> ignore)
  {
    if (other instanceof AccessControlQuery)
    {
      final AccessControlQuery o = (AccessControlQuery)other;
      
      return ObjectUtils.equals(this.aclField, o.aclField) &&
             ObjectUtils.equals(this.allowField, o.allowField) &&
             ObjectUtils.equals(this.denyField, o.denyField) &&
             ObjectUtils.equals(this.idField, o.idField) &&
             ObjectUtils.equals(this.anonymousAcl, o.anonymousAcl) &&
             ObjectUtils.equals((Object)this.unsecuredZones, (Object)o.unsecuredZones) &&
             equals(this.acls, o.acls, defaults, ignore) &&
             equals(this.principal, o.principal, defaults, ignore) &&
             super.equals(other, defaults, ignore);
    }
    return false;
  }
  
  /**
   * Hashes the parent's value and principal only; objects that are equal also have equal
   * principals, so their hashes still agree.
   */
  @Override
  public int hashCode ()
  {
    return ObjectUtils.hashCode(super.hashCode(), this.principal);
  }
  
  /**
   * The parent copies the main query; both extra subqueries are cloned deeply and the zone list is
   * copied, so changing a clone's zones leaves this object untouched.
   */
  @Override
  public AccessControlQuery clone ()
  {
    AccessControlQuery clone = (AccessControlQuery)super.clone();
    clone.principal = this.principal != null ? this.principal.clone() : null;
    clone.acls = this.acls != null ? this.acls.clone() : null;
    clone.unsecuredZones = this.unsecuredZones != null ?
        new ArrayList<String>(this.unsecuredZones) : null;
    return clone;
  }
  
  private Query principal = null;
  private Query acls = null;
  private String acl = null;
  private String idField = null;
  private String aclField = null;
  private String allowField = null;
  private String denyField = null;
  private String anonymousAcl = null;
  /**
   * Null means no zones were set, and toString then omits the entry.
   */
  private List<String> unsecuredZones = null;
}
