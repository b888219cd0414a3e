package com.bradato.sdk.geo;

import com.bradato.util.GeometryUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

/**
 * Base class of the two-dimensional shapes. A shape prints as its type name followed by its
 * arguments, for example {@code CIRCLE((0.0, 0.0), 1.0)}, the form the query language reads.
 */
public abstract class Shape implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    /** Returns the name of this shape's type in the query language, such as CIRCLE. */
    public abstract String getTypeName();

    /** Returns the extent of this shape along the x axis. */
    public abstract double getWidth();

    /** Returns the extent of this shape along the y axis. */
    public abstract double getHeight();

    /** Determines whether this shape contains the point (x, y). */
    public abstract boolean contains(double x, double y);

    /** Determines whether this shape contains the given point. */
    public boolean contains(Point p) {
        return contains(p.getX(), p.getY());
    }

    /**
     * Determines whether this shape intersects another shape.
     * @param r a rectangle bounding the region of interest, used to prefilter
     * @param shape the other shape
     */
    public abstract boolean intersects(Rectangle r, Shape shape);

    /** A quick test whether this shape's bounds meet the given rectangle. */
    public abstract boolean fastIntersects(Rectangle r);

    /** Returns the smallest axis-aligned rectangle that holds this shape. */
    public abstract Rectangle getBoundingBox();

    /** Appends the arguments of this shape's text, without brackets. */
    public abstract void addArguments(StringBuilder buffer);

    /** Appends a point as {@code (x, y)}, the form StringParser.readPoint reads. */
    protected static void toString(StringBuilder buffer, double x, double y) {
        // append(double) uses Double.toString, so 1 prints as 1.0 and 1e10 prints as 1.0E10.
        buffer.append('(').append(x).append(", ").append(y).append(')');
    }

    public abstract void writeExternal(DataOutput out) throws IOException;

    /** Reads the fields of this shape in place and returns it. */
    public abstract Shape readExternal(DataInput in) throws IOException;

    /**
     * Returns a value as a shape.
     * @see GeometryUtils#toShape(Object)
     */
    public static Shape valueOf(Object value) {
        return GeometryUtils.toShape(value);
    }

    @Override
    public Shape clone() {
        try {
            // Fields are copied by reference. A subclass that holds arrays or lists copies those
            // in its own clone.
            return (Shape) super.clone();
        } catch (CloneNotSupportedException e) {
            // Shape implements Cloneable, so Object.clone does not throw here.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int hashCode() {
        // Built from the text form, so shapes that print the same text hash the same.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        // The type name, then the arguments in brackets: RECTANGLE((0.0, 0.0), (1.0, 2.0)).
        StringBuilder buffer = new StringBuilder(getTypeName()).append('(');
        addArguments(buffer);
        return buffer.append(')').toString();
    }
}
