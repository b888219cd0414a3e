package com.bradato.util;

import com.bradato.sdk.geo.Circle;
import com.bradato.sdk.geo.Ellipse;
import com.bradato.sdk.geo.Polygon;
import com.bradato.sdk.geo.Rectangle;
import com.bradato.sdk.geo.Shape;

/**
 * Utility methods used various classes and projects. 
 */
public final class GeometryUtils {
    public static final double EPSILON = 1.0E-8;

    private GeometryUtils() {
        // do not instantiate
    }

    /**
     * Are the values basically 0 or non-zero?
     */

    public static boolean isZero(double value) {
        return value < EPSILON && value > -EPSILON;
    }

    public static boolean isNonZero(double value) {
        return value > EPSILON || value < -EPSILON;
    }

    /**
     * Do a and b basically equal each other?
     * @param a The first value
     * @param b The second value
     * @return Do a and b basically equal each other?
     */
    public static boolean equals(double a, double b) {
        // The comparison is strict, so values exactly EPSILON apart are not equal; a and b
        // differing by 1.0E-8 give false.
        return Math.abs(a - b) < EPSILON;
    }

    public static boolean equals(double x1, double y1, double x2, double y2) {
        return Math.abs(x1 - x2) < EPSILON && Math.abs(y1 - y2) < EPSILON;
    }

    /**
     * Returns {@code true} if the point {@code (x0,y0}) is inside the line from {@code (x1,y1}) to {@code (x2,y2}).
     * @return {@code true} if the point {@code (x0,y0}) is inside the line from {@code (x1,y1}) to {@code (x2,y2}).
     */
    public static boolean lineContains(double x0, double y0, double x1, double y1, double x2, double y2) {
        double mag = magnitude(x1, y1, x2, y2);
        // u is the projection of (x0,y0) onto the segment as a fraction of its length; 0 is at
        // (x1,y1) and 1 at (x2,y2). The point's distance from the line is not checked. A
        // zero-length segment divides by zero and yields NaN or infinity.
        double u = ((x0 - x1) * (x2 - x1) + (y0 - y1) * (y2 - y1)) / (mag * mag);
        return u >= 0 && u <= 1;
    }

    /**
     * Returns {@code true} if (x1,y1) and (x2,y2) intersect with (x3,y3) and (x4,y4).
     * @param x1 A point on line A
     * @param y1 A point on line A
     * @param x2 A point on line A
     * @param y2 A point on line A
     * @param x3 A point on line B
     * @param y3 A point on line B
     * @param x4 A point on line B
     * @param y4 A point on line B
     * @return Return {@code true} if (x1,y1) and (x2,y2) intersect with (x3,y3) and (x4,y4).
     */
    public static boolean linesIntersect(double x1, double y1, double x2, double y2,
            double x3, double y3, double x4, double y4) {
        double deltaX1 = x2 - x1;
        double deltaY1 = y2 - y1;
        double deltaX2 = x4 - x3;
        double deltaY2 = y4 - y3;

        double deltaX3 = x1 - x3;
        double deltaY3 = y1 - y3;

        // d is the cross product of the two direction vectors; near zero means the segments are
        // parallel or at least one has zero length.
        double d = perp(deltaX1, deltaY1, deltaX2, deltaY2);
        if (isZero(d)) {
            // With d zero, a non-zero cross of segment A with the offset between starts means A
            // lies on a different parallel line, so they cannot meet.
            double n = perp(deltaX1, deltaY1, deltaX3, deltaY3);
            if (isNonZero(n)) {
                return false;
            }

            n = perp(deltaX2, deltaY2, deltaX3, deltaY3);
            if (isNonZero(n)) {
                return false;
            }

            // du is A's squared length and dv is B's; either zero means that segment is a single
            // point.
            double du = dot(deltaX1, deltaY1, deltaX1, deltaY1);
            double dv = dot(deltaX2, deltaY2, deltaX2, deltaY2);

            boolean duZero = isZero(du);
            boolean dvZero = isZero(dv);

            // Both degenerate to points, so they meet only when the points coincide within
            // EPSILON.
            if (duZero && dvZero) {
                if (equals(x1, y1, x3, y3)) {
                    return true;
                }
                return false;
            }

            if (duZero) {
                // The argument order checks whether point (x1,y1) projects inside B.
                return lineContains(x1, y1, x3, y3, x4, y4);
            }

            if (dvZero) {
                return lineContains(x3, y3, x1, y1, x2, y2);
            }

            double deltaX4 = x2 - x3;
            double deltaY4 = y2 - y3;

            double t0, t1;
            // Collinear case: express A's endpoints as parameters along B, using x unless B is
            // vertical, then y. For B from (0,0) to (2,0) and A from (1,0) to (3,0), t0 = 0.5 and
            // t1 = 1.5.
            if (deltaX2 != 0.0) {
                t0 = deltaX3 / deltaX2;
                t1 = deltaX4 / deltaX2;
            } else {
                t0 = deltaY3 / deltaY2;
                t1 = deltaY4 / deltaY2;
            }

            if (t0 > t1) {
                double t = t0;
                t0 = t1;
                t1 = t;
            }

            // Parameter ranges that do not reach into [0,1] mean the collinear segments do not
            // overlap.
            if (t0 > 1 || t1 < 0) {
                return false;
            }

            // Clamping and the equality test separate a single-point touch from a longer overlap,
            // but both paths return true.
            t0 = t0 < 0 ? 0 : t0;
            t1 = t1 > 1 ? 1 : t1;
            if (equals(t0, t1)) {
                return true;
            }

            return true;
        }

        // sI and tI are the intersection parameters along A and B; the segments meet when both lie
        // in [0,1], endpoints included.
        double sI = perp(deltaX2, deltaY2, deltaX3, deltaY3) / d;
        if (sI < 0 || sI > 1) {
            return false;
        }

        double tI = perp(deltaX1, deltaY1, deltaX3, deltaY3) / d;
        if (tI < 0 || tI > 1) {
            return false;
        }

        return true;
    }

    /**
     * Returns the direction from (x0,y0) to (x1,y1) in radians. atan only covers the right
     * half-plane, so PI is added when deltaX is negative, giving results in (-PI/2, 3PI/2) rather
     * than atan2's range. Identical points return 0.
     */
    public static double getAngle(double x0, double y0, double x1, double y1) {
        double deltaX = x1 - x0;
        if (deltaX == 0) {
            if (y1 > y0) {
                return Math.PI / 2;
            }
            if (y1 < y0) {
                return -Math.PI / 2;
            }
            return 0;
        }
        double angle = Math.atan((y1 - y0) / (x1 - x0));
        if (deltaX < 0) {
            return angle + Math.PI;
        }
        
        return angle;
    }

    /**
     * Returns the distance between the two points.
     * This is the length of the line between (x1,y1) and (x2,y2). 
     * @param x1 The x value of a point on the line
     * @param y1 The y value of a point on the line
     * @param x2 The x value of a point on the line
     * @param y2 The y value of a point on the line
     * @return Returns the distance between the two points.
     */
    private static double magnitude(double x1, double y1, double x2, double y2) {
        double deltaX = x2 - x1;
        double deltaY = y2 - y1;
        return Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    /**
     * Returns {@code x1 * y2 - y1 * x2}. 
     * @param x1 A number
     * @param y1 A number
     * @param x2 A number
     * @param y2 A number
     * @return Returns {@code x1 * y2 - y1 * x2}.
     */
    private static double perp(double x1, double y1, double x2, double y2) {
        return (x1 * y2) - (y1 * x2);
    }

    /**
     * Returns {@code x1 * x2 + y1 * y2}. 
     * @param x1 A number
     * @param y1 A number
     * @param x2 A number
     * @param y2 A number
     * @return Returns {@code x1 * x2 + y1 * y2}.
     */
    private static double dot(double x1, double y1, double x2, double y2) {
        return (x1 * x2) + (y1 * y2);
    }
    
    /**
     * Passes through only the four listed shape types; any other non-null value throws with the
     * value's toString as message.
     */
    public static Shape toShape (Object value){
        if (value == null){
            return null;
        } else if (value instanceof Circle){
            return (Circle)value;
        } else if (value instanceof Rectangle){
            return (Rectangle)value;            
        } else if (value instanceof Polygon){
            return (Polygon)value;   
        } else if (value instanceof Ellipse){
            return (Ellipse)value;   
        }
        throw new IllegalArgumentException(value.toString());    
    }
}
