package com.bradato.sdk.dictionary;

/**
 * Expansion modes that may appear in a dictionary.
 */
public enum ExpansionMode {
	/**
	 * DEFAULT is the starting mode of every DictionaryObject and is left out of toString output.
	 */
	DEFAULT,
	EXPAND,
	BIDIRECTIONAL,
	REWRITE,
	SUGGEST
}
