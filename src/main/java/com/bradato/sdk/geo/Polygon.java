/*
 * Stores a polygon's vertices as x,y pairs in one flat double array, with size counting the used
 * pairs and capacity counting the pairs the array can hold. Points enter through addPoint, which
 * grows the array, or through setPoints and readExternal, which replace it. The width, height,
 * bounding box and fast intersection test each scan all used vertices for their minimum and
 * maximum coordinates. The containment test counts ray crossings, and the line test builds on it.
 * Equality, hashing, cloning and external writing all stop at size, so pairs left behind by clear
 * are ignored.
 */
package com.bradato.sdk.geo;

import com.bradato.util.GeometryUtils;
import com.bradato.util.ObjectUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Polygon class.  Uses primitives and arrays instead of Point Objects.
 */
@XmlAccessorType(XmlAccessType.NONE)
public final class Polygon extends AbstractPolygon {

    /**
     * Shared zero-length array, so a default polygon allocates nothing; because its capacity is
     * zero, the first add replaces it before any write.
     */
    private static final double[] DEFAULT_DATA = new double[0];

    private double[] data = DEFAULT_DATA;

    private int capacity = 0;
    private int size = 0;

    /**
     * An odd-length array gives size length/2, so the trailing element is kept but never read.
     */
    private Polygon(double[] data) {
        this.data = data;
        size = data.length / 2;
        capacity = size;
    }

    public Polygon() {

    }

    public Polygon(Point... points) {
        this.capacity = points.length;
        this.data = new double[capacity * 2];
        for (Point p : points) {
            addPoint(p);
        }
    }

    public Polygon(List<Point> points) {
        setPoints(points);
    }

    public Polygon(int capacity) {
        this.capacity = capacity;
        data = new double[capacity * 2];
    }

    @Override
    public String getTypeName() {
        return "POLYGON";
    }

    @Override
    public int size() {
        return size;
    }

    /**
     * The array and capacity stay as they are, so later adds reuse the buffer.
     */
    public void clear() {
        size = 0;
    }

    /**
     * Each call builds fresh Point objects, so edits to the returned list do not reach the
     * polygon.
     */
    public List<Point> getPoints() {
        List<Point> points = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            points.add(new Point(data[i * 2], data[i * 2 + 1]));
        }
        return points;
    }

    /**
     * Capacity is set to the list size first, so the adds that follow never need to grow the
     * array.
     */
    public void setPoints(List<Point> points) {
        size = 0;
        capacity = points.size();
        data = new double[capacity * 2];
        for (Point p : points) {
            addPoint(p);
        }
    }

    //for JAXB: an array, as JAXB fills a list getter's copy in place and never calls its setter
    @XmlElement(name = "points")
    private Point[] getPoints_JAXB() {
        return getPoints().toArray(new Point[0]);
    }

    //for JAXB
    private void setPoints_JAXB(Point[] value) {
        setPoints(Arrays.asList(value));
    }

    @Override
    public double fastGetX(int index) {
        return data[(index * 2)];
    }

    @Override
    public double fastGetY(int index) {
        return data[(index * 2) + 1];
    }

    public void addPoint(Point point) {
        addPoint(point.getX(), point.getY());
    }

    public void addPoint(double x, double y) {
        // Grows by ten pairs at a time; for example, the first add to an empty default polygon
        // sets capacity to 10 and the array length to 20.
        if (size == capacity) {
            capacity = capacity + 10;
            data = copyOf(data, capacity * 2);
        }
        int offset = (size * 2);
        data[offset] = x;
        data[offset + 1] = y;
        size++;
    }
    
    @Override
    public double getWidth() {
        double minX = fastGetX(0);
        double maxX = minX;
        for (int i = 1; i < size; i++) {
            minX = Math.min(minX, fastGetX(i));
            maxX = Math.max(maxX, fastGetX(i));
        }
        return (maxX - minX);
    }
    
    @Override
    public double getHeight() {
        double minY = fastGetY(0);
        double maxY = minY;
        for (int i = 1; i < size; i++) {
            minY = Math.min(minY, fastGetY(i));
            maxY = Math.max(maxY, fastGetY(i));
        }
        return (maxY - minY);
    }

    @Override
    public Rectangle getBoundingBox() {
        if (size > 0) {
            double minX = fastGetX(0);
            double maxX = minX;
            double minY = fastGetY(0);
            double maxY = minY;
            for (int i = 1; i < size; i++) {
                minX = Math.min(minX, fastGetX(i));
                maxX = Math.max(maxX, fastGetX(i));
                minY = Math.min(minY, fastGetY(i));
                maxY = Math.max(maxY, fastGetY(i));
            }
            return new Rectangle(minX, minY, maxX, maxY);
        }
        else {
            return null;
        }
    }

    @Override
    public boolean fastIntersects(Rectangle box) {
        double minX = fastGetX(0);
        double maxX = minX;
        double minY = fastGetY(0);
        double maxY = minY;
        for (int i = 1; i < size; i++) {
            minX = Math.min(minX, fastGetX(i));
            maxX = Math.max(maxX, fastGetX(i));
            minY = Math.min(minY, fastGetY(i));
            maxY = Math.max(maxY, fastGetY(i));
        }
        return box.intersects(minX, minY, maxX, maxY);
    }

    // point in polygon test by counting edge crossings of a ray
    @Override
    public final boolean contains(double x, double y) {
        int counter = 0;
        double x1 = fastGetX(size - 1);
        double y1 = fastGetY(size - 1);
        for (int i = 0; i < size; i++) {
            double x2 = fastGetX(i);
            double y2 = fastGetY(i);
            // The half-open range (min, max] means a shared vertex counts once, and a horizontal
            // edge never counts. Example: for the square (0,0),(2,0),(2,2),(0,2) and the point
            // (1,1), only the edge from (2,0) to (2,2) counts, so the count is 1 and the point is
            // inside.
            if (y > Math.min(y1, y2)) {
                if (y <= Math.max(y1, y2)) {
                    if (x <= Math.max(x1, x2)) {
                        double xinters = ((y - y1) * (x2 - x1) / (y2 - y1) + x1);
                        // A vertical edge counts whenever the point is at or left of it; this
                        // check comes first, so its division by zero is never needed.
                        if ((x1 == x2) || (x <= xinters)) {
                            counter++;
                        }

                    }
                }
            }
            x1 = x2;
            y1 = y2;
        }
        // true if odd; false if even
        return (counter & 0x0001) == 1;
    }


    @Override
    public boolean lineIntersects(double x1, double y1, double x2, double y2) {
        // Starting from the last vertex also tests the closing edge from last to first.
        double x3 = fastGetX(size - 1);
        double y3 = fastGetY(size - 1);
        
        for (int i = 0; i < size; i++) {
            double x4 = fastGetX(i);
            double y4 = fastGetY(i);
            if (GeometryUtils.linesIntersect(x1, y1, x2, y2, x3, y3, x4, y4)) {
                return true; // line-line intersection
            }
            x3 = x4;
            y3 = y4;
        }
        
        // With no edge crossed, the segment lies wholly inside or wholly outside the polygon, so
        // testing both endpoints decides it.
        return (contains(x1, y1) && contains(x2, y2)); // both in/on the polygon
    }
    
    @Override
    public void addArguments(StringBuilder buffer) {
        if (this.size > 0) {
            toString(buffer, fastGetX(0), fastGetY(0));
            for (int i = 1; i < size; i++) {
                buffer.append(", ");
                toString(buffer, fastGetX(i), fastGetY(i));
            }
        }
    }

    public void toString(StringBuilder buffer, int i) {
        toString(buffer, fastGetX(i), fastGetY(i));
    }

    @Override
    public int hashCode() {
        // Hashes only the used prefix of the array, size times two entries, matching what equals
        // compares.
        return ObjectUtils.hashCode(data, 0, size * 2);
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Polygon) {
            Polygon poly = (Polygon) other;
            if (this.size == poly.size) {
                int end = (size * 2);
                for (int i = 0; i < end; i++) {
                    if (!GeometryUtils.equals(data[i], poly.data[i])) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public Polygon clone() {
        Polygon clone = (Polygon) super.clone();
        // The shallow clone would share the coordinate array, so it gets its own copy.
        clone.data = data.clone();
        return clone;
    }

    private static double[] copyOf(double[] source, int newSize) {
        double[] dest = new double[newSize];
        // Copies the shorter length: shrinking cuts off the tail, and growing leaves zeros past
        // the old data.
        System.arraycopy(source, 0, dest, 0, Math.min(newSize, source.length));
        return dest;
    }

    @Override
    public void writeExternal(DataOutput out) throws IOException {
        out.writeInt(size);
        for (int i = 0; i < size; i++) {
            out.writeDouble(fastGetX(i));
            out.writeDouble(fastGetY(i));
        }
    }

    @Override
    public Polygon readExternal(DataInput in) throws IOException {
        int count = in.readInt();
        // The upper limit keeps count times two within int range.
        if (count < 0 || count > Integer.MAX_VALUE / 2) {
            throw new IOException("Invalid polygon size: " + count);
        }
        double[] values = DEFAULT_DATA;
        for (int i = 0; i < count; i++) {
            if (i == values.length / 2) {
                // Growth is capped at count. For count 40, the array holds 16 pairs at i=0, then
                // 32 pairs at i=16, then 40 pairs at i=32.
                long grown = (long) i + Math.max(16, i);
                values = copyOf(values, (int) Math.min(count, grown) * 2);
            }
            int offset = i * 2;
            values[offset] = in.readDouble();
            values[offset + 1] = in.readDouble();
        }
        // Fields change only after every read succeeds, so a failed read leaves the polygon as it
        // was.
        data = values;
        capacity = count;
        size = count;
        return this;
    }
}
