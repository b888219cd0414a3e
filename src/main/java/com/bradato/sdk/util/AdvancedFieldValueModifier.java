package com.bradato.sdk.util;

import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;

/**
 * An advanced interface for modifying a field value.
 */
public interface AdvancedFieldValueModifier {

	/**
	 * Modify the given IngetsFieldValue.
	 * @param doc document being processed.
	 * @param field field being processed
	 * @param fieldValue field value being processed
	 */
	public void modifyFieldValue(IngestDocument doc, IngestField field, IngestFieldValue fieldValue);
}
