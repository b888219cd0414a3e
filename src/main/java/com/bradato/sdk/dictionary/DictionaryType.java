package com.bradato.sdk.dictionary;

/**
 * Define type of dictionary.
 */
public enum DictionaryType {

	/**
	 * Synonym dictionary; entries require a payload.
	 */
	SYNONYM(true),
	
	/**
	 * Acronym dictionary; entries require a payload.
	 */
	ACRONYM(true),
	
	/**
	 * Entity dictionary; payload is optional.
	 */
	ENTITY(false),

	/**
	 * Stopword dictionary; payload, if any, is a single integer.
	 */
	STOPWORD(false),
	
	/**
	 * Spell check dictionary; no payload.
	 */
	SPELLCHECK(false);
	
	/**
	 * This is true for SYNONYM and ACRONYM, the two types whose entries require a payload.
	 */
	private final boolean bidirectional;
	
	private DictionaryType(boolean bidirectional) {
		this.bidirectional = bidirectional;
	}
	
	public boolean isBidirectional() {
		return bidirectional;
	}
}
