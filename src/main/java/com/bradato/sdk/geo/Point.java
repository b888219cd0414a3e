package com.bradato.sdk.geo;

import com.bradato.util.ObjectUtils;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A simple point class
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class Point implements Cloneable, Comparable<Point>, Serializable {

    /**
     * x is the longitude and y the latitude; both accessor pairs reach the same fields.
     */
    private double x;
    private double y;

    /**
     * No-argument constructor for JAXB, which binds the fields directly.
     */
    private Point() {

    }

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
    

    public double getLongitude() {
        return this.x;
    }

    public void setLongitude(double value) {
        this.x = value;
    }

    public double getLatitude() {
        return this.y;
    }

    public void setLatitude(double value) {
        this.y = value;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        else if (other instanceof Point) {
            Point p = (Point) other;
            // Double.compare makes NaN equal to NaN and 0.0 differ from -0.0, matching compareTo.
            return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
        }
        return false;
    }
    
    @Override
    public int compareTo(Point other) {
        int c = Double.compare(x, other.x);
        return (c == 0) ? Double.compare(y, other.y) : c;
    }
    
    /**
     * Same order as compareTo, x first and then y, without building Points.
     */
    public static int compare(double x1, double y1, double x2, double y2) {
        int c = Double.compare(x1, x2);
        return (c == 0) ? Double.compare(y1, y2) : c;
    }

    /**
     * Parses a given string to convert as a point. Values must be separated by
     * the comma character.
     * 
     * @param value
     * @return a point
     */
    public static Point valueOf(Object value) {
        if (value == null) {
            return null;
        }
        else if (value instanceof Point) {
            // An existing Point is returned itself, not a copy.
            return (Point) value;
        }
        else {
            return valueOf(value.toString(), ',');
        }
    }

    /**
     * Parses a given string to convert as a point. Values must be separated by
     * the given separator character.
     * 
     * @param value
     * @param separator
     * @return a point
     */
    public static Point valueOf(Object value, char separator) {
        return (value == null) ? null : valueOf(value.toString(), separator);
    }

    /**
     * Parses a given string to convert as a point. Values must be separated by
     * the comma character.
     * 
     * @param value
     * @return a point
     */
    public static Point valueOf(String value) {
        return valueOf(value, ',');
    }

    /**
     * Parses a given string as a point.
     * 
     * @param value
     * @param separator
     * @return a point
     */
    public static Point valueOf(String value, char separator) {
        // Only the first separator splits, and each part is trimmed. " 1 , 2" gives (1.0, 2.0). In
        // "1,2,3" the second part is "2,3" and parseDouble throws NumberFormatException.
        int pos = value.indexOf(separator);
        if (pos < 0) {
            throw new IllegalArgumentException(String.format("separator character %c not found", separator));
        }
        return new Point(parseDouble(value.substring(0, pos)), parseDouble(value.substring(pos + 1)));
    }

    private static double parseDouble(String value) {
        return Double.parseDouble(value.trim());
    }
    
    @Override
    public String toString() {
        return toString(x, y);
    }

    public static String toString(double x, double y) {
        // This form parses back through valueOf with the default comma.
        return Double.toString(x) + "," + Double.toString(y); 
    }

    @Override
    public int hashCode() {
        int hash = ObjectUtils.hashCode(this.x);
        hash = ObjectUtils.hashCode(hash, this.y);
        return hash;
    }
    
    @Override
    public Point clone() {
        try {
            // Point is Cloneable, so the catch cannot be reached.
            return (Point) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException((e));
        }
    }
    
}
