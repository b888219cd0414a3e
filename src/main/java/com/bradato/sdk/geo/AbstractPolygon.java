package com.bradato.sdk.geo;

/**
 * Abstract Polygon class.
 */
public abstract class AbstractPolygon extends Shape {
	public final Point getPoint(int i) {
		if (i < size()) 
			return new Point(fastGetX(i), fastGetY(i));
		else 
			throw new IndexOutOfBoundsException(Integer.toString(i));
	}
	public final double getPointX(int i) {
		if (i < size()) 
			return fastGetX(i);
		else 
			throw new IndexOutOfBoundsException(Integer.toString(i));
	}
	public final double getPointY(int i) {
		if (i < size()) 
			return fastGetY(i);
		else 
			throw new IndexOutOfBoundsException(Integer.toString(i));
	}
	public abstract double fastGetX(int i);
	public abstract double fastGetY(int i);
	public abstract int size();
	
	@Override
	public boolean intersects(Rectangle r, Shape shape) {
		if (shape instanceof AbstractPolygon) {
			return intersects(r, (AbstractPolygon) shape);
		} else if (shape instanceof AbstractEllipse) {
			// Delegates to the ellipse, passing the ellipse's own bounding box as the rectangle.
			return ((AbstractEllipse)shape).intersects(shape.getBoundingBox(), this);
		} else {
			throw new IllegalArgumentException("Can't check intersection with: " + shape);
		}
	}
	
	/**
	 * Checks every edge of this polygon against the other polygon's edges, then falls back to
	 * containment.
	 */
	protected final boolean intersects(Rectangle r, AbstractPolygon polygon) {
		if (polygon.fastIntersects(r)) {
			// If the boundingbox of the two polygons intersect, then test to 
	        // see if a line from our polygon intersects a line 
	        // from their polygon.
			int p1size = size();
			// Starts with the closing edge from the last vertex to the first, so this polygon
			// needs at least one vertex.
			double x1 = fastGetX(p1size - 1);
			double y1 = fastGetY(p1size - 1);
			for (int i = 0; i < p1size; i ++) {
				double x2 = fastGetX(i);
				double y2 = fastGetY(i);
				if (polygon.lineIntersects(x1, y1, x2, y2)) {
					return true;
				}
				x1 = x2; y1 = y2;
			}
			// If a line from one polygon does not intersect a line from the 
			// other polygon, then one is completely contained within the other,
			// so we just check if one contains a point of the other.
			return polygon.contains(x1, y1) || contains(polygon.fastGetX(0), polygon.fastGetY(0));
		}
		return false;
	}

	public abstract boolean lineIntersects(double x0, double y0, double x1, double y1);
}
