package com.bradato.sdk.search.query;

import javax.xml.bind.annotation.XmlEnum;

/** 
 * Join type options.
 */
@XmlEnum
public enum JoinMode {

    /** Records from this edge must have at least one join for inclusion in the output. */ 
    INNER {
        @Override
        public boolean isRequired() {
            // INNER drops records that have no join.
            return true;
        }
    },
    
    /** Include records without joins in the output. */
    OUTER {
        @Override
        public boolean isRequired() {
            return false;
        }
    };
    
    /** Test if edges are required for inclusion. */
    public abstract boolean isRequired();
    
    /**
     * Get the value given an input string.
     * 
     * @param value the string name of the enum, matched case-insensitively for inner and outer.
     * @return the enum value
     * @throws IllegalArgumentException if the value names no constant
     */
    public static JoinMode fromExternal(String value) {
        // Any letter case of inner or outer matches here. Other input goes to Enum.valueOf, which
        // throws IllegalArgumentException for a name that is no constant.
        String mode = value.toLowerCase();
        if("inner".equals(mode)) {
            return INNER;
        } else if("outer".equals(mode)) {
            return OUTER;
        }
        return Enum.valueOf(JoinMode.class, value);
    }
}
