package com.bradato.sdk.businesscenter;

/**
 * A state transition requested for a business center object, such as a dictionary entry. An
 * object with no status (null) carries no transition.
 */
public enum ChangeStatus {
	/**
	 * The object is deleted.
	 */
	DELETED,
	/**
	 * The object goes back to its previous revision.
	 */
	REVERT,
	/**
	 * The object and the objects under it go back to their previous revisions.
	 */
	REVERT_RECURSIVE
}
