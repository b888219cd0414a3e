package com.bradato.util.query;

import com.bradato.sdk.search.QueryRequest;
import com.bradato.sdk.search.facet.FacetFilter;
import com.bradato.sdk.search.facet.FacetRequest;
import com.bradato.sdk.search.facet.FilterBasedFacetRequest;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.query.BoostQuery;
import com.bradato.sdk.search.query.FilterQuery;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.QueryString;
import com.bradato.sdk.search.query.SubQuery;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Useful query utility methods.
 */
public final class QueryUtils {

    private QueryUtils() {
    }

    /**
     * Gets a single query combining the query, filters, facet filters and boosts of the request.
     *
     * @param request QueryRequest.
     */
    public static Query resolveQuery(final QueryRequest request) {
        // Filters are wrapped one at a time, so the last filter is the outermost FilterQuery.
        final List<Query> boosts = request.getBoostQueries();
        final List<Query> filters = request.getFilters();
        final List<FacetFilter> buckets = request.getFacetFilters();
        final List<FieldExpression> scores = request.getScoreFunctions();
        Query query = request.getQuery();

        // Null filters and facet filters are skipped rather than wrapped.
        if (filters != null && filters.size() > 0) {
            for (final Query e : filters) {
                if (e != null) {
                    query = new FilterQuery(orMatchAll(query), e);
                }
            }
        }

        if (buckets != null && buckets.size() > 0) {
            for (final FacetFilter bucket : buckets) {
                final Query filter = bucket.getFilter();
                if (filter != null) {
                    query = new FilterQuery(orMatchAll(query), filter);
                }
            }
        }

        // A BoostQuery is only added when there are boosts or score functions; otherwise the
        // filtered query is returned.
        if ((boosts != null && boosts.size() > 0) || (scores != null && scores.size() > 0)) {
            final BoostQuery rc = new BoostQuery(orMatchAll(query), scores);
            rc.setBoostQuery(boosts);
            return rc;
        }

        return query;
    }

    // The request's null query matches all documents, so it is made explicit where it is wrapped.
    private static Query orMatchAll(final Query query) {
        return (query != null) ? query : PhraseQuery.matchAll();
    }

    /**
     * Identifies if the query is a match all query.
     *
     * @param query Query.
     */
    public static boolean isMatchAll(final Query query) {
        if (query instanceof PhraseQuery) {
            return ((PhraseQuery) query).isMatchAll();
        } else if (query instanceof SubQuery) {
            // SubQuery and BoostQuery are unwrapped recursively; any other type, or null, is not
            // treated as match all.
            return isMatchAll(((SubQuery) query).getQuery());
        } else if (query instanceof BoostQuery) {
            return isMatchAll(((BoostQuery) query).getQuery());
        } else {
            return false;
        }

    }

    /**
     * Generates a query based on the id.
     */
    public static Query createIdQuery(final String id) {
        return new PhraseQuery(".id", id);
    }

    /**
     * Sets the query text in the passed query.
     * If the passed query is null a new QueryString is created,
     * if it is a QueryString its text is set,
     * else the text is set as the "query" parameter.
     *
     * @param query Query.
     * @return the passed query after setting the query text
     */
    public static Query setQueryString(Query query, final String queryText) {
        if (query == null) {
            // Handle MatchAll here
            query = new QueryString(queryText);
        } else if (query instanceof QueryString) {
            ((QueryString) query).setQueryString(queryText);
        } else {
            // For other query types the text goes in the "query" parameter and the query type is
            // unchanged.
            query.setParameter("query", queryText);
        }
        return query;
    }

    /**
     * Sets the query language to be used in the passed query.
     * If the passed query is null a new QueryString is created,
     * else if it is a QueryString its language is set.
     *
     * @param query Query.
     * @return the passed query after setting the language
     */
    public static Query setQueryLanguage(Query query, final String queryLanguage) {
        if (query == null) {
            // Handle MatchAll here
            query = new QueryString(null, queryLanguage);
        } else if (query instanceof QueryString) {
            ((QueryString) query).setQueryLanguage(queryLanguage);
        }
        return query;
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
    public static void rewriteAll(final QueryRequest request, final QueryHandler handler) {
        if (request != null) {
            request.setQuery(rewrite(request.getQuery(), handler));
            rewrite(request.getBoostQueries(), handler);
            rewrite(request.getFilters(), handler);
            rewriteFacets(request.getFacets(), handler);
            rewriteFields(request.getFields(), handler);
        }
    }

    /**
     * Called to rewrite a QueryNode.
     */
    public static Query rewrite(final Query query, final QueryHandler handler) {
        if (query != null) {
            return query.rewrite(handler);
        }
        return null;
    }

    /**
     * Rewrite a collection of queries.
     *
     * @param list collection of queries.
     */
    public static void rewrite(final List<Query> list, final QueryHandler handler) {
        if (list != null) {
            for (final ListIterator<Query> iter = list.listIterator(); iter.hasNext();) {
                Query q = iter.next();
                if (q != null) {
                    q = q.rewrite(handler);
                }
                // Null entries in the list, and entries rewritten to null, are both removed.
                if (q == null) {
                    iter.remove();
                } else {
                    iter.set(q);
                }
            }
        }
    }

    /**
     * Rewrite a collection of FieldExpressions.
     *
     * @param fields collection of FieldExpressions.
     */
    public static void rewriteFields(final FieldExpression[] fields, final QueryHandler handler) {
        if (fields != null) {
            for (final FieldExpression field : fields) {
                // Unlike the facet case below, a null element here is not checked.
                field.rewrite(handler, true);
            }
        }
    }

    /**
     * Rewrite a collection of Facets.
     *
     * @param facets collection of FacetRequests.
     */
    public static void rewriteFacets(final List<FacetRequest> facets, final QueryHandler handler) {
        if (facets != null) {
            for (final FacetRequest facet : facets) {
                if (facet instanceof FilterBasedFacetRequest) {
                    final FilterBasedFacetRequest request = (FilterBasedFacetRequest) facet;
                    final LinkedHashMap<String, Query> filters = new LinkedHashMap<String, Query>();
                    for (final Map.Entry<String, Query> entry : request) {
                        final Query query = rewrite(entry.getValue(), handler);
                        if (query != null) {
                            filters.put(entry.getKey(), query);
                        }
                    }
                    request.setFilters(filters);
                } else {
                    final FieldExpression f = facet.getFieldExpression();
                    if (f != null) {
                        f.rewrite(handler, true);
                    }
                }
            }
        }
    }
}
