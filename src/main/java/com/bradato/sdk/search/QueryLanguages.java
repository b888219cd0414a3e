package com.bradato.sdk.search;

/**
 * Constants for supported query language
 */

public final class QueryLanguages {
	/**
	 * QueryRequests using the SIMPLE query language will be parsed using the 
	 * SimpleQueryLanguage. This query language accepts a subset of the ADVANCED
	 * query language that should make more sense for end users. Freeform and 
	 * parametric queries are supported in SIMPLE.
	 */
	public static final String SIMPLE = "simple";
	/**
	 * QueryRequests using the STANDARD (now ADVANCED) query language will be parsed using the 
	 * StandardQueryLanguage. This path traditionally provided freeform query parsing.
	 */
	public static final String ADVANCED = "advanced"; 
	/**
	 * This query language is deprecated but available. XML queries provide a hierarchical way to specify 
	 * a variety of query formats. This option is not a part of the supported public API.
	 */
	public static final String XML = "xml";
	/**
	 * The default query language to use. This is STANDARD (ADVANCED) for the moment, but will 
	 * likely be the SIMPLE query language in future versions. Users using STANDARD will be able 
	 * to switch to SIMPLE at that time by removing the setting of the language in the specified 
	 * QueryRequests.
	 */
	public static final String DEFAULT = ADVANCED;
	
	/**
	 * @return the default query language
	 */
	public static String getDefault() {
		// DEFAULT is a compile-time constant, which Java inlines into classes that reference it
		// directly. Calling this method instead reads the value at run time.
		return DEFAULT;
	}
}
