package com.bradato.sdk.dictionary;

/**
 * Whether a dictionary's entries are custom or derived.
 */
public enum DictionaryMode {
	/**
	 * CUSTOM is the mode a new DictionaryInfo starts with.
	 */
	CUSTOM, DERIVED
}
