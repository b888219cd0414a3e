package com.bradato.sdk.util;

import com.bradato.sdk.ingest.IngestFieldValue;

/**
 * Simple interface to allow modification of a field value.
 */
public interface FieldValueModifier {

	/**
	 * Modify the given field value.
	 * 
	 * @param name name of the field
	 * @param value current value of the field.
	 */
	public void modifyFieldValue(String name, IngestFieldValue value);
}
