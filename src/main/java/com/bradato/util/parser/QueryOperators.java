/*
 * Maps operator names to parsers that read an operator's comma-separated arguments from a
 * StringParser and build search queries, phrases, scope terms or plain cast values such as dates
 * and shapes. Each registry instance holds five maps, each filled by addOperator under several
 * spellings of every name. A caller looks up the name it has read, then calls parse (or
 * parseNoArgs) with the QueryParsers driver, the current ScopeTerm and the reader. Most operators
 * create their result first, read any required positional arguments, and pass each remaining comma
 * item to parseParameter. Query operators that wrap phrases parse the phrase without a scope,
 * apply the scope once through QueryParsers.apply, then move the phrase's boost and parameters
 * onto the PhraseQuery.
 */
package com.bradato.util.parser;

import static com.bradato.util.parser.StringParser.TokenType.COMMA;
import static com.bradato.util.parser.StringParser.TokenType.EQ;
import static com.bradato.util.parser.StringParser.TokenType.LPAREN;
import static com.bradato.util.parser.StringParser.TokenType.RPAREN;

import com.bradato.sdk.geo.Circle;
import com.bradato.sdk.geo.Ellipse;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.geo.Polygon;
import com.bradato.sdk.geo.Rectangle;
import com.bradato.sdk.search.query.AccessControlQuery;
import com.bradato.sdk.search.query.BooleanAndQuery;
import com.bradato.sdk.search.query.BooleanNotQuery;
import com.bradato.sdk.search.query.BooleanOrQuery;
import com.bradato.sdk.search.query.BoostQuery;
import com.bradato.sdk.search.query.CompositeJoinQuery;
import com.bradato.sdk.search.query.FacetQuery;
import com.bradato.sdk.search.query.FieldExpressionQuery;
import com.bradato.sdk.search.query.FilterQuery;
import com.bradato.sdk.search.query.GeoDistanceQuery;
import com.bradato.sdk.search.query.GraphQuery;
import com.bradato.sdk.search.query.JoinClause;
import com.bradato.sdk.search.query.JoinMode;
import com.bradato.sdk.search.query.JoinQuery;
import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.QueryParameters;
import com.bradato.sdk.search.query.QueryPlugin;
import com.bradato.sdk.search.query.QueryString;
import com.bradato.sdk.search.query.SavedFilter;
import com.bradato.sdk.search.query.ShapeQuery;
import com.bradato.sdk.search.query.SubQuery;
import com.bradato.sdk.search.query.phrase.AnchorFilter;
import com.bradato.sdk.search.query.phrase.AnchorFilter.AnchorMode;
import com.bradato.sdk.search.query.phrase.FuzzyTerm;
import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.PhraseNear;
import com.bradato.sdk.search.query.phrase.PhraseNotIn;
import com.bradato.sdk.search.query.phrase.PhraseOr;
import com.bradato.sdk.search.query.phrase.PhraseTerm;
import com.bradato.sdk.search.query.phrase.RegexTerm;
import com.bradato.sdk.search.query.phrase.ScopeBoost;
import com.bradato.sdk.search.query.phrase.ScopeTerm;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.sdk.search.query.phrase.TermRange;
import com.bradato.sdk.search.query.phrase.WildcardTerm;
import com.bradato.sdk.token.TokenAnnotation;
import com.bradato.util.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Only the no-argument constructor registers the built-in operators; the copy constructor starts
 * from whatever the base registry holds, so a derived registry can add or replace names without
 * touching the base.
 */
public class QueryOperators {
	/**
	 * Large initial capacity because every registered name is stored under up to five case
	 * variants.
	 */
	private final Map<String, QueryOperator> queryOperators = new HashMap<String, QueryOperator>(1024);
	private final Map<String, CastOperator> castOperators = new HashMap<String, CastOperator>(1024);
	private final Map<String, PhraseOperator> phraseOperators = new HashMap<String, PhraseOperator>(1024);
	/**
	 * Context and scope lookups are kept apart from phrase lookups so that the same name (for
	 * example "Context") can resolve in more than one role.
	 */
	private final Map<String, PhraseOperator<ScopeTerm>> contextOperators = new HashMap<String, PhraseOperator<ScopeTerm>>(1024);
	private final Map<String, PhraseOperator<ScopeTerm>> scopeOperators = new HashMap<String, PhraseOperator<ScopeTerm>>(1024);
	
	
	/**
	 * Built once when the class loads, through the no-argument constructor; operators added to it
	 * later are seen by every caller of getInstance.
	 */
	private static final QueryOperators INSTANCE = new QueryOperators();
	
	public static QueryOperators getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Copies the map entries only, so both registries share the same operator objects. A null base
	 * gives a registry with no operators at all, because this constructor does not run the
	 * built-in registration.
	 */
	public QueryOperators(QueryOperators base) {
		if (base != null) {
			queryOperators.putAll(base.queryOperators);
			castOperators.putAll(base.castOperators);
			phraseOperators.putAll(base.phraseOperators);
			contextOperators.putAll(base.contextOperators);
			scopeOperators.putAll(base.scopeOperators);
		}
	}
	
	/**
	 * Query, phrase, context, scope and cast maps are separate, so one name can mean different
	 * things by role: "And" is a boolean AND query here but a RequireAll phrase in the phrase map,
	 * and "Null" is a query that matches nothing but a phrase operator that returns null.
	 */
	public QueryOperators() {
		addQueryOperator(new OrQueryOperator(), "Or");
		addQueryOperator(new AndQueryOperator(), "And");
		addQueryOperator(new NotQueryOperator(), "Not");
		addQueryOperator(new SubQueryOperator(), "SubQuery");
		addQueryOperator(new QueryStringOperator(), "Query");
		// Both "Null" and "False" resolve to the same match-nothing operator.
		addQueryOperator(new NullQueryOperator(), "Null", "False");
		addQueryOperator(new GraphQueryOperator(), "Graph");
		addQueryOperator(new JoinQueryOperator(), "Join");
		addQueryOperator(new CompositeJoinQueryOperator(), "CompositeJoin");
		addQueryOperator(new FilterQueryOperator(), "Filter");
		addQueryOperator(new SavedFilterOperator(), "SavedFilter");
		addQueryOperator(new AccessControlQueryOperator(), "Acl");
		addQueryOperator(new QueryPluginOperator(), "Plugin");
		addQueryOperator(new BoostQueryOperator(), "Boost");
		addQueryOperator(new IsNullOperator(), "IsNull");
		addQueryOperator(new WhereOperator(), "Where");
		addQueryOperator(new GeoDistanceOperator(), "Distance");
		addQueryOperator(new PolygonFilterOperator(), "Polygon");
		addQueryOperator(new CircleFilterOperator(), "Circle");
		addQueryOperator(new EllipseFilterOperator(), "Ellipse");
		addQueryOperator(new RectangleFilterOperator(), "Rectangle");
		addQueryOperator(new FacetQueryOperator(), "Facet");
		// These wrap fresh phrase term parsers, distinct from the instances registered in the
		// phrase map below, so Term(...) used as a query yields a PhraseQuery holding the single
		// parsed term.
		addQueryOperator(new TermQueryOperator(new SearchTermOperator()), "Term");
		addQueryOperator(new TermQueryOperator(new FuzzyTermOperator()), "Fuzzy");
		addQueryOperator(new TermQueryOperator(new RegexTermOperator()), "Regex");
		addQueryOperator(new TermQueryOperator(new WildcardTermOperator()), "Wildcard");
		addQueryOperator(new PhraseQueryOperator(new NearOperator()), "Near");
		addQueryOperator(new PhraseQueryOperator(new ONearOperator()), "ONear");
		addQueryOperator(new PhraseQueryOperator(new RequireAllOperator()), "RequireAll");
		addQueryOperator(new PhraseQueryOperator(new PhraseNearParser()), "Phrase");
		// The anchor variants parse their arguments as a plain phrase and wrap the result in an
		// AnchorFilter with the given mode.
		addQueryOperator(new PhraseQueryOperator(AnchorMode.STARTSWITH), "StartsWith");
		addQueryOperator(new PhraseQueryOperator(AnchorMode.ENDSWITH), "EndsWith");
		addQueryOperator(new PhraseQueryOperator(AnchorMode.EQUALS), "Equals");
		addQueryOperator(new PhraseQueryOperator(AnchorMode.COMPLETENESS), "Completeness");
		
		addPhraseOperator(new NullPhraseOperator(), "Null");
		addPhraseOperator(new OrPhraseOperator(), "Or");
		addPhraseOperator(new NotPhraseOperator(), "Not");
		addPhraseOperator(new AndNotPhraseOperator(), "AndNot");
		addPhraseOperator(new NotInPhraseOperator(), "NotIn");
		addPhraseOperator(new BoostPhraseOperator(), "Boost");
		addPhraseOperator(new PhraseNearParser(), "Phrase");
		addPhraseOperator(new NearOperator(), "Near");
		addPhraseOperator(new ONearOperator(), "ONear");
		// "And" and "RequireAll" share one instance, both producing a require-all PhraseNear.
		addPhraseOperator(new RequireAllOperator(), "And", "RequireAll");
		addPhraseOperator(new SearchTermOperator(), "Term");
		addPhraseOperator(new RegexTermOperator(), "Regex");
		addPhraseOperator(new WildcardTermOperator(), "Wildcard");
		addPhraseOperator(new FuzzyTermOperator(), "Fuzzy");
		// "True" and "MatchAll" both yield a match-all wildcard term.
		addPhraseOperator(new MatchAllOperator(), "True", "MatchAll");
		addPhraseOperator(new DateTermOperator(), "Date");
		addPhraseOperator(new TermRangeOperator(), "Range");
		addPhraseOperator(new AnchorFilterOperator(AnchorMode.STARTSWITH), "StartsWith");
		addPhraseOperator(new AnchorFilterOperator(AnchorMode.ENDSWITH), "EndsWith");
		addPhraseOperator(new AnchorFilterOperator(AnchorMode.EQUALS), "Equals");
		addPhraseOperator(new AnchorFilterOperator(AnchorMode.COMPLETENESS), "Completeness");
		
		addContextOperator(new ScopeTermOperator(), "Context");
		// "Context" is registered in both the context and scope maps, with separate
		// ScopeTermOperator instances.
		addScopeOperator(new ScopeTermOperator(), "Scope", "Context");
		
		// Cast operators return plain values (a Date or a shape) rather than queries or phrases.
		addCastOperator(new DateCastOperator(), "Date");
		addCastOperator(new RectangleCastOperator(), "Rectangle");
		addCastOperator(new PolygonCastOperator(), "Polygon");
		addCastOperator(new CircleCastOperator(), "Circle");
		addCastOperator(new EllipseCastOperator(), "Ellipse");
	}
	
	/**
	 * Lookup is an exact map get against the stored variants and returns null for an unknown name;
	 * see addOperator for which spellings match.
	 */
	public QueryOperator getQueryOperator(String name) {
		return queryOperators.get(name);
	}
	
	/**
	 * A later registration under the same name replaces the earlier one in this registry.
	 */
	public void addQueryOperator(QueryOperator parser, String...names) {
		addOperator(queryOperators, parser, names);
	}
	
	public PhraseOperator getPhraseOperator(String name) {
		return phraseOperators.get(name);
	}
	
	public void addPhraseOperator(PhraseOperator parser, String...names) {
		addOperator(phraseOperators, parser, names);
	}
	
	public PhraseOperator<ScopeTerm> getContextOperator(String name) {
		return contextOperators.get(name);
	}
	
	public void addContextOperator(PhraseOperator<ScopeTerm> parser, String...names) {
		addOperator(contextOperators, parser, names);
	}
	
	public PhraseOperator<ScopeTerm> getScopeOperator(String name) {
		return scopeOperators.get(name);
	}
	
	public void addScopeOperator(PhraseOperator<ScopeTerm> parser, String...names) {
		addOperator(scopeOperators, parser, names);
	}
	
	public CastOperator getCastOperator(String name) {
		return castOperators.get(name);
	}
	
	public void addCastOperator(CastOperator parser, String...names) {
		addOperator(castOperators, parser, names);
	}
	
	/**
	 * For each name, five keys are stored: as given, all lower, all upper, first letter lowered,
	 * and first letter upper with the rest lowered. For "ONear" these are "ONear", "onear",
	 * "ONEAR", "oNear" and "Onear"; a mixed spelling such as "oNEAR" is not found. An empty name
	 * throws StringIndexOutOfBoundsException at charAt(0).
	 */
	private <T extends Operator> void addOperator(Map<String, T> operators, T operator, String...names) {
		for (String name : names) {
			operators.put(name, operator);
			operators.put(name.toLowerCase(), operator);
			operators.put(name.toUpperCase(), operator);
			operators.put(Character.toLowerCase(name.charAt(0)) + name.substring(1), operator);
			operators.put(Character.toUpperCase(name.charAt(0)) + name.substring(1).toLowerCase(), operator);
		}
	}
	

	//*****************************************************************************************************************
	// Query Operators
	//*****************************************************************************************************************
	

	public static final class IsNullOperator extends QueryOperator<Query> {
		/**
		 * Reads one string and returns the negation of a match-all phrase query built from it; the
		 * scope argument is not used and no further arguments are read.
		 */
		@Override
		public Query parse(QueryParsers parser, ScopeTerm scope, StringParser reader) {
			return new BooleanNotQuery(PhraseQuery.matchAll(reader.readString()));
		}
	}
	
	/**
	 * A query operator that matches nothing: the negation of match-all within the scope. 
	 */
	public static final class NullQueryOperator extends QueryOperator<Query> {
		/**
		 * With no arguments and no scope this returns null rather than a query; with a scope it
		 * returns NOT of match-all within that scope.
		 */
		@Override
		public Query parseNoArgs(QueryParsers parser, ScopeTerm scope) {
			if (scope != null) {
				return new BooleanNotQuery(parser.apply(scope, PhraseQuery.matchAll()));
			}
			return null;
		}
		
		/**
		 * The do-while calls parseParameter before testing for a comma, so every argument,
		 * including the first, is treated as a parameter; the negated match-all query is built
		 * before any argument is read.
		 */
		@Override
		public Query parse(QueryParsers parser, ScopeTerm scope, StringParser reader) throws ParseException {
			BooleanNotQuery query = new BooleanNotQuery(parser.apply(scope, PhraseQuery.matchAll()));
			do {
				parseParameter(parser, query, reader);
			} while (reader.expect(COMMA));
			return query;
		}
	}
	
	/**
	 * A query operator that requires a name. 
	 */
	public static class SavedFilterOperator extends QueryOperator<SavedFilter> {
		@Override
		public SavedFilter parse(QueryParsers parser, ScopeTerm scope, StringParser reader) throws ParseException {
			// The first argument is the saved filter's name; every later comma item is a
			// parameter.
			SavedFilter query = new SavedFilter(reader.readString());
			while (reader.expect(COMMA)) {
				parseParameter(parser, query, reader);
			}
			return query;
		}
	}
	
	public static final class GraphQueryOperator extends QueryOperator<GraphQuery> {
		@Override
		public Query parse(QueryParsers parser, ScopeTerm scope, StringParser reader) throws ParseException {
			// The first argument is the wrapped query, parsed in the current scope; the rest are
			// graph parameters.
			GraphQuery graph = new GraphQuery();
			graph.setQuery(parser.parseQuery(scope, reader));
			while (reader.expect(COMMA)) {
				parseParameter(parser, graph, reader);
			}
			return graph;
		}
	}
	
	public static final class CompositeJoinQueryOperator extends QueryOperator<CompositeJoinQuery> {
		@Override
		public Query parse(QueryParsers parser, ScopeTerm scope, StringParser reader) throws ParseException {
			// After the main query, each comma item is one of: from(query), which sets the
			// from-query; mode(query, params...), which adds a clause whose mode comes from
			// JoinMode.fromExternal; name=value, a parameter; or a bare name, added as an
			// attribute.
			CompositeJoinQuery query = new CompositeJoinQuery(parser.parseQuery(scope, reader));
			
			while (reader.expect(COMMA)) {
				String term = reader.readString();
				// The offset is captured right after the name is read so a later parameter error
				// can point at it.
				int start = reader.startOffset;
				// A quoted name is never taken as a clause, even if a parenthesis follows; it
				// falls through to the parameter or attribute branches.
				if ((!reader.isQuoted()) && reader.expect(LPAREN)) {
					if ("from".equalsIgnoreCase(term)) {
						query.setFromQuery(parser.parseQuery(scope, reader));
					} else {
						CompositeJoinQuery.Clause clause = query.addClause(JoinMode.fromExternal(term), parser.parseQuery(scope, reader));
						while (reader.expect(COMMA)) {
							parseClauseParameter(parser, clause, reader);
						}
					}
					// Both the from(...) and the mode(...) forms must end with a closing
					// parenthesis.
					reader.require(RPAREN);
				} else if (reader.expect(EQ)) {
					parseParameter(parser, query, term, reader, start);
				} else {
					addAttribute(parser, query, term);
				}
			}
			
			return query;
		}
		
		/**
		 * name=value stores the value parsed by parseObject; a bare name stores true. An
		 * IllegalArgumentException from parsing or from setParameter becomes a ParseException at
		 * the name's offset.
		 */
		private void parseClauseParameter(QueryParsers parser, CompositeJoinQuery.Clause clause, StringParser reader) throws ParseException {
			String name = reader.readString();
			int start= reader.startOffset;
			try {
				if (reader.expect(EQ)) {
					clause.setParameter(name, parser.parseObject(reader));
				} else {
					clause.setParameter(name, true);
				}
			} catch (IllegalArgumentException e) {
				throw new ParseException(String.format("Illegal value for parameter '%s': %s", name, e.getMessage()), start);
			}
		}	
	}
	
	public static final class JoinQueryOperator extends QueryOperator<JoinQuery> {
		@Override
		public Query parse(QueryParsers parser, ScopeTerm scope, StringParser reader) throws ParseException {
			// Same argument grammar as CompositeJoinQueryOperator, except there is no from(...)
			// form and each clause is built as a separate JoinClause added after its closing
			// parenthesis.
			JoinQuery query = new JoinQuery();
			query.setQuery(parser.parseQuery(scope, reader));
			
			while (reader.expect(COMMA)) {
				String term = reader.readString();
				int start = reader.startOffset;
				if ((!reader.isQuoted()) && reader.expect(LPAREN)) {
					JoinClause clause = new JoinClause();
					
					try {
						// An unknown mode name becomes a ParseException at the offset of that
						// name.
						clause.setMode(JoinMode.fromExternal(term));
					} catch (IllegalArgumentException e) {
						throw new ParseException("Unsupported join clause operator: " + term, start);
					}
					
					// The clause query is parsed with a null scope, so the outer scope does not
					// carry into join clauses.
					clause.setQuery(parser.parseQuery(null, reader));
					
					while (reader.expect(COMMA)) {
						parseClauseParameter(parser, clause, reader);
					}
					reader.require(RPAREN);
					
					query.add(clause);
				} else if (reader.expect(EQ)) {
					parseParameter(parser, query, term, reader, start);
				} else {
					addAttribute(parser, query, term);
				}
			}
			
			return query;
		}
		
		/**
		 * The value of "xon" (any case) is read as a field expression and set as the join
		 * constraint; any other name=value goes through parseObject, and a bare name is set to
		 * true.
		 */
		private void parseClauseParameter(QueryParsers parser, JoinClause clause, StringParser reader) throws ParseException {
			String name = reader.readString();
			int start= reader.startOffset;
			if (reader.expect(EQ)) {
				try {
					if ("xon".equalsIgnoreCase(name)) {
						clause.setJoinConstraint(reader.readFieldExpression());
					} else {
						clause.setParameter(name, parser.parseObject(reader));
					}
				} catch (IllegalArgumentException e) {
					throw new ParseException(String.format("Illegal value for parameter '%s': %s", name, e.getMessage()), start);
				}
			} else {
				clause.setParameter(name, true);
			}
		}
	}
	
	public static final class QueryStringOperator extends QueryOperator<QueryString> {
		@Override
		public Query parse(QueryParsers parser, ScopeTerm scope, StringParser reader) throws ParseException {
			// The first argument is the query string text; the built QueryString is passed through
			// parser.eval, so the returned object is whatever eval gives, not necessarily the
			// QueryString itself.
			QueryString query = new QueryString(reader.readString());
			while (reader.expect(COMMA)) {
				parseParameter(parser, query, reader);
			}
			return parser.eval(query);
		}
	}
	
	public static final class SubQueryOperator extends QueryOperator<SubQuery> {
		@Override
		public Query parse(QueryParsers parser, ScopeTerm scope, StringParser reader) throws ParseException {
			// The inner query is parsed with a null scope, so the enclosing scope does not apply
			// inside it.
			SubQuery query = new SubQuery(parser.parseQuery(null, reader));
			while (reader.expect(COMMA)) {
				parseParameter(parser, query, reader);
			}
			return query;
		}
	}
	
	public static final class FilterQueryOperator extends QueryOperator<FilterQuery> {
		@Override
		public Query parse(QueryParsers parser, ScopeTerm scope, StringParser reader) throws ParseException {
			// Two queries are required, the main query then the filter, separated by a comma; a
			// missing comma fails in reader.require.
			FilterQuery query = new FilterQuery();
			query.setQuery(parser.parseQuery(scope, reader));
			reader.require(COMMA);
			query.setFilter(parser.parseQuery(scope, reader));
			while (reader.expect(COMMA)) {
				parseParameter(parser, query, reader);
			}
			return query;
		}
	}
	
	public static final class BoostQueryOperator extends QueryOperator<BoostQuery> {
		@Override
		public Query parse(QueryParsers parser, ScopeTerm scope, StringParser reader) throws ParseException {
			// The first argument is the query to boost. Remaining arguments go through
			// parseArguments, which routes FUNCTION(...) to parseArgument below and passes each
			// other query argument to addArgument.
			BoostQuery query = new BoostQuery();
			query.setQuery(parser.parseQuery(scope, reader));
			if (reader.expect(COMMA)) {
				parseArguments(parser, query, scope, reader);
			}
			return query;
		}
		
		@Override
		protected void parseArgument(QueryParsers parser, BoostQuery query, String term, int start, ScopeTerm scope, StringParser reader) throws ParseException {
			// FUNCTION is matched in any case; its body is read as a field expression score
			// function, and the closing parenthesis is required here, after the expression.
			if (term.equalsIgnoreCase("FUNCTION")) {
				query.addScoreFunction(reader.readFieldExpression());
				reader.require(RPAREN);
			} else {
				super.parseArgument(parser, query, term, start, scope, reader);
			}
		}
		
		@Override
		protected void addArgument(QueryParsers parser, BoostQuery query, Query arg) {
			query.setBoostQuery(arg);
		}
	}
	
	public static final class NotQueryOperator extends QueryOperator<BooleanNotQuery> {
		@Override
		public BooleanNotQuery parseNoArgs(QueryParsers parser, ScopeTerm scope) {
			return new BooleanNotQuery();
		}
		@Override
		public Query parse(QueryParsers parser, ScopeTerm scope, StringParser reader) throws ParseException {
			BooleanNotQuery query = new BooleanNotQuery();
			// A null inner query is not set, leaving the NOT empty as in parseNoArgs; parameters
			// may follow.
			Query arg = parser.parseQuery(scope, reader);
			if (arg != null) {
				query.setQuery(arg);
			}
			while (reader.expect(COMMA)) {
				parseParameter(parser, query, reader);
			}
			return query;
		}
	}
	
	public static final class OrQueryOperator extends QueryOperator<BooleanOrQuery> {
		@Override
		public BooleanOrQuery parseNoArgs(QueryParsers parser, ScopeTerm scope) {
			return new BooleanOrQuery();
		}
		@Override
		public Query parse(QueryParsers parser, ScopeTerm scope, StringParser reader) throws ParseException {
			return parseArguments(parser, new BooleanOrQuery(), scope, reader);
		}
		
		@Override
		protected void addArgument(QueryParsers parser, BooleanOrQuery query, Query argument) {
			if (argument != null) {
				query.add(argument);
			} else {
				query.add(new BooleanNotQuery(PhraseQuery.matchAll()));
			}
		}
	}
	
	public static final class AndQueryOperator extends QueryOperator<BooleanAndQuery> {
		@Override
		public BooleanAndQuery parseNoArgs(QueryParsers parser, ScopeTerm scope) {
			return new BooleanAndQuery();
		}
		@Override
		public Query parse(QueryParsers parser, ScopeTerm scope, StringParser reader) throws ParseException {
			return parseArguments(parser, new BooleanAndQuery(), scope, reader);
		}
		
		@Override
		protected void addArgument(QueryParsers parser, BooleanAndQuery query, Query argument) {
			if (argument != null) {
				query.add(argument);
			} else {
				query.add(new BooleanNotQuery(PhraseQuery.matchAll()));
			}
		}
	}
	
	public static class AccessControlQueryOperator extends QueryOperator<AccessControlQuery> {
		@Override
		public Query parse(QueryParsers parser, ScopeTerm context, StringParser reader) throws ParseException {
			AccessControlQuery query = new AccessControlQuery();
			query.setQuery(parser.parseQuery(context, reader));
			reader.require(COMMA);
			query.setAclQuery(parser.parseQuery(context, reader));
			reader.require(COMMA);
			query.setPrincipalQuery(parser.parseQuery(context, reader));
			while (reader.expect(COMMA)) {
				parseParameter(parser, query, reader);
			}
			return query;
		}
	}
	
	public static class QueryPluginOperator extends QueryOperator<QueryPlugin> {
		@Override
		public QueryPlugin parseNoArgs(QueryParsers parser, ScopeTerm scope) {
			return new QueryPlugin(null);
		}
		
		@Override
		public Query parse(QueryParsers parser, ScopeTerm context, StringParser reader) throws ParseException {
			// The first argument is the plugin name; the rest are parameters.
			QueryPlugin query = new QueryPlugin(reader.readString());
			while (reader.expect(COMMA)) {
				parseParameter(parser, query, reader);
			}
			return query;
		}
	}
	
	public static class WhereOperator extends QueryOperator<FieldExpressionQuery> {
		@Override
		public FieldExpressionQuery parseNoArgs(QueryParsers parser, ScopeTerm scope) {
			return new FieldExpressionQuery();
		}
		
		@Override
		public FieldExpressionQuery parse(QueryParsers parser, ScopeTerm context, StringParser reader) throws ParseException {
			// The first argument is read as a field expression; the rest are parameters.
			FieldExpressionQuery query = new FieldExpressionQuery(reader.readFieldExpression());
			while (reader.expect(COMMA)) {
				parseParameter(parser, query, reader);
			}
			return query;
		}
	}
	
	/**
	 * The scope's text is used as the target field; without a scope the field is null.
	 */
	private static String getFieldName(ScopeTerm context) {
		return (context != null) ? context.getText() : null;
	}
	
	/**
	 * Copies each scope parameter onto the query and returns the same query, so callers can chain
	 * it; a null scope leaves the query unchanged.
	 */
	private static <T extends Query> T applyParameters(T query, ScopeTerm context) {
		// Copies the scope parameters, as QueryParsers.apply does for phrase queries.
		if (context != null) {
			for (Iterator<Map.Entry<String, Object>> iter = context.parameters(); iter.hasNext(); ) {
				Map.Entry<String, Object> entry = iter.next();
				query.setParameter(entry.getKey(), entry.getValue());
			}
		}
		return query;
	}
	
	public static class FacetQueryOperator extends QueryOperator<FacetQuery> {
		
		@Override
		public FacetQuery parse(QueryParsers parser, ScopeTerm context, StringParser reader) throws ParseException {
			// The field comes from the scope, and the facet value is parsed as a phrase with a
			// null scope.
			FacetQuery query = new FacetQuery();
			query.setField(getFieldName(context));
			Phrase phrase = parser.parsePhrase(null, reader);
			if (phrase instanceof PhraseTerm) {
				query.setTerm((PhraseTerm)phrase);
			} else {
				// Anything but a single PhraseTerm is rejected with an IllegalArgumentException
				// rather than a ParseException.
				throw new IllegalArgumentException("Expected term, found " + phrase);
			}
			while (reader.expect(COMMA)) {
				parseParameter(parser, query, reader);
			}
			return query;
		}
	}
	
	public abstract static class ShapeFilterOperator extends QueryOperator<ShapeQuery> {
		@Override
		public ShapeQuery parseNoArgs(QueryParsers parser, ScopeTerm scope) {
			// Without arguments the query carries the scope's field and parameters but no shape.
			ShapeQuery filter = applyParameters(new ShapeQuery(), scope);
			filter.setField(getFieldName(scope));
			return filter;
		}
	}
	
	public static class PolygonFilterOperator extends ShapeFilterOperator {
		@Override
		public ShapeQuery parse(QueryParsers parser, ScopeTerm context, StringParser reader) throws ParseException {
			// The polygon is handed to the query before any point is read; points added afterwards
			// go into that same object.
			Polygon polygon = new Polygon();
			ShapeQuery filter = applyParameters(new ShapeQuery(getFieldName(context), polygon), context);
			// Each comma item is either a parenthesised (x, y) pair, added as a point, or a
			// parameter, and the two may be mixed. Polygon((0,0),(4,0),(0,3)) adds three points in
			// that order.
			do {
				if (reader.expect(LPAREN)) {
					double x = reader.readDouble();
					reader.require(COMMA);
					double y = reader.readDouble();
					polygon.addPoint(x, y);
					reader.require(RPAREN);
				} else {
					parseParameter(parser, filter, reader);
				}
			} while (reader.expect(COMMA));
			// With no points at all the shape is cleared, giving the same shape-less query as
			// parseNoArgs.
			if (polygon.size() == 0) filter.setShape(null);
			return filter;
		}
	}
	
	public static class RectangleFilterOperator extends ShapeFilterOperator {
		@Override
		public ShapeQuery parse(QueryParsers parser, ScopeTerm context, StringParser reader) throws ParseException {
			ShapeQuery filter = applyParameters(new ShapeQuery(), context);
			filter.setField(getFieldName(context));
			// Two points are required, the first and second passed to Rectangle in that order,
			// then optional parameters.
			Point bl = reader.readPoint();
			reader.require(COMMA);
			Point tr = reader.readPoint();
			filter.setShape(new Rectangle(bl, tr));
			while (reader.expect(COMMA)) {
				parseParameter(parser, filter, reader);
			}
			return filter;
		}
	}
	
	public static class CircleFilterOperator extends ShapeFilterOperator {
		@Override
		public ShapeQuery parse(QueryParsers parser, ScopeTerm context, StringParser reader) throws ParseException {
			ShapeQuery filter = applyParameters(new ShapeQuery(), context);
			filter.setField(getFieldName(context));
			// A centre point and a radius are required, then optional parameters.
			Point center = reader.readPoint();
			reader.require(COMMA);
			double radius = reader.readDouble();
			filter.setShape(new Circle(center, radius));
			while (reader.expect(COMMA)) {
				parseParameter(parser, filter, reader);
			}
			return filter;
		}
	}
	
	public static class EllipseFilterOperator extends ShapeFilterOperator {
		@Override
		public ShapeQuery parse(QueryParsers parser, ScopeTerm context, StringParser reader) throws ParseException {
			// The ellipse object is given to the query first and then filled in; centre, radius A
			// and radius B are required.
			Ellipse shape = new Ellipse();
			ShapeQuery filter = applyParameters(new ShapeQuery(getFieldName(context), shape), context);
			shape.setCenter(reader.readPoint());
			reader.require(COMMA);
			shape.setRadiusA(reader.readDouble());
			reader.require(COMMA);
			shape.setRadiusB(reader.readDouble());
			// A fourth item that is a number sets the rotation angle; otherwise it is treated as
			// the first parameter. Ellipse(p, 5, 3, 45) sets a rotation of 45, while Ellipse(p, 5,
			// 3, k=1) sets no rotation and parameter k.
			if (reader.expect(COMMA)) {
				if (reader.expectNumber()) {
					shape.setRotationAngle(reader.getDouble());
				} else {
					parseParameter(parser, filter, reader);
				}
			}
			while (reader.expect(COMMA)) {
				parseParameter(parser, filter, reader);
			}
			return filter;
		}
	}
	
	public static class GeoDistanceOperator extends QueryOperator<GeoDistanceQuery> {
		@Override
		public GeoDistanceQuery parseNoArgs(QueryParsers parser, ScopeTerm scope) {
			GeoDistanceQuery query = applyParameters(new GeoDistanceQuery(), scope);
			query.setField(getFieldName(scope));
			return query;
		}
		
		@Override
		public GeoDistanceQuery parse(QueryParsers parser, ScopeTerm context, StringParser reader) throws ParseException {
			// Accepted forms are Distance(d), Distance(x, y, d), Distance(d, params...) and
			// Distance(params...), with field and scope parameters applied first.
			GeoDistanceQuery query = applyParameters(new GeoDistanceQuery(), context);
			query.setField(getFieldName(context));
			if (reader.expectNumber()) {
				// The first number is provisionally the distance; in Distance(1.5, 2.5, 10) it is
				// later reused as x, giving centre (1.5, 2.5) and distance 10.
				double v1 = reader.getDouble();
				query.setDistance(v1);
				if (reader.expect(COMMA)) {
					// A second number after the comma commits to the three-number form, so a third
					// number then becomes required.
					if (reader.expectNumber()) {
						double v2 = reader.getDouble();
						reader.require(COMMA);
						double v3 = reader.readDouble();
						query.setCenter(new Point(v1, v2));
						query.setDistance(v3);
					} else {
						parseParameter(parser, query, reader);
					}
				}
			} else {
				parseParameter(parser, query, reader);
			}
			while (reader.expect(COMMA)) {
				parseParameter(parser, query, reader);
			}
			return query;
		}
	}
	
	//*****************************************************************************************************************
	// Term and Phrase Operators
	//*****************************************************************************************************************
	
	public static class TermQueryOperator extends QueryOperator<PhraseQuery> {
		/**
		 * The phrase operator this query operator delegates to; each instance is created in the
		 * registry's constructor.
		 */
		private final PhraseOperator phraseParser;
		
		public TermQueryOperator(PhraseOperator parser) {
			phraseParser = parser;
		}
		
		@Override
		public final Query parse(QueryParsers parser, ScopeTerm context, StringParser reader) throws ParseException {
			// The term is parsed with a null scope; the scope is applied once to the resulting
			// query, and the term's boost and parameters are then moved onto it.
			Phrase term = phraseParser.parse(parser, null, reader);
			return applyParameters(parser.apply(context, new PhraseQuery(term)), term);
		}
	}
	
	/**
	 * Moves the phrase's boost onto the query and resets the phrase to the default boost so it is
	 * not counted twice. Each parameter the query accepts is removed from the phrase; one whose
	 * setParameter throws IllegalArgumentException stays on the phrase.
	 */
	private static PhraseQuery applyParameters(PhraseQuery query, Phrase phrase) {
		query.setBoost(phrase.getBoost());
		phrase.setBoost(QueryParameters.DEFAULT_BOOST);

		for (Iterator<Map.Entry<String, Object>> iter = phrase.parameters(); iter.hasNext(); ) {
			try {
				Map.Entry<String, Object> param = iter.next();
				query.setParameter(param.getKey(), param.getValue());
				iter.remove();
			} catch (IllegalArgumentException e) {}
		}
		
		return query;
	}
	
	public static class PhraseQueryOperator extends QueryOperator<PhraseQuery> {
		private final PhraseOperator<PhraseNear> phraseParser;
		private final AnchorMode anchorMode;
		
		public PhraseQueryOperator(PhraseOperator<PhraseNear> parser) {
			this(parser, null);
		}
		
		public PhraseQueryOperator(AnchorMode mode) {
			this(new PhraseNearParser(), mode);
		}
		
		private PhraseQueryOperator(PhraseOperator<PhraseNear> parser, AnchorMode mode) {
			phraseParser = parser;
			anchorMode = mode;
		}
		
		@Override
		public final Query parse(QueryParsers parser, ScopeTerm context, StringParser reader) throws ParseException {
			// A PhraseNear with exactly one term is unwrapped to that term: Phrase(a) becomes term
			// a, while Phrase(a, b) stays a PhraseNear.
			PhraseNear near = phraseParser.parse(parser, null, reader);
			Phrase term = (near.size() == 1) ? near.getTerms().get(0) : near;
			// Anchor modes wrap whichever phrase remains, so StartsWith(a, b) gives
			// AnchorFilter(STARTSWITH, PhraseNear(a, b)).
			if (anchorMode != null) {
				term = new AnchorFilter(anchorMode, term);
			}
			// Boost and parameters are taken from the PhraseNear, even when only its single term
			// went into the query.
			return QueryOperators.applyParameters(parser.apply(context, new PhraseQuery(term)), near);
		}
	}
	
	public static final class NotPhraseOperator extends PhraseOperator<com.bradato.sdk.search.query.phrase.PhraseNot> {
		
		@Override
		public com.bradato.sdk.search.query.phrase.PhraseNot parse(QueryParsers parser, ScopeTerm scope, StringParser reader) throws ParseException {
			// Without a scope, "." is used as the scope of the negation.
			if (scope == null) {
				scope = new ScopeTerm(".");
			}	
			com.bradato.sdk.search.query.phrase.PhraseNot not = new com.bradato.sdk.search.query.phrase.PhraseNot(scope, parser.parsePhrase(scope, reader));
			while (reader.expect(COMMA)) {
				parseParameter(parser, not, reader);
			}
			return not;
		}
		
	}

	public static final class AndNotPhraseOperator extends PhraseOperator<com.bradato.sdk.search.query.phrase.PhraseNot> {
		
		@Override
		public com.bradato.sdk.search.query.phrase.PhraseNot parse(QueryParsers parser, ScopeTerm scope, StringParser reader) throws ParseException {
			// Two phrases are required: the phrase to match, then the phrase to exclude; extra
			// items are parameters.
			Phrase term = parser.parsePhrase(scope, reader);
			reader.require(COMMA);
			Phrase notTerm = parser.parsePhrase(scope, reader);
			com.bradato.sdk.search.query.phrase.PhraseNot not = new com.bradato.sdk.search.query.phrase.PhraseNot(term, notTerm);
			while (reader.expect(COMMA)) {
				parseParameter(parser, not, reader);
			}
			return not;
		}
		
	}
	
	public static final class NotInPhraseOperator extends PhraseOperator<PhraseNotIn> {
		
		@Override
		public PhraseNotIn parse(QueryParsers parser, ScopeTerm scope, StringParser reader) throws ParseException {
			// Two phrases are required, the phrase to match and then the one it must not be in,
			// followed by optional parameters.
			Phrase term = parser.parsePhrase(scope, reader);
			reader.require(COMMA);
			Phrase notTerm = parser.parsePhrase(scope, reader);
			PhraseNotIn not = new PhraseNotIn(term, notTerm);
			while (reader.expect(COMMA)) {
				parseParameter(parser, not, reader);
			}
			return not;
		}
		
	}
	
	public static final class BoostPhraseOperator extends PhraseOperator<ScopeBoost> {
		
		@Override
		public ScopeBoost parse(QueryParsers parser, ScopeTerm parent, StringParser reader) throws ParseException {
			// The first phrase is the boosted term and the second its context, both parsed in the
			// parent scope.
			Phrase term = parser.parsePhrase(parent, reader);
			reader.require(COMMA);
			Phrase context = parser.parsePhrase(parent, reader);
			ScopeBoost boost = new ScopeBoost(term, context);
			while (reader.expect(COMMA)) {
				parseParameter(parser, boost, reader);
			}
			return boost;
		}
		
	}
	
	public static final class AnchorFilterOperator extends PhraseOperator<AnchorFilter> {
		private final AnchorMode anchor;
		
		public AnchorFilterOperator(AnchorMode anchor) {
			this.anchor = anchor;
		}
		
		@Override
		public AnchorFilter parse(QueryParsers parser, ScopeTerm parent, StringParser reader) throws ParseException {
			// Wraps exactly one phrase in the anchor mode chosen at construction, followed by
			// optional parameters.
			AnchorFilter filter = new AnchorFilter(anchor, parser.parsePhrase(parent, reader));
			while (reader.expect(COMMA)) {
				parseParameter(parser, filter, reader);
			}
			return filter;
		}
		
	}
	
	
	public static final class OrPhraseOperator extends PhraseOperator<PhraseOr> {
		
		@Override
		public PhraseOr createPhrase(QueryParsers parser, ScopeTerm scope) {
			return new PhraseOr();
		}
		
		@Override 
		public final PhraseOr parse(QueryParsers parser, ScopeTerm scope, StringParser reader) throws ParseException {
			PhraseOr phrase = new PhraseOr();
			// parseArguments reads the argument list and passes each parsed term to addTerm below.
			parseArguments(parser, phrase, scope, reader);
			return phrase;
		}
		
		@Override
		public final void addTerm(QueryParsers parser, PhraseOr phrase, Phrase term){
			phrase.addTerm(term);
		}
	}
	
	public static class PhraseNearParser extends PhraseOperator<PhraseNear> {
		@Override
		public PhraseNear createPhrase(QueryParsers parser, ScopeTerm scope) {
			return PhraseNear.phrase();
		}
		
		@Override 
		public final PhraseNear parse(QueryParsers parser, ScopeTerm scope, StringParser reader) throws ParseException {
			PhraseNear phrase = createPhrase(parser, scope);
			parseArguments(parser, phrase, scope, reader);
			return phrase;
		}
		
		@Override
		public final void addTerm(QueryParsers parser, PhraseNear phrase, Phrase term){
			phrase.addTerm(term);
		}
	}
	
	public static final class NearOperator extends PhraseNearParser {
		@Override
		public PhraseNear createPhrase(QueryParsers parser, ScopeTerm scope) {
			return PhraseNear.near();
		}
	}
	
	public static final class ONearOperator extends PhraseNearParser {
		@Override
		public PhraseNear createPhrase(QueryParsers parser, ScopeTerm scope) {
			return PhraseNear.onear();
		}
	}
	
	public static final class RequireAllOperator extends PhraseNearParser {
		@Override
		public PhraseNear createPhrase(QueryParsers parser, ScopeTerm scope) {
			return PhraseNear.requireAll();
		}
	}

	
	
	public static final class NullPhraseOperator extends PhraseOperator<Phrase> {
		
		/**
		 * Both the no-argument and the argument form yield a null phrase; parse reads nothing from
		 * the reader.
		 */
		@Override
		public PhraseOr createPhrase(QueryParsers parser, ScopeTerm scope) {
			return null;
		}
		
		@Override 
		public final PhraseOr parse(QueryParsers parser, ScopeTerm scope, StringParser reader) throws ParseException {
			return createPhrase(parser, scope);
		}
	}
	
	public static abstract class PhraseTermParser<T extends PhraseTerm> extends PhraseOperator<T> {
		/**
		 * Subclasses decide how the parsed SearchTerm becomes the term type: returned as is, or
		 * wrapped.
		 */
		public abstract T createTerm(SearchTerm searchTerm);
		
		@Override 
		public final T parse(QueryParsers parser, ScopeTerm scope, StringParser reader) throws ParseException {
			// The search term comes first; each later item is name=value, set as a parameter, or a
			// bare name.
			T term = createTerm(parser.parseSearchTerm(reader));
			while (reader.expect(COMMA)) {
				String param = reader.readString();
				int start = reader.startOffset;
				if (reader.expect(EQ)) {
					parseParameter(parser, term, param, reader, start);
				} else {
					// A bare name is upper-cased and tried as a TokenAnnotation constant; if
					// valueOf rejects it, it becomes a boolean parameter set to true, so Term(foo,
					// x) sets x=true unless "X" names an annotation.
					try {
						term.setAnnotation(TokenAnnotation.valueOf(param.toUpperCase()));
					} catch (IllegalArgumentException e) {
						term.setParameter(param, true);
					}
				}
			}
			return term;
		}
	}
	
	public static final class SearchTermOperator extends PhraseTermParser<SearchTerm> {		
		@Override
		public SearchTerm createTerm(SearchTerm searchTerm) {
			return searchTerm;
		}
	}
	
	public static final class RegexTermOperator extends PhraseTermParser<RegexTerm> {		
		@Override
		public RegexTerm createTerm(SearchTerm searchTerm) {
			return new RegexTerm(searchTerm);
		}
	}
	
	public static final class WildcardTermOperator extends PhraseTermParser<WildcardTerm> {		
		@Override
		public WildcardTerm createTerm(SearchTerm searchTerm) {
			return new WildcardTerm(searchTerm);
		}
	}
	
	public static final class FuzzyTermOperator extends PhraseTermParser<FuzzyTerm> {		
		@Override
		public FuzzyTerm createTerm(SearchTerm searchTerm) {
			return new FuzzyTerm(searchTerm);
		}
	}
	
	public static final class MatchAllOperator extends PhraseOperator<WildcardTerm> {		
		@Override
		public WildcardTerm createPhrase(QueryParsers parser, ScopeTerm scope) {
			return WildcardTerm.matchAll();
		}
		@Override
		public WildcardTerm parse(QueryParsers parser, ScopeTerm scope, StringParser reader) throws ParseException {
			WildcardTerm term = WildcardTerm.matchAll();
			// The do-while calls parseParameter before testing for a comma, so every argument is a
			// parameter of the match-all term.
			do {
				parseParameter(parser, term, reader);
			} while (reader.expect(COMMA));
			return term;
		}
	}
	
	public static final class ScopeTermOperator extends PhraseOperator<ScopeTerm> {

		@Override
		public ScopeTerm parse(QueryParsers parser, ScopeTerm scope, StringParser reader) throws ParseException {
			// Only the text of the parsed search term names the new scope; the enclosing scope is
			// not used, and later items are parameters.
			SearchTerm text = parser.parseSearchTerm(reader);
			ScopeTerm term = new ScopeTerm(text.getText());
			while (reader.expect(COMMA)) {
				parseParameter(parser, term, reader);
			}
			return term;
		}
		
	}
	
	public static final class TermRangeOperator extends PhraseOperator<TermRange> {
		@Override
		public TermRange parse(QueryParsers parser, ScopeTerm context, StringParser reader) throws ParseException {
			// Lower and upper bounds are both required, each read with parseObject; further items
			// are parameters.
			TermRange term = new TermRange();
			term.setLowerTerm(parser.parseObject(reader));
			reader.require(COMMA);
			term.setUpperTerm(parser.parseObject(reader));
			while (reader.expect(COMMA)) {
				parseParameter(parser, term, reader);
			}
			return term;
		}
	}
	
	public static final class DateTermOperator extends PhraseOperator<SearchTerm> {
		/**
		 * Reuses the date cast so Date(...) as a phrase accepts the same arguments and defaults as
		 * the cast.
		 */
		private final CastOperator cast = new DateCastOperator();
		
		@Override
		public SearchTerm parse(QueryParsers parser, ScopeTerm context, StringParser reader) throws ParseException {
			return SearchTerm.valueOf(cast.parse(parser, reader));
		}
	}
	
	
	//*****************************************************************************************************************
	// Cast Operators
	//*****************************************************************************************************************
	
	public static final class DateCastOperator extends CastOperator<Date> {
		/**
		 * Arguments are the value, then an optional pattern, then an optional time zone ID; the
		 * zone can only be given after a pattern. Without them the default pattern and the
		 * parser's time zone are used.
		 */
		@Override
		public Date parse(QueryParsers parser, StringParser reader) {
			String value = reader.readString();
			String pattern = "yyyy-MM-dd'T'HH:mm:ss";
			TimeZone tz = parser.getTimeZone();
			if (reader.expect(COMMA)) {
				pattern = reader.readString();
				if (reader.expect(COMMA)) {
					// TimeZone.getTimeZone falls back to GMT for an ID it does not recognise.
					tz = TimeZone.getTimeZone(reader.readString());
				}
			}
			// Any exception from DateUtils is reported as an IllegalArgumentException naming the
			// value, pattern and zone ID actually used.
			try {
				return DateUtils.parseDate(value, pattern, tz);
			} catch (Exception e) {
				throw new IllegalArgumentException(String.format("Date format error: date(\"%s\", \"%s\", %s)", value, pattern, tz.getID()));
			}
		}
	}
	
	public static final class RectangleCastOperator extends CastOperator<Rectangle> {
		@Override
		public Rectangle parse(QueryParsers parser, StringParser reader) {
			// Two points are required and passed to Rectangle in the order read; nothing may
			// follow.
			Point bl = reader.readPoint();
			reader.require(COMMA);
			Point tr = reader.readPoint();
			return new Rectangle(bl, tr);
		}
	}
	
	public static final class PolygonCastOperator extends CastOperator<Polygon> {
		@Override
		public Polygon parse(QueryParsers parser, StringParser reader) {
			// At least one point is required; further comma-separated points are added in reading
			// order.
			List<Point> points = new ArrayList<Point>();
			points.add(reader.readPoint());
			while (reader.expect(COMMA)) {
				points.add(reader.readPoint());
			}
			return new Polygon(points);
		}
	}
	
	public static final class CircleCastOperator extends CastOperator<Circle> {
		@Override
		public Circle parse(QueryParsers parser, StringParser reader) {
			// A centre point and a radius are required.
			Point center = reader.readPoint();
			reader.require(COMMA);
			double radius = reader.readDouble();
			return new Circle(center, radius);
		}
	}
	
	public static final class EllipseCastOperator extends CastOperator<Ellipse> {
		@Override
		public Ellipse parse(QueryParsers parser, StringParser reader) {
			// Centre and both radii are required; a fourth item must be a number and goes to the
			// four-argument constructor. Unlike EllipseFilterOperator, no parameters are accepted
			// here.
			Point center = reader.readPoint();
			reader.require(COMMA);
			double a = reader.readDouble();
			reader.require(COMMA);
			double b = reader.readDouble();
			if (reader.expect(COMMA)) {
				return new Ellipse(center, a, b, reader.readDouble());
			}
			return new Ellipse(center, a, b);
		}
	}
}
