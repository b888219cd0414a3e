package com.bradato.sdk.geo;

import com.bradato.util.GeometryUtils;

import javax.xml.bind.annotation.XmlElement;

/**
 * Base class for an ellipse.
 */
public abstract class AbstractEllipse extends Shape {
	
	protected double centerX;
	protected double centerY;
	
	protected AbstractEllipse(double centerX, double centerY) {
		this.centerX = centerX;
		this.centerY = centerY;
	}
	
	/**
	 * Full extent along the first axis, ignoring rotation; radius A of 3 gives a width of 6.
	 */
	@Override
	public double getWidth() {
	    return getRadiusA() * 2;
	}
	
	@Override
	public double getHeight() {
	    return getRadiusB() * 2;
	}
	
	/** Returns the center of this ellipse */
	@XmlElement(name="center")
	public final Point getCenter() {return new Point(centerX, centerY);}
	/**
	 * Copies the coordinates, so the ellipse keeps no reference to p.
	 */
	public final void setCenter(Point p) {centerX = p.getX(); centerY = p.getY();}
	
	public final double getCenterX() {return centerX;}
	public final void setCenterX(double x) {centerX = x;}
	
	public final double getCenterY() {return centerY;}
	public final void setCenterY(double y) {centerY = y;}
	
	/** Returns the amount this ellipse's axis are rotated in radians (0 if not rotated) */
	protected double getRotationAngle() {
	    // Unrotated by default; subclasses that rotate override this, and every rotation-aware
	    // method reads it.
	    return 0;
	}
	
	/** Returns the radius along the first axis. */
	protected abstract double getRadiusA();
	
	/** Returns the radius along the second axis. */
	protected abstract double getRadiusB();

	/** Returns the longest radius. */
	public double getMaxRadius() {
	    return Math.max(getRadiusA(), getRadiusB());
	}
	
	/** Returns the shortest radius. */
	public double getMinRadius() {
	    return Math.min(getRadiusA(), getRadiusB());
	}
	
	/** Returns the sin of the rotation angle. */
	protected double getRotationSin() {
        return Math.sin(getRotationAngle());
    }
	
    /** Returns the cos of the rotation angle. */
    protected double getRotationCos() {
        return Math.cos(getRotationAngle());
    }
    
    /**
     * Returns a point on this ellipse using the given angle.
     */
    public Point getPoint(double alpha) {
        
        // Rotates the axis-aligned point (A cos alpha, B sin alpha) by -beta about the center;
        // getPointX and getPointY repeat this formula and must stay in step with it.
        double beta = getRotationAngle();
        double sinbeta = Math.sin(-beta);
        double cosbeta = Math.cos(-beta);
        double sinalpha = Math.sin(alpha);
        double cosalpha = Math.cos(alpha);
        
        double x = getCenterX() + 
                   (getRadiusA() * cosalpha * cosbeta - getRadiusB() * sinalpha * sinbeta);
        
        double y = getCenterY() + 
                   (getRadiusA() * cosalpha * sinbeta + getRadiusB() * sinalpha * cosbeta);

        return new Point(x, y);
    }
	
    /** Returns the x value for a point on this ellipse using the given angle. */
    public double getPointX(double alpha) {
        double beta = getRotationAngle();
        double sinbeta = Math.sin(-beta);
        double cosbeta = Math.cos(-beta);
        double sinalpha = Math.sin(alpha);
        double cosalpha = Math.cos(alpha);
        
        return getCenterX() + 
                   (getRadiusA() * cosalpha * cosbeta - getRadiusB() * sinalpha * sinbeta);
    }
    
    /** Returns the y value for a point on this ellipse using the given angle. */
    public double getPointY(double alpha) {
        double beta = getRotationAngle();
        double sinbeta = Math.sin(-beta);
        double cosbeta = Math.cos(-beta);
        double sinalpha = Math.sin(alpha);
        double cosalpha = Math.cos(alpha);
        
        return getCenterY() + 
                   (getRadiusA() * cosalpha * sinbeta + getRadiusB() * sinalpha * cosbeta);
    }
    
    @Override
    public boolean intersects(Rectangle r, Shape shape) {
        // Only polygons and ellipses are supported; any other shape throws.
        if(shape instanceof AbstractPolygon) {
            return intersects(r, (AbstractPolygon) shape);
        } else if(shape instanceof AbstractEllipse) {
            AbstractEllipse ellipse = (AbstractEllipse) shape;
            // check if either one contains the other's center
            if(contains(ellipse.getCenterX(), ellipse.getCenterY()) || ellipse.contains(getCenterX(), getCenterY())) {
                return true;
            }
                
            return intersects(r, (AbstractEllipse) shape);
        } else {
            throw new IllegalArgumentException("Can't check intersection with: " + shape);
        }
    }
    
    public abstract boolean intersects(Rectangle r, AbstractEllipse other);
    
    /**
     * Tests each polygon edge against this ellipse, then falls back to checking whether the
     * polygon encloses the center.
     */
    public boolean intersects(Rectangle r, AbstractPolygon polygon) {

        double centerX = getCenterX();
        double centerY = getCenterY();
        
        // Cheap bounding-box prefilter against r; when it fails there is no intersection.
        if(polygon.fastIntersects(r)) {
            
    		// ra and rb hold the squared radii used by the implicit form a x^2 + b x y + c y^2 =
    		// 1.
    		double ra = getRadiusA() * getRadiusA();
    		double rb = getRadiusB() * getRadiusB();
    		
    		double rsin = getRotationSin();
    		double rcos = getRotationCos();    		
    		
    		double a = getA(rsin, rcos, ra, rb);
    		double b = getB(rsin, rcos, ra, rb);
    		double c = getC(rsin, rcos, ra, rb);
    		
    		// Starts with the closing edge from the last vertex to the first, so the polygon needs
    		// at least one vertex.
    		double x1 = polygon.fastGetX(polygon.size() - 1);
    		double y1 = polygon.fastGetY(polygon.size() - 1);
            for(int i=0; i<polygon.size(); i++) {

                // Get line from polygon.
                double x2 = polygon.fastGetX(i);
                double y2 = polygon.fastGetY(i);

                // just check if the rectangle intersects the line's bounds
                if(r.intersects(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2))) {

                    // If this line's end point is contained, we clearly can intersect so return true. But if the line
                    // is completely contained in this ellipse, certain cases will result in one intersection when it seems
                    // like it should be none. That's why we only do our fancier tests when one of the points is outside of the
                    // ellipse.
                    if(contains(x1, y1) || contains(x2, y2)) {
                        return true;
                    }

                    // If this isn't a rotated ellipse, perhaps we can use the simple approach.
                    if(GeometryUtils.isZero(getRotationAngle())) {

                        // handle vertical line.
                        if(GeometryUtils.equals(x1, x2)) {

                            // note, neither end point is inside the ellipse, so the edge meets it only if it spans centerY.
                            if((y1 - centerY) * (y2 - centerY) <= 0 && contains(x1, centerY)) {
                                return true;
                            }
                            x1 = x2;
                            y1 = y2;
                            continue;

                            // handle horizontal line.
                        } else if(GeometryUtils.equals(y1, y2)) {

                            // note, neither end point is inside the ellipse, so the edge meets it only if it spans centerX.
                            if((x1 - centerX) * (x2 - centerX) <= 0 && contains(centerX, y1)) {
                                return true;
                            }
                            x1 = x2;
                            y1 = y2;
                            continue;
                        }
                    }

                    // Translate line to (0, 0)
                    double dx1 = x1 - centerX;
                    double dy1 = y1 - centerY;
                    double dx2 = x2 - centerX;
                    double dy2 = y2 - centerY;

                    // m is a slope
                    double m;
                    // Handle vertical line
                    if(GeometryUtils.equals(x1, x2)) {
                        // A vertical edge solves the same quadratic at x = dx1 for y instead,
                        // c y^2 + b dx1 y + a dx1^2 - 1 = 0, and meets it if a root lies on the edge.
                        double disc = b * b * dx1 * dx1 - 4 * c * (a * dx1 * dx1 - 1);
                        double rootY = (-b * dx1 + Math.sqrt(disc)) / (2 * c);
                        double rootY2 = (-b * dx1 - Math.sqrt(disc)) / (2 * c);
                        if(disc >= 0 && ((rootY - dy1) * (rootY - dy2) <= 0 || (rootY2 - dy1) * (rootY2 - dy2) <= 0)) {
                            return true;
                        }
                        x1 = x2;
                        y1 = y2;
                        continue;
                    } else {
                        m = (dy2 - dy1) / (dx2 - dx1);
                    }

                    // f is the intercept of the shifted line y = m x + f.
                    double f = dy1 - m * dx1;

                    // Substituting y = m x + f into a x^2 + b x y + c y^2 = 1 gives ripA x^2 +
                    // ripB x + ripC = 0. For an unrotated circle of radius 2 and the line y = 0:
                    // ripA = 1/4, ripB = 0, ripC = -1, giving roots x = ±2.
                    double ripA = a + b * m + c * m * m;
                    double ripB = b * f + 2 * c * m * f;
                    double ripC = c * f * f - 1;

                    // if the discriminant is positive, then we have two (or one) points in which we must check
                    if(ripB * ripB >= 4 * ripA * ripC) {

                        double sqrt = Math.sqrt(ripB * ripB - 4 * ripA * ripC);

                        // get the root
                        double rootX = (-ripB + sqrt)/(2 * ripA);
                        double rootY = m * (rootX - dx1) + dy1;

                        // convert back and see if they are in bounds of our line
                        if(GeometryUtils.lineContains(rootX, rootY, dx1, dy1, dx2, dy2)) {
                            return true;
                        }

                        double rootX2 = (-ripB - sqrt)/(2 * ripA);
                        double rootY2 = m * (rootX2 - dx1) + dy1;

                        if(GeometryUtils.lineContains(rootX2, rootY2, dx1, dy1, dx2, dy2)) {
                            return true;
                        }
                    }
                }
                
                x1 = x2;
                y1 = y2;
            }
            
            // check if the polygon contains our center
            return polygon.contains(getCenterX(), getCenterY());
        } else {
            return false;
        }
    }

    /**
     * Coefficients of the implicit form for an ellipse rotated by minus the rotation angle, the
     * same rotation getPoint applies; with no rotation they reduce to 1/ra, 0 and 1/rb.
     */
    protected static double getA(double rsin, double rcos, double ra, double rb) {
        return rcos * rcos/ra + rsin * rsin/rb;
    }
    
    protected static double getB(double rsin, double rcos, double ra, double rb) {
        return -2 * rcos * rsin * (1/ra - 1/rb);
    }
    
    protected static double getC(double rsin, double rcos, double ra, double rb) {
        return rsin * rsin/ra + rcos * rcos/rb;
    }
}
