package com.bradato.sdk.server.component.configuration;

/**
 * Marks a component whose configuration maps field values, such as a
 * {@link com.bradato.sdk.util.FieldValueMapper}, so that configuration tools can recognise it.
 */
public interface HasFieldMappingProperty {
}
