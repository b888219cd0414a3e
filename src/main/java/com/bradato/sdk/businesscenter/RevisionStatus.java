package com.bradato.sdk.businesscenter;

/**
 * The revision of a business center object, following the modified, approved and published
 * dates that the object keeps.
 */
public enum RevisionStatus {
	/**
	 * The working revision, changed since it was last approved.
	 */
	MODIFIED,
	/**
	 * The approved revision, not yet published.
	 */
	APPROVED,
	/**
	 * The published revision.
	 */
	PUBLISHED
}
