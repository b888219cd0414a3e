package com.bradato.util.serialization;

/**
 * Marker interface used to indicate that a registered converter should NOT be used to serialize
 * an object.  Rather the object should be serialized using the default mechanism.
 */
public interface UseDefaultConverter {

}
