package com.bradato.util.query;

import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FilterBasedFacetRequest;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.query.BooleanNotQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.util.LocaleAware;
import com.bradato.util.LocaleUtils;
import com.bradato.util.ObjectUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

/**
 * Class to traverse the contents of a QueryRequest and modify all or part of the query tree.
 */
public abstract class QueryTraverser implements LocaleAware {

    /** Handler used to traverse the sub-query. */
    private final TreeHandler treeHandler = new TreeHandler();

    /** Handler used to rewrite each query or phrase. */
    private final Handler handler = new Handler();

    /** Stack of queries currently being traversed. */
    private Node stack = null;


    /**
     * Determines if the query has been excluded by a not operation.
     */
    public boolean isExcluded() {
        boolean rc = false;
        if (stack != null) {
            // The walk starts at stack.next, so the current query's own NOT does not count; each
            // enclosing BooleanNotQuery flips the result, so two cancel.
            for (Node n = stack.next; n != null; n = n.next) {
                if (n.query instanceof BooleanNotQuery) {
                    rc = !rc;
                }
            }
        }
        return rc;
    }

    /** Gets a query parameter, retrieving it from the stack of parents if necessary. */
    public Object getParameter(final String name) {
        // The innermost query is checked first, so a parameter on a child hides the same name on
        // its parents.
        for (Node node = stack; node != null; node = node.next) {
            final Object rc = node.query.getParameter(name);
            if (rc != null) {
                return rc;
            }
        }

        return null;
    }

    /**
     * Gets the value of the query parameter as a string or the dflt value.
     * @param name The name of the query parameter.
     * @param dflt The string to return if the query parameter is not set.
     * @return The query parameter or defaultValue.
     */
    public String getParameter(final String name, final String dflt) {
        final Object value = getParameter(name);
        return value == null ? dflt : value.toString();
    }
    
    /**
     * Gets the value of the query parameter or {@link ObjectUtils#toFloatValue(Object, float)}.
     */
    public float getParameter(final String name, final float dflt) {
        return ObjectUtils.toFloatValue(getParameter(name), dflt);
    }
    
    /**
     * Gets the value of the query parameter or {@link ObjectUtils#toDoubleValue(Object, double)}.
     * @param name The name of the query parameter.
     * @param dflt The double to return if the query parameter is not set.
     * @return The query parameter or defaultValue.
     */
    public double getParameter(final String name, final double dflt) {
        return ObjectUtils.toDoubleValue(getParameter(name), dflt);
    }

    /**
     * Gets the value of the query parameter or {@link ObjectUtils#toIntValue(Object, int)}.
     * @param name The name of the query parameter.
     * @param dflt The integer to return if the query parameter is not set.
     * @return The query parameter or defaultValue.
     */
    public int getParameter(final String name, final int dflt) {
        return ObjectUtils.toIntValue(getParameter(name), dflt);
    }
    
    /**
     * Gets the value of the query parameter or {@link ObjectUtils#toBooleanValue(Object, boolean)}.
     */
    public boolean getParameter(final String name, final boolean dflt) {
        return ObjectUtils.toBooleanValue(getParameter(name), dflt);
    }
    
    /**
     * Gets the value of the query parameter or the dflt value.
     */
    public Object getParameter(final String name, final Object dflt) {
        final Object value = getParameter(name);
        return value == null ? dflt : value;
    }
    
    public Locale getParameter(final String name, final Locale dflt) {
        final Object value = getParameter(name);
        if (value == null) {
            return dflt;
        } else {
            if (value instanceof Locale) {
                return (Locale) value;
            } else {
                // A non-Locale value is parsed as lang_country_variant, as getLocale does; if we
                // can't convert, return the default.
                return LocaleUtils.toLocale(value.toString(), dflt);
            }
        }
    }

    /** Gets the language from the query parameters or a defaultLocale if not specified. */
    @Override
    public Locale getLocale() {
        final Object lang = getParameter("language");
        // With no "language" parameter this returns getDefaultLocale(), which is null unless
        // overridden.
        return (lang == null
                ? getDefaultLocale()
                : LocaleUtils.toLocale(lang.toString(), getDefaultLocale()));
    }

    /**
     * If the query parameter "language" is not set, this specifies a default value.
     * The default locale is null.
     * Subclasses should overwrite this to provide a different default locale.
     */
    protected Locale getDefaultLocale() {
        return null;
    }


    /** Sets the language in the query parameters. */
    @Override
    public void setLocale(final Locale value) {
        // Outside a traversal the stack is empty and the call does nothing; within one it sets the
        // parameter on the current query only.
        if (stack != null) {
            stack.query.setLocale(value);
        }
    }

    /** Called to rewrite the top level query. */
    public final Query rewrite(final Query query) {
        if (query != null) {
            return treeHandler.handleQuery(query);
        }
        return null;
    }

    /** Called to rewrite a FieldExpression. */
    public final void rewrite(final FieldExpression field) {
        if (field != null) {
            field.rewrite(treeHandler, false);
        }
    }

    /**
     * Called to rewrite all queries in a QueryRequest.
     * The following are included:
     * <ul>
     * <li>Top level query</li>
     * <li>Boost Queries</li>
     * <li>Filters</li>
     * <li>FacetRequests</li>
     * <li>Fields</li>
     * </ul>
     */
    public final void rewriteAll(final QueryRequest request) {
        if (request != null) {
            request.setQuery(rewrite(request.getQuery()));
            rewrite(request.getBoostQueries());
            rewrite(request.getFilters());
            rewriteFacets(request.getFacets());
            rewrite(request.getFields());
        }
    }

    /** Called to rewrite all filters in a QueryRequest.  This may include facets. */
    public final void rewriteFilters(final QueryRequest request) {
        if (request != null) {
            rewrite(request.getFilters());
            rewriteFacets(request.getFacets());
        }
    }

    /**
     * Rewrite a collection of queries.
     *
     * @param list collection of queries.
     */
    public final void rewrite(final List<Query> list) {
        if (list != null) {
            for (final ListIterator<Query> iter = list.listIterator(); iter.hasNext();) {
                final Query rewrite = rewrite(iter.next());
                // A null rewrite removes the entry, so the list can shrink.
                if (rewrite == null) {
                    iter.remove();
                } else {
                    iter.set(rewrite);
                }
            }
        }
    }

    /**
     * Rewrite a collection of FieldExpressions.
     *
     * @param fields collection of FieldExpressions.
     */
    public final void rewrite(final FieldExpression... fields) {
        if (fields != null) {
            for (final FieldExpression field : fields) {
                rewrite(field);
            }
        }
    }

    /**
     * Rewrite a collection of Facets.
     *
     * @param facets collection of FacetRequests.
     */
    public final void rewriteFacets(final Collection<FacetRequest> facets) {
        if (facets != null) {
            for (final FacetRequest facet : facets) {
                if (facet instanceof FilterBasedFacetRequest) {
                    final FilterBasedFacetRequest request = (FilterBasedFacetRequest) facet;
                    // Filters are rebuilt in their old order; entries whose rewrite is null are
                    // left out.
                    final LinkedHashMap<String, Query> filters = new LinkedHashMap<String, Query>();
                    for (final Map.Entry<String, Query> entry : request) {
                        final Query query = rewrite(entry.getValue());
                        if (query != null) {
                            filters.put(entry.getKey(), query);
                        }
                    }
                    request.setFilters(filters);
                } else {
                    rewrite(facet.getFieldExpression());
                }
            }
        }
    }
    
    /**
     * Method can be overridden by the subclass to modify the current query. The subclass can
     * invoke the "rewriteChildren" method to modify the children of the current query.
     * Most simple implementations should just override this method to do their modification.
     * If a subclass modifies the parent, it must return the replacing query and not the original. 
     *
     * @param query The query that is currently being processed.
     * @return The replacement for the query.  A return value of null indicates that the query is to be removed.
     */
    protected Query rewriteQuery(final Query query) {
        return query;
    }

    /**
     * Called when a node is being traversed.  The default is to continue traversing the tree.
     *
     * @param query The query that is currently being processed.
     * @param handler The QueryHandler used to traverse the tree.
     * @return The replacement for the query.  A return value of null indicates that the query is to be removed.
     */
    protected Query rewriteTree(final Query query, final QueryHandler handler) {
        return handler.handleQuery(query);
    }

    /**
     * Given a query in the query tree, this rewrites the child queries.  This is meant to be
     * called by extensions of this class.
     *
     * @param query The query that is being processed
     * @param handler The handler used to traverse the tree.
     * @return The query (may differ from the query parameter if changed by this method).
     */
    protected Query rewriteChildren(final Query query, final QueryHandler handler) {
        if (query != null) {
            query.rewriteChildren(handler);
        }
        return query;
    }

    /** Implementation of the {@link QueryHandler} interface to rewrite the query tree.  */
    private final class TreeHandler implements QueryHandler {

        @Override
        public Query handleQuery(final Query query) {
            if (query != null) {
                return rewriteTree(query, handler);
            }
            return null;
        }
    };

    /** Implementation of the {@link QueryHandler} interface to replace a query or phrase.  */
    private final class Handler implements QueryHandler {

        @Override
        public Query handleQuery(final Query query) {
            if (query != null) {
                // The query is pushed before rewriteQuery so isExcluded and getParameter see it
                // and its parents; finally pops it even on exceptions.
                stack = new Node(query, stack);
                try {
                    final Query rc = rewriteQuery(query);
                    // A different object returned by rewriteQuery is used as is and its children
                    // are not traversed.
                    if (rc != query) {
                        return rc;
                    }
                    return rewriteChildren(query, this);
                } finally {
                    stack = stack.next;
                }
            }
            return null;
        }

    };

    /** Stack of queries while traversing tree. */
    private static final class Node {

        /** The query associated with this node. */
        public final Query query;

        /** Next node on stack. */
        public final Node next;

        public Node(final Query query, final Node next) {
            this.query = query;
            this.next = next;
        }
    }

}
