/*
 * Models an axis-aligned rectangle by four double bounds and answers questions about its size,
 * whether it contains a point, and whether it meets another shape. Against another rectangle it
 * tests whether the bounds overlap, a circle is asked to test itself, and any other shape is
 * checked against a polygon built from the four corners. The text form, equality and the binary
 * form all use the same four fields.
 */
package com.bradato.sdk.geo;

import com.bradato.util.GeometryUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * An axis-aligned rectangle given by its bottom-left and top-right corners.
 */
@XmlAccessorType(XmlAccessType.NONE)
public final class Rectangle extends Shape {
    private static final long serialVersionUID = 1L;

    /**
     * With access type NONE, only these four annotated fields are bound to XML.
     */
    @XmlElement(name = "minX")
    private double minX;
    @XmlElement(name = "minY")
    private double minY;
    @XmlElement(name = "maxX")
    private double maxX;
    @XmlElement(name = "maxY")
    private double maxY;

    /**
     * Creates an empty rectangle at the origin.
     */
    public Rectangle() {
    }

    /**
     * Only the corner coordinates are copied, so later changes to the points leave this rectangle
     * as it is.
     */
    public Rectangle(Point bottomLeft, Point topRight) {
        this(bottomLeft.getX(), bottomLeft.getY(), topRight.getX(), topRight.getY());
    }

    public Rectangle(double minX, double minY, double maxX, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    @Override
    public String getTypeName() {
        return "RECTANGLE";
    }

    public double getMinimumX() {
        return minX;
    }

    public double getMinimumY() {
        return minY;
    }

    public double getMaximumX() {
        return maxX;
    }

    public double getMaximumY() {
        return maxY;
    }

    @Override
    public double getWidth() {
        // For corners (1, 2) and (4, 6) the width is 3 and the height 4.
        return maxX - minX;
    }

    @Override
    public double getHeight() {
        return maxY - minY;
    }

    /** Points on the border count as contained. */
    @Override
    public boolean contains(double x, double y) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    /** Determines whether this rectangle overlaps the given bounds; touching counts. */
    public boolean intersects(double minX, double minY, double maxX, double maxY) {
        // For this (0, 0)-(2, 2) and bounds (2, 1)-(3, 3), all four tests hold (2 <= 2, 3 >= 0, 1
        // <= 2, 3 >= 0), so edges that only touch give true.
        return minX <= this.maxX && maxX >= this.minX && minY <= this.maxY && maxY >= this.minY;
    }

    @Override
    public boolean intersects(Rectangle r, Shape shape) {
        if (shape instanceof Rectangle) {
            Rectangle o = (Rectangle) shape;
            return intersects(o.minX, o.minY, o.maxX, o.maxY);
        } else if (shape instanceof Circle) {
            return ((Circle) shape).intersects(this);
        }
        // Other shapes test against this rectangle as a polygon of its four corners.
        Polygon polygon = new Polygon();
        polygon.addPoint(minX, minY);
        polygon.addPoint(maxX, minY);
        polygon.addPoint(maxX, maxY);
        polygon.addPoint(minX, maxY);
        return polygon.intersects(r, shape);
    }

    @Override
    public boolean fastIntersects(Rectangle r) {
        // The roles are swapped: r tests its own bounds against this rectangle's, with the same
        // overlap test, where touching counts.
        return r.intersects(minX, minY, maxX, maxY);
    }

    @Override
    public Rectangle getBoundingBox() {
        // Returns this very instance, not a copy, so a later readExternal on it also changes the
        // box a caller holds.
        return this;
    }

    @Override
    public void addArguments(StringBuilder buffer) {
        // Through Shape.toString this gives, for example, RECTANGLE((0.0, 0.0), (2.0, 2.0)).
        toString(buffer, minX, minY);
        buffer.append(", ");
        toString(buffer, maxX, maxY);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Rectangle) {
            Rectangle o = (Rectangle) other;
            return GeometryUtils.equals(minX, minY, o.minX, o.minY) && GeometryUtils.equals(maxX, maxY, o.maxX, o.maxY);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public Rectangle clone() {
        // All fields are primitive doubles, so the shallow copy is already independent.
        return (Rectangle) super.clone();
    }

    @Override
    public void writeExternal(DataOutput out) throws IOException {
        // Writes 32 bytes in the order readExternal reads them back, so the two orders must stay
        // the same.
        out.writeDouble(minX);
        out.writeDouble(minY);
        out.writeDouble(maxX);
        out.writeDouble(maxY);
    }

    @Override
    public Rectangle readExternal(DataInput in) throws IOException {
        // Fills this instance in place and returns it, so it can be called on a newly constructed
        // rectangle.
        minX = in.readDouble();
        minY = in.readDouble();
        maxX = in.readDouble();
        maxY = in.readDouble();
        return this;
    }
}
