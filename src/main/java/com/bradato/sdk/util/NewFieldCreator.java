package com.bradato.sdk.util;

import com.bradato.sdk.ingest.IngestField;

/**
 * Simple interface to allow creation of a new field.
 */
public interface NewFieldCreator {

  /**
   * Create a new field based on an existing one, but of a different type and with a new name.  The default
   * implementation should be to return a new field with the same value but different format and index method as needed.
   * @param originalField the original field
   * @param newName the name for the new field
   * @return the new field
   */
  IngestField createNewField(IngestField originalField, String newName);
}
