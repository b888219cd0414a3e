package com.bradato.sdk.geo;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Units of measurement used for distance calculations
 */
@XmlEnum
public enum DistanceUnits {
    METERS {
        
        @Override
        public double toMeters(double distance) {
            return distance;
        }
        
        @Override
        public double fromMeters(double meters) {
            return meters;
        }
    },
    KILOMETERS {
        
        @Override
        public double toMeters(double distance) {
            return distance * 1000;
        }
        
        @Override
        public double fromMeters(double meters) {
            return meters / 1000;
        }
    },
    YARDS {
        
        @Override
        public double toMeters(double distance) {
            // One meter is 1.0936133 yards, so 100 yards is about 91.44 meters.
            return distance / 1.0936133;
        }
        
        @Override
        public double fromMeters(double meters) {
            return meters * 1.0936133;
        }
    },
    MILES {
        
        @Override
        public double toMeters(double distance) {
            // One statute mile is 1609.344 meters.
            return distance * 1609.344;
        }
        
        @Override
        public double fromMeters(double meters) {
            return meters / 1609.344;
        }
    },
    NAUTICAL_MILES {
        
        @Override
        public double toMeters(double distance) {
            // One nautical mile is 1852 meters.
            return distance * 1852d;
        }
        
        @Override
        public double fromMeters(double meters) {
            return meters / 1852d;
        }
    };
    
    /**
     * Converts a value in the unit of this enum instance to meters
     */
    public abstract double toMeters(double distance);
    
    /**
     * Converts a value in meters to the unit of this enum instance
     */
    public abstract double fromMeters(double meters);

    /** Converts a String to a DistanceUnits.  If the string is empty or null, KILOMETERS is returned. */
    public static DistanceUnits fromExternal(String val) {
        // Only null or exactly empty defaults to KILOMETERS; whitespace is passed on to valueOf.
        if (val == null || val.equals("")) {
            return KILOMETERS;
        } else {
        	// Matching ignores case, so "miles" gives MILES; a name that matches no constant makes
        	// valueOf throw IllegalArgumentException.
        	return valueOf(val.toUpperCase());
        }
    }
}
