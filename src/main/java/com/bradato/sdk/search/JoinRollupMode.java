package com.bradato.sdk.search;

/**
 * Supported modes for computing a rollup query.  "Aggregate" rollups have sums and/or counts that
 * aggregate all results for each parent document without regard for the join criteria.  "Tree"
 * rollups perform a two-step join, checking whether each parent document has any child documents
 * that meet the rollup criteria and then performing the sum over all relevant children.  An SQL
 * rollup issues a GROUP BY query against the sql database search engine.
 */
public enum JoinRollupMode {
	AGGREGATE,
	TREE,
	SQL;

	
	/**
	 * Create the matching join rollup mode from a string.
	 * 
	 * @param value String representation of the join rollup mode.
	 */
	public static JoinRollupMode fromExternal(String value) {
		String mode = value.toLowerCase();
		if("aggregate".equals(mode)) {
			return AGGREGATE;
		} else if("tree".equals(mode)) {
			return TREE;
		} else if("sql".equals(mode)) {
			return SQL;
		}
		// Reached only when no lower-cased name matched. Every constant is handled above, so this
		// throws IllegalArgumentException for the unmatched text. A null value already fails at
		// toLowerCase.
		return Enum.valueOf(JoinRollupMode.class, value);
	}
}
