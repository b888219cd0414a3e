package com.bradato.sdk.search;

/**
 * Specifies how facets are computed for join result sets.
 */
public enum JoinFacetMode {
	/**
	 * Do not facets for the results that match the join criteria (they'll always contain one row
	 * for each matching parent, even if there exist duplicates).
	 */
	DISTINCT,

	/**
	 * Do compute facets for the full result set.
	 */
	FULL
	;

	/**
	 * Convert an external string to an enum, case-insensitive
	 * 
	 * @param value The string to convert
	 * @return the enum
	 */
	
	public static JoinFacetMode fromExternal (String value) {
		// Upper-casing makes the match case-insensitive. A null value throws NullPointerException
		// and an unknown name throws IllegalArgumentException.
		return valueOf(value.toUpperCase());
	}

}
