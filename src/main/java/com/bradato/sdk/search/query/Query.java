package com.bradato.sdk.search.query;

import com.bradato.sdk.search.QueryLanguages;
import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.sdk.util.LocaleAware;
import com.bradato.util.LocaleUtils;
import com.bradato.util.query.QueryHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * An BradatoL query.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ BoostQuery.class, FilterQuery.class, JoinQuery.class, QueryString.class, SubQuery.class,
	PhraseQuery.class, BooleanNotQuery.class, BooleanAndQuery.class, BooleanOrQuery.class, GraphQuery.class,
	FieldExpressionQuery.class, QueryPlugin.class, CompositeJoinQuery.class, GeoDistanceQuery.class, ShapeQuery.class,
	SavedFilter.class, FacetQuery.class, AccessControlQuery.class
	})
public abstract class Query extends QueryComponent implements LocaleAware, QueryParameters {

	/**
	 * The default values for parameters. Parameters with these values are assumed to not have been set. This only
	 * affects how {@link #equals(Object)} works.
	 */
	protected static final BaseTypesMap<String, Object> DEFAULT_PARAMETERS = new BaseTypesMap<>();

	/**
	 * Parameters to ignore in {@link #equals(Object)}.
	 */
	protected static final Set<String> IGNORE_PARAMETERS = new HashSet<>();

	static {
		/*
		 * These are parameters special to queries and should be ignored when doing equals with another query object.
		 */
		IGNORE_PARAMETERS.add("query");
		// QueryString compares qlang itself; the others describe how the query was written rather
		// than what it matches, so two queries that differ only in them are equal.
		IGNORE_PARAMETERS.add("qlang");
		IGNORE_PARAMETERS.add("quoted");
		IGNORE_PARAMETERS.add("warning");

		// Default starting values for query parameters.
		DEFAULT_PARAMETERS.put("rollup", true);
		// Setting any of these explicitly to the value shown compares equal to leaving it unset.
		DEFAULT_PARAMETERS.put("wildcard", false);
		DEFAULT_PARAMETERS.put("tokenize", true);
		DEFAULT_PARAMETERS.put("minimum", DEFAULT_MINIMUM);
	}

	/**
	 * The default boost for all queries. Queries with a boost of 100 don't specify the boost parameter.
	 */
	protected int boost = DEFAULT_BOOST;

	protected Query() {
	}

	@XmlElement
	final BaseTypesMap<String, Object> getParameters() {
		// Returns a fresh map so the copy can be changed freely, and null rather than an empty map
		// when nothing is set. The boost field is not included.
		if (parameters != null) {
			final BaseTypesMap<String, Object> result = new BaseTypesMap<>();
			for (Parameter p = parameters; p != null; p = p.next) {
				result.put(p.name, p.value);
			}
			return result;
		} else {
			return null;
		}
	}

	final void setParameters(BaseTypesMap<String, Object> value) {
		this.setParameters((Map<String, Object>) value);
	}

	/**
	 * Copies all of the parameters from {@code query}, overriding all currently set parameters.
	 * This copy is shallow and child nodes will be reference shared.
	 */
	public void setParameters(final Query query) {
		// The boost sits in a field, not in the list, so it is copied on its own; existing
		// parameters not present in query are kept.
		if (query.boost != DEFAULT_BOOST) {
			this.boost = query.boost;
		}
		Iterator<Map.Entry<String, Object>> iter = query.parameters();
		if (iter != null) {
			while (iter.hasNext()) {
				final Map.Entry<String, Object> entry = iter.next();
				this.setParameter(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Copies the parameters from {@code query}.
	 */
	public void setParameters(final Query query, final boolean override) {
		// getParameters omits boost, so it is copied here, over a boost already set only when
		// override is true.
		if (query.boost != DEFAULT_BOOST && (override || this.boost == DEFAULT_BOOST)) {
			this.boost = query.boost;
		}
		super.setParameters(query.getParameters(), override);
	}

	@Override
	protected boolean isCompactParameter(final String key, final Object value) {
		// Skip query and qlang as they're treated elsewhere for querys.
		return !key.equalsIgnoreCase("query") && !key.equalsIgnoreCase("qlang");
	}

	@Override
	public boolean containsParameters() {
		// A boost set in the field counts as a parameter even when the list is empty.
		return boost != DEFAULT_BOOST || super.containsParameters();
	}

	@Override
	public void setParameter(String name, Object value) {
		if (name.equalsIgnoreCase("boost")) {
			// A boost that is not numeric throws NumberFormatException, and a null value resets it
			// to 100.
			this.boost = QueryComponent.parseIntParameter(value, DEFAULT_BOOST);
		} else {
			super.setParameter(name, value);
		}
	}

	@Override
	protected Object getInternalParameter(String name) {
		if (name.equalsIgnoreCase("boost")) {
			return boost;
		}
		return null;
	}

	@Override
	protected void addParameters(StringBuilder buffer, boolean compact) {
		// Boost is written first with no separator, and the remaining parameters follow, each with
		// a leading ", ".
		if (boost != DEFAULT_BOOST) {
			buffer.append("boost").append('=').append(boost);
			super.appendParameters(buffer, compact);
		} else {
			super.addParameters(buffer, compact);
		}
	}

	@Override
	protected void appendParameters(StringBuilder buffer, boolean compact) {
		if (boost != DEFAULT_BOOST) {
			buffer.append(", ").append("boost").append('=').append(boost);
		}
		super.appendParameters(buffer, compact);
	}

	@Override
	protected void prettyFormatParameters(StringBuilder buffer, int indent) {
		if (boost != DEFAULT_BOOST) {
			indent(buffer, indent);
			buffer.append("boost").append(" = ").append(boost).append('\n');
		}
		super.prettyFormatParameters(buffer, indent);
	}

	/**
	 * Gets the boost to apply to this query when generating a compound objects.
	 */
	public int getBoost() {
		return boost;
	}

	/**
	 * Sets the boost to apply to this query when generating a compound objects.
	 */
	public void setBoost(final int value) {
		boost = value;
	}

	public void setBoost(String value) throws IllegalArgumentException {
		// Text that is not numeric throws NumberFormatException, which is a subclass of
		// IllegalArgumentException.
		boost = Integer.parseInt(value);
	}

	@Override
	public Locale getLocale() {
		String language = getParameter("language", (String) null);
		return (language == null) ? null : LocaleUtils.toLocale(language, null);
	}

	@Override
	public void setLocale(Locale locale) {
		// Stores the locale's toString form, which getLocale parses back, and null removes it.
		setStringParameter("language", locale);
	}

	/**
	 * Gets the query string.
	 *
	 * @return {@code null} if this isn't a query string.
	 */
	public String getQueryString() {
		return getParameter("query", (String) null);
	}

	/**
	 * Gets the query language for queries.
	 */
	public String getQueryLanguage() {
		return getParameter("qlang", QueryLanguages.getDefault());
	}

	/**
	 * Gives the rewriter a chance to change the root of sub query tree in the context of it's parent. Typically, the
	 * rewriter will traverse one level into the tree. If the rewriter changes the query, the method must return the
	 * updated query.
	 * <p>
	 * In general, the best practice is to use leaf nodes as rewriter targets and handlers. Use one of these queries to
	 * manage the rewrite unless you're specifically targeting a query type as a leaf.
	 * </p>
	 * @param handler The rewriter.
	 * @return The replacement query.
	 * @throws NullPointerException if handler is {@code null}
	 *
	 * @see #rewriteChildren
	 * @see #getFirstNode
	 * @see #getNodes
	 * @see QueryHandler
	 */
	public Query rewrite(final QueryHandler handler) {
		return handler.handleQuery(this);
	}

	/**
	 * Gives the rewriter a chance to change the children of a query. Typically, the rewriter will traverse a level into
	 * the body of each child query and call {@link #rewrite(com.bradato.util.query.QueryHandler) } upon each child even
	 * if it's null.
	 *
	 * @param handler Mutator to call for this query's children.
	 *
	 * @see #rewrite
	 * @see #getFirstNode
	 * @see #getNodes
	 */
	public void rewriteChildren(final QueryHandler handler) {
	}

	/**
	 * Searches the tree for the first query node for which the <code>selector</code> returns non-null, returning the result.
	 *
	 * @param selector Returns non-null if the query node matches, {@code null} otherwise.
	 *
	 * @see #rewrite
	 * @see #rewriteChildren
	 * @see #getNodes
	 */
	public Query getFirstNode(QueryHandler selector) {
		return selector.handleQuery(this);
	}

	/**
	 * Searches the tree for all nodes for which the <code>selector</code> returns non-null.
	 *
	 * @param selector A QueryHandler that will select for the desired type of query.
	 * @return A collection containing all matches.
	 *
	 * @see #rewrite
	 * @see #rewriteChildren
	 * @see #getFirstNode
	 */
	public final Iterable<Query> getNodes(QueryHandler selector) {
		List<Query> nodes = new ArrayList<>();
		getNodes(nodes, selector);
		return nodes;
	}

	/**
	 * Traverses the query tree and adds each node for which the <code>selector</code> returns non-null.
	 *
	 * @param nodes    The node list.
	 * @param selector The selector.
	 *
	 * @see #rewrite
	 * @see #rewriteChildren
	 * @see #getFirstNode
	 */
	protected void getNodes(List<Query> nodes, QueryHandler selector) {
		final Query result = selector.handleQuery(this);
		if (result != null) {
			// Adds this node rather than the selector's result; subclasses with children are
			// expected to recurse from here.
			nodes.add(this);
		}
	}

	/**
	 * Optimizes the query. This may lead to the creation of one or more new leaf nodes but should never recursively
	 * call optimize on the leafs. This means that a proper order of nested boolean operations may be produced but the
	 * operations won't get "factoried out".
	 *
	 * @return The new query or <code>this</code>.
	 */
	public Query optimize() {
		return this;
	}

	@Override
	@com.bradato.util.SuppressWarnings("EQ_UNUSUAL")
	public final boolean equals(final Object other) {
		// Compares with the class defaults and ignore set, so two queries that differ only in
		// query text or qlang can be equal.
		return this.equals(other, DEFAULT_PARAMETERS, IGNORE_PARAMETERS);
	}

	/**
	 * Compares one query object with another object.
	 *
	 * @param other The query to compare this query against.
	 * @param defaults Contains the default values of parameters. Parameter entries that have the same value as their
	 *                 counterpart in <code>defaults</code> are <em>assumed</em> to have not been set.
	 * @param ignore a set of parameters to ignore during comparison.
	 * @return {@code true} if the given object is the same object-wise and all class descendants are equal.
	 */
	public final boolean equals(Query other, Map<String, Object> defaults, final String... ignore) {
		if (other == null) {
			return false;
		}
		// An empty ignore list falls back to IGNORE_PARAMETERS rather than ignoring nothing.
		if ((ignore == null) || (ignore.length == 0)) {
			return this.equals(other, defaults, IGNORE_PARAMETERS);
		}
		return this.equals(other, defaults, new HashSet<>(Arrays.asList(ignore)));
	}

	@Override
	protected boolean equals(Object other, Map<String, Object> defaults, Set<String> ignore) {
		// Boost is checked here because it is kept in a field and never appears in the parameter
		// list.
		return (other instanceof Query && this.boost == ((Query) other).boost) && super.equals(other, defaults, ignore);
	}

	@Override
	public Query clone() {
		return (Query) super.clone();
	}

	/**
	 * Compares two Queries.
	 *
	 * @param first The first Query.
	 * @param second The second Query.
	 * @param defaults The default parameters to use when determining equality against a parameter that's not currently set.
	 * @param ignore the keys to ignore while comparing.
	 * @return 'true' if the two Queries are equal or are both <code>null</code>.
	 */
	protected static boolean equals(Query first, Query second, Map<String, Object> defaults, Set<String> ignore) {
		return first == null ? second == null : first.equals(second, defaults, ignore);
	}

}
