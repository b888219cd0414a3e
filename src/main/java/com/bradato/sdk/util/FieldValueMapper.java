package com.bradato.sdk.util;

import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.server.component.configuration.HasFieldMappingProperty;

/**
 * An interface for creating a new field from an existing field.
 */
public interface FieldValueMapper extends HasFieldMappingProperty {

	/**
	 * Give the field name and field value, create a new IngestFieldValue
	 * that will be added to the document.  Return null to to not
	 * create a new field.
	 * @param fieldName name of the field
	 * @param fieldValue current field value
	 * @return the new field value
	 */
	public IngestFieldValue createMappedValue(String fieldName, IngestFieldValue fieldValue);
}
