/*
 * Adapts a FieldValueMapper so it can be used wherever an AdvancedFieldValueMapper is expected,
 * passing each call through to the wrapped mapper.
 */
package com.bradato.sdk.util;

import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;

public final class AdvancedFieldValueMapperWrapper implements AdvancedFieldValueMapper {
	private final FieldValueMapper mapper;

	/**
	 * @param m the FieldValueMapper to wrap
	 */
	public AdvancedFieldValueMapperWrapper(final FieldValueMapper m) {
		this.mapper = m;
	}
	
	@Override
	public IngestFieldValue createMappedValue(final IngestDocument doc, final IngestField f, final IngestFieldValue fv) {
		// The document is ignored and the field is reduced to its name; the wrapped mapper's
		// result, null included, is returned unchanged.
		return mapper.createMappedValue(f.getName(), fv);
	}
}
