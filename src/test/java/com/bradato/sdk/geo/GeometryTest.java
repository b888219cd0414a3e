/*
 * Checks shapes: containment, touching counted as intersection, the two-argument intersects that
 * takes a rectangle first, bounding boxes, binary round trips, point parsing, segment helpers and
 * unit conversion; later tests pin near-miss and edge cases.
 */
package com.bradato.sdk.geo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradato.util.GeometryUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class GeometryTest {

    /**
     * Writes the shape to bytes and reads them into the given empty instance, which is returned;
     * equality afterwards shows every compared field survives.
     */
    private static <T extends Shape> T roundTrip(Shape shape, T empty) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        shape.writeExternal(new DataOutputStream(bytes));
        empty.readExternal(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return empty;
    }

    @Test
    void shapesContainIntersectAndRoundTrip() throws IOException {
        Circle circle = new Circle(0, 0, 1);
        // Centres 3 apart with radii 1 and 2 just touch, which counts; at 3.1 they do not.
        assertTrue(circle.intersects(new Circle(3, 0, 2)));
        assertFalse(circle.intersects(new Circle(3.1, 0, 2)));
        Polygon triangle = new Polygon(new Point(0, 0), new Point(4, 0), new Point(0, 4));
        // (1, 1) lies under the hypotenuse x + y = 4, while (3, 3) with sum 6 lies beyond it.
        assertTrue(triangle.contains(1, 1));
        assertFalse(triangle.contains(3, 3));
        assertTrue(triangle.intersects(triangle.getBoundingBox(), circle));
        Rectangle box = new Rectangle(new Point(2, 2), new Point(5, 6));
        assertEquals("RECTANGLE((2.0, 2.0), (5.0, 6.0))", box.toString());
        // The box corner (2, 2) lies on the hypotenuse, so touching the triangle counts, while the
        // circle of radius 1 stays short of x = 2.
        assertTrue(box.intersects(box, triangle));
        assertFalse(box.intersects(box, circle));
        assertEquals(new Rectangle(-1, -1, 1, 1), circle.getBoundingBox());
        assertEquals(circle, roundTrip(circle, new Circle()));
        assertEquals(box, roundTrip(box, new Rectangle()));
        assertEquals(triangle, roundTrip(triangle, new Polygon()));
        Ellipse ellipse = new Ellipse(1, 2, 3, 1, 0.5);
        assertEquals(ellipse, roundTrip(ellipse, new Ellipse()));
        assertEquals(new Point(1.5, -2), Point.valueOf("1.5,-2"));
        assertTrue(GeometryUtils.linesIntersect(0, 0, 2, 2, 0, 2, 2, 0));
        assertTrue(GeometryUtils.lineContains(1, 1, 0, 0, 2, 2));
        // One mile is 1609.344 metres, so 1.609344 kilometres.
        assertEquals(1.609344, DistanceUnits.KILOMETERS.fromMeters(DistanceUnits.fromExternal("miles").toMeters(1)), 1e-9);
    }

    @Test
    void pointsOfARotatedEllipseLieInItsBox() {
        Ellipse ellipse = new Ellipse(0, 0, 2, 1, Math.PI / 4);
        Point p = ellipse.getPoint(0.3);
        assertTrue(ellipse.contains(p));
        Rectangle box = ellipse.getBoundingBox();
        assertTrue(box.getMinimumX() < box.getMaximumX() && box.getMinimumY() < box.getMaximumY());
        assertTrue(box.contains(p));
    }

    @Test
    void collinearSegmentsMeetAtAPointOnTheFirst() {
        // The second segment is the single point (1, 0), lying on the first.
        assertTrue(GeometryUtils.linesIntersect(0, 0, 2, 0, 1, 0, 1, 0));
    }

    @Test
    void ellipseFindsAnEdgeAfterAVerticalOne() {
        // The slanted edge from (5, -3) to (-5, 2) crosses x = 0 at y = -0.5, inside the unit
        // circle, while the origin lies outside the polygon, so only that edge after the vertical
        // one can meet the circle.
        Polygon polygon = new Polygon(new Point(-5, -10), new Point(5, -10), new Point(5, -3), new Point(-5, 2));
        assertTrue(new Circle(0, 0, 1).intersects(new Rectangle(-10, -10, 10, 10), polygon));
    }

    @Test
    void ellipseTouchedAtTheSecondRootOfAnEdge() {
        Polygon polygon = new Polygon(new Point(-5, 8), new Point(0, 1), new Point(50.5, 41.3));
        assertTrue(new Ellipse(0, 0, 1, 1, 1.24703557277236).intersects(new Rectangle(-100, -100, 100, 100), polygon));
    }

    @Test
    void ellipsesAndCirclesMeetOnlyWhereTheySharePoints() {
        Rectangle all = new Rectangle(-10, -10, 10, 10);
        // Each false case is a shape near the first but sharing no point; for the square, its
        // nearest corner (0.5, 0.9) is sqrt(1.06), about 1.03, from the centre, beyond radius 1.
        assertFalse(new Circle(0, 0, 1).intersects(all, new Polygon(new Point(0.5, 0.9), new Point(3, 0.9), new Point(3, 3), new Point(0.5, 3))));
        assertFalse(new Ellipse(0, 0, 2, 1, 0).intersects(all, new Polygon(new Point(3, 0.8), new Point(3, 3), new Point(1.5, 3), new Point(1.5, 0.8))));
        assertFalse(new Ellipse(0, 0, 0.533, 0.890, 1.216).intersects(all, new Polygon(new Point(-1.493, -0.25), new Point(-1.493, -0.93), new Point(-2, -0.5))));
        assertFalse(new Ellipse(2, 0.1, 1, 0.3, 1.2).intersects(all, new Ellipse(0, 0, 2, 1, Math.PI / 4)));
        assertTrue(new Circle(0, 0, 1).intersects(all, new Ellipse(1, 1, 1.5, 0.4, 1.0)));
        assertTrue(new Ellipse(0, 1.5, 2, 0.1, 1.0).intersects(all, new Ellipse(0, 0, 2, 1, 0)));
    }
}
