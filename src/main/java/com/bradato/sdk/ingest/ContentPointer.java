package com.bradato.sdk.ingest;

import java.io.Serializable;

/**
 * Points to the raw content of a document kept outside the document itself, such as the bytes
 * fetched by a connector. The location is retrieval specific (a URI, a path or a storage key).
 * Instances are immutable.
 */
public class ContentPointer implements Serializable {

    private static final long serialVersionUID = -6861372620812766052L;

    /**
     * Never null.
     */
    private final String location;

    /**
     * @param location where the content can be read from.
     * @throws IllegalArgumentException if location is null.
     */
    public ContentPointer(String location) {
        // Rejecting null here lets hashCode, equals and toString use the location without null
        // checks.
        if (location == null) {
            throw new IllegalArgumentException("Location must not be null");
        }
        this.location = location;
    }

    @Override
    public int hashCode() {
        return location.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        // An exact, case-sensitive string match, with no normalization of the location.
        return other instanceof ContentPointer && location.equals(((ContentPointer)other).location);
    }

    /**
     * @return the location.
     */
    @Override
    public String toString() {
        return location;
    }
}
