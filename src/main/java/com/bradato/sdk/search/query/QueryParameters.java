package com.bradato.sdk.search.query;

/**
 * Parameter names are plain string keys on a query, so renaming a value changes what stored or
 * serialized queries mean; keep each constant's value stable.
 */
public interface QueryParameters {

    // These are query parameters that apply to ALL queries
    public static final String ALIAS = "alias";
    
    /**
     * Original user entered query, maybe helpful for debugging query visitors.
     */
    public static final String QUERY = "query";
    
    /**
     * A multiplicative boost factor to apply to non-zero query scores.
     * 
     * The parameter can be applied to any query instance.
     * 
     * The parameter value is stored as an integer that represents the boost factor to apply as a percentage. 
     */
    public static final String BOOST = "boost";
    
    /**
     * Composite relevancy measure indicating the completeness of a given document vis-a-vis the list of 
     * atomic query terms matching against it 
     */
    public static final String COMPLETENESS_BOOST = "completeness";

    
    /**
     * Apply the parent filter to the matching set of derived objects.
     */
    public static final String RECURSIVE="recursive";
    /**
     * Default for RECURSIVE when the parameter is absent, so the parent filter reaches derived
     * objects unless it is turned off.
     */
    public static final boolean DEFAULT_RECURSIVE=true;
    
    /**
     * If this parameter is present, no ACL terms will be added to the query when applying security filters.
     */
    public static final String UNSECURED_ZONES="unsecuredZones";
    
    // these are only for ACL filters
    public static final String ACL="acl";
    /**
     * ALLOW and DENY are only used with ACL filters, alongside ACL and ANONYMOUS.
     */
    public static final String ALLOW="allow";
    public static final String DENY="deny";
    public static final String ANONYMOUS = "anonymous";

    /**
     * If present, the values should be included in query scoring.
     */
    @Deprecated
    public static final String BOOST_PROXIMITY = "boost.proximity";
    
    /**
     * If present,  the values should be included in query scoring.
     */
    @Deprecated
    public static final String BOOST_FREQUENCY = "boost.frequency";
    
    /**
     * If present, the values should be included in query scoring.
     */
    @Deprecated
    public static final String BOOST_POSITION = "boost.position";
    
    /**
     * The default value of BOOST.
     */
    public static final int DEFAULT_BOOST = 100;
    
    /**
     * Indicates that the sub query contained an asterisk.
     */
    public static final String WILDCARD = "wildcard";
    
    /**
     * If present, the field's norms values should be included in scoring.
     */
    @Deprecated
    public static final String FIELD_NORMS = "norms";
    
    /**
     * The default value of FIELD_NORMS
     */
    public static final boolean DEFAULT_FIELD_NORMS = true;
    
    /**
     * The natural language to use when performing dictionary lookup or nlp.
     */
    public static final String LANGUAGE = "language";
    
    /**
     * A formula for computing a document's score, from 0 to 100, based on the length of the field that
     * matched the query.
     */
    public static final String SIMILARITY = "similarity";

    /**
     * Default for SIMILARITY, on the 0 to 100 scale described above.
     */
    public static final int DEFAULT_SIMILARITY = 50;
    
    /**
     * If present, disables the Lucene 'coordination-factor' when scoring additional terms in a query.
     */
    public static final String DISABLE_COORD="disableCoord";
    
    /**
     * If present, the prefix to use in scoring a query.
     */
    public static final String SIMILARITY_PREFIX = "similarity.prefix";
    
    /**
     * Maximum number of terms to use when executing a fuzzy ('~') search.
     */
    public static final String FUZZY_MAX_TERMS = "fuzzy.maxTerms";
    
    /**
     * Default cap on the terms a fuzzy search may expand to when FUZZY_MAX_TERMS is not given.
     */
    public static final int DEFAULT_FUZZY_MAX_TERMS = 50;
    
    /**
     * The minimum number of terms that must be present in a document for it to match.
     */
    public static final String MINIMUM = "minimum";
    
    /**
     * A minimum of 0 places no term-count limit on matching documents.
     */
    public static final int DEFAULT_MINIMUM = 0;
    
    /**
     * The transaction specific distance to be used for geolocation queries.
     */
    public static final String DISTANCE = "distance";
    
    /**
     * An identifier for the language of the query.
     */
    public static final String QUERY_LANGUAGE = "qlang";

    /**
     * The default search field
     */
    public static final String DEFAULT_SEARCH_FIELD = "defaultSearchField";
    
    /**
     * Parameter to identify the position in the query where the filter query should be applied.
     */
    public static final String ON="on";
    
    /**
     * Parameter to identify the position in the query where the filter query should be applied.
     */
    public static final String XON="xon";
    
    /**
     * Parameter to enable synonym expansion.
     */
    public static final String SYNONYMS="synonyms";
    /**
     * Suffixed keys for synonym expansion, kept next to SYNONYMS so the related names stay
     * together.
     */
    public static final String SYNONYMS_ORIGINAL="synonyms.original";
    public static final String SYNONYMS_EXPANDED="synonyms.expanded";
    
    /**
     * Parameter to enable acronym expansion.
     */
    public static final String ACRONYMS="acronyms";
    /**
     * Suffixed keys for acronym expansion, laid out the same way as the synonym keys.
     */
    public static final String ACRONYMS_ORIGINAL="acronyms.original";
    public static final String ACRONYMS_EXPANDED="acronyms.expanded";
    
    /**
     * If present, the query is checked for stopwords.
     */
    public static final String STOPWORDS="stopwords";
    
    /**
     * Stores the mode that was used for spellcheck.
     */
    public static final String SPELLCHECK_MODE="spellcheck";
    
    /**
     * Parameter to contain the suggestions for the given term.
     */
    public static final String SPELLCHECK_SUGGESTIONS="spellcheck.suggestions";

    /**
     * Parameter to be used when spell checking identifies an original query term should be replaced by a suggested
     * Term.
     */
    public static final String SPELLCHECK_CORRECTED="spellcheck.corrected";
    
    /**
     * Suffixed spellcheck keys, in the same naming pattern as the synonym and acronym keys.
     */
    public static final String SPELLCHECK_EXPANDED="spellcheck.expanded";
    
    public static final String SPELLCHECK_ORIGINAL="spellcheck.original";

    /**
     * A parameter used to indicate something has gone wrong, probably in query parsing or validation.
     */
    public static final String WARNING = "warning";
    
    /**
     * Indicates that a phrase query was tokenized.
     */
    public static final String TOKENIZE="tokenize";
    
    /**
     * Sets the depth at which rolled-up documents are scored in relation
     * to their parent document.
     */
    public static final String DEPTH="depth";
    
    /**
     * A depth of 0 is the default scoring level for rolled-up documents relative to their parent.
     */
    public static final int DEFAULT_DEPTH = 0;

    /**
     * Specifies that facets should be rolled up; the value is a limit of how many facet values to
     * return for each top level.
     */
    public static final String ROLLUP="rollup";
    
    /**
     * Default number of facet values returned for each top level when ROLLUP gives no limit.
     */
    public static final int DEFAULT_ROLLUP_LIMIT = 100;
    
    /** 
     * Same use as with FacetQuery.
     */    
    public static final String FACET = "facet";
    
    /**
     * Used with numeric range queries to indicate that the value came from the
     * lower end of a range.
     */
    public static final String LOWER = "lower";
    
    /**
     * Used with numeric range queries to indicate that the value came from the
     * upper end of a range.
     */
    public static final String UPPER = "upper";
    
    /**
     * Sets the depth to be used to rollup term scores when a query
     * spans multiple levels.
     */
    public static final String SCORE_DEPTH = "score.depth";
    
    /**
     * Integer.MAX_VALUE puts no practical limit on the depth term scores roll up through.
     */
    public static final int DEFAULT_SCORE_DEPTH = Integer.MAX_VALUE;
    
    /**
     * The key is "score", which is also the prefix of SCORE_DEPTH and SCORE_EXPLAIN, but they are
     * separate keys.
     */
    public static final String SCORE_MODE = "score";
    
    /**
     * Boolean, specifies whether or not scoring should be explained
     * for the given search request.
     */
    public static final String SCORE_EXPLAIN = "score.explain";
    
    /**
     * The default value of SCORE_EXPLAIN.
     */
    public static final boolean DEFAULT_SCORE_EXPLAIN = true;
    
    /**
     * Identifies the query method, like 'glob' when creating a WildcardFieldQuery.
     */
    public static final String METHOD="method";
    
    /**
     * Parameter containing ids of the relevancy functions to use when scoring.
     */
    public static final String SCORE_FUNCTIONS = "scoreFunctions";
    
    /**
     * Key naming the relevancy model used for scoring.
     */
    public static final String RELEVANCY_MODEL = "relevancyModel";

    /**
     * The number of terms in a phrase query that can occur between the terms of the phrase.
     */
    public static final String SPAN = "span";
    
    /**
     * The default value of span
     */
    public static final int DEFAULT_SPAN = 1;

    /**
     * Sets the order of a phrase query.
     */
    public static final String ORDER = "order";
    
    /**
     * Specifies that a phrase query was originally quoted, so it should be
     * quoted again when converted to a string.
     */
    public static final String QUOTED = "quoted";
    
    /**
     * The default value of QUOTED.
     */
    public static final boolean DEFAULT_QUOTED = false;
    
    /**
     * Specifies that the query was expanded out to include secondary terms
     * that sound like the original term.
     */
    public static final String SOUNDS_LIKE="sounds.like";
    
}
