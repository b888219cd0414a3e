package com.bradato.sdk.search;

/**
 * The transformation that is done to highlights after they are extracted.
 */
public enum HighlightMode {
	/**
	 * Declaration order fixes each constant's ordinal(), so add new modes at the end rather than
	 * reorder.
	 */
	RAW, // No escaping is performed.
	TEXT, // Characters that are special for XML are escaped, such as <, >, and &.
	XML, // Characters that are special for XML are escaped, such as <, >, and &.
	HTML; // Characters that are special for both HTML and XML are escaped.
}
