package com.bradato.sdk.ingest;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Specifies the manner in which Bradato system(s) should treat a piece of content (e.g., an IngestDocument).
 *
 */
@XmlEnum
public enum DocumentMode {
    /**
     * Content should be added or replaced (if already present) in Bradato system(s).
     */
    ADD,
    
    /**
     * Content should be deleted from Bradato system(s).
     */
    DELETE,
    
    /**
     * Content should be partially updated in Bradato system(s): only the fields included in the content are affected.
     *
     * See also PARTIAL_APPEND_VALUES and PARTIAL_REMOVE_VALUES.
     */
    PARTIAL,
    
    /**
     * Appends values to an existing MULTIVALUED field in a document.
     */
    PARTIAL_APPEND_VALUES,

    /**
     * Removes values from an existing MULTIVALUED field in a document.
     */
    PARTIAL_REMOVE_VALUES,

    /**
     * Content should be added ONLY IF it is not already present in Bradato system(s).
     */
    CREATE,
    /**
     * New constants belong at the end and must also be added to fromExternal and fromOrdinal,
     * because fromOrdinal maps fixed numbers to declaration positions.
     */
    ;

    /**
     * Get the mode from its external (case-insensitive) representation.
     */
    public static DocumentMode fromExternal(String v) {
        // A null argument throws NullPointerException here.
        String val = v.toLowerCase();
        if ("add".equals(val)) {
            return ADD;
        }
        if ("delete".equals(val)) {
            return DELETE;
        }
        if ("partial".equals(val)) {
            return PARTIAL;
        }
        if ("create".equals(val)) {
            return CREATE;
        }
        if("partial_append_values".equals(val)) {
            return PARTIAL_APPEND_VALUES;
        }
        if("partial_remove_values".equals(val)) {
            return PARTIAL_REMOVE_VALUES;
        }
        // Every constant name is already matched above in lower case, so only unknown text reaches
        // this line, and it throws IllegalArgumentException.
        return valueOf(DocumentMode.class, v);
    }
    
    /**
     * Get from an ordinal value.
     */
    public static DocumentMode fromOrdinal(int ord) {
        // Numbers follow declaration order, so fromOrdinal(m.ordinal()) == m for every constant;
        // any other number throws.
        switch (ord) {
        case 0:
            return ADD;
        case 1:
            return DELETE;
        case 2:
            return PARTIAL;
        case 3:
            return PARTIAL_APPEND_VALUES;
        case 4:
            return PARTIAL_REMOVE_VALUES;
        case 5:
            return CREATE;
        default:
            throw new IllegalArgumentException("Value is not a DocumentMode");
        }
    }
}
