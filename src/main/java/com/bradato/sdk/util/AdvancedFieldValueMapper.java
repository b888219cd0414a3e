package com.bradato.sdk.util;

import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;

/**
 * An advanced interface for creating a new field from an existing field.
 */
public interface AdvancedFieldValueMapper {

	/**
	 * Give the field and field value, create a new IngestFieldValue
	 * that will be added to the document.  Return null to to not
	 * create a new field.
	 * @param doc document being processed.
	 * @param field field being processed
	 * @param fieldValue field value being processed
	 * @return the new field value
	 */
	public IngestFieldValue createMappedValue(IngestDocument doc, IngestField field, IngestFieldValue fieldValue);
}
