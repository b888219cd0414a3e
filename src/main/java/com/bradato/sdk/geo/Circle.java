package com.bradato.sdk.geo;

import com.bradato.util.GeometryUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Implementation of a circle.
 */
@XmlAccessorType(XmlAccessType.NONE)
public final class Circle extends AbstractEllipse {

    /**
     * A circle from the no-argument constructor has radius 0 and is centered at the origin.
     */
    private double radius = 0.0;
    
    /**
     * Creates a new, empty circle instance
     */
    public Circle() {
        super(0, 0);
    }
    
    
    /**
     * Constructs a circle centered at center and with the given radius.
     */
    public Circle(double centerX, double centerY, double radius) {
        super(centerX, centerY);
        // Negative radii are rejected; a radius of zero is accepted.
        if (radius < 0.0) {
            throw new IllegalArgumentException("Radius must be positive");
        }
        this.radius = radius;
    }
    
    /**
     * Construct a circle at center and with the given radius.
     *
     */
    public Circle(Point center, double radius) {
        this(center.getX(), center.getY(), radius);
    }
    

    @Override
    public String getTypeName() {
        return "CIRCLE";
    }
    
    /** Returns the radius of this circle. */
    @XmlElement(name="radius")
    public double getRadius() {
        return radius;
    }

    /** Sets the radius of this circle. */
    public void setRadius(double r) {
    	radius = r;
    }
    
    @Override
    protected double getRadiusA() {
        return getRadius();
    }
    
    @Override
    protected double getRadiusB() {
        return getRadius();
    }
    
    @Override
    public double getMaxRadius() {
        return getRadius();
    }
    
    @Override
    public double getMinRadius() {
        return getRadius();
    }
    
    
    @Override
    public Point getPoint(double alpha) {
        return new Point(getPointX(alpha), getPointY(alpha));
    }
    
    
    @Override
    public double getPointX(double alpha) {
        return getCenterX() + getRadius() * Math.cos(alpha);
    }
    
    @Override
    public double getPointY(double alpha) {
        return getCenterY() + getRadius() * Math.sin(alpha);
    }
    
    @Override
    protected double getRotationCos() {
        return 1;
    }
    
    @Override
    protected double getRotationSin() {
        return 0.0;
    }

    /**
     *  Determines whether the circle contains the specified point (x, y)
     */
    @Override
    public boolean contains(double x, double y) {
        double radius = getRadius();

        double distX = x - getCenterX();
        double distY = y - getCenterY();

        // Points on the boundary count as contained; squared distances avoid a square root.
        return (distX*distX) + (distY*distY) <= radius * radius;
    }
    
    @Override
    public boolean intersects(Rectangle r, Shape shape) {
        // Circles and rectangles get exact tests, and the r argument is not used for them.
        if(shape instanceof Circle) {
            return intersects((Circle) shape);
        } else if(shape instanceof Rectangle) {
            return intersects((Rectangle) shape);
        } else {
            return super.intersects(r, shape);
        }
    }
    
    /**
     * Returns the distance from the center of this circle to the given x/y coordinates.
     */
    public double distance(double x, double y) {
        double dx = x - getCenterX();
        double dy = y - getCenterY();
        
        return Math.sqrt(dx * dx + dy * dy);
    }
    
    /** Indicates whether the other circle intersects this one */
    public boolean intersects(Circle other) {

        double rad = getRadius() + other.getRadius();

        double distX = getCenterX() - other.getCenterX();
        double distY = getCenterY() - other.getCenterY();

        // Touching circles count as intersecting. Example: centers (0,0) and (3,0), radii 1 and 2:
        // 9 <= 9 is true.
        return (distX*distX) + (distY*distY) <= rad * rad;
        
    }
    
    /** Determine whether a rectangle overlaps with this circle. This works by finding the point of the rectangle
     * nearest to the circle's center and translating it so the circle centers at (0, 0). If this distance from the
     * center is not more than the radius then it intersects of course.
     */
    public boolean intersects(Rectangle r) {
        double centerX = getCenterX();
        double centerY = getCenterY();
        double radius = getRadius();
        double minX = r.getMinimumX();
        double maxX = r.getMaximumX();
        double minY = r.getMinimumY();
        double maxY = r.getMaximumY();

        // Clamps the center into the rectangle to get its nearest point. Example: center (5,1),
        // rectangle 0..2 by 0..2 gives (2,1), 3 away, so a radius of 3 intersects.
        double distX = centerX;
        double distY = centerY;
        
        if(centerX < minX) {
            distX = minX;
        } else if(centerX > maxX) {
            distX = maxX;
        }
        
        if(centerY < minY) {
            distY = minY;
        } else if(centerY > maxY) {
            distY = maxY;
        }
        
        // translate to circle centered at (0, 0)
        distX -= centerX;
        distY -= centerY;
        
        return distX * distX + distY * distY <= radius * radius;
    }
    
    @Override
    public boolean intersects(Rectangle r, AbstractEllipse e) {
        
        double r1 = getRadius();
        double x1 = getCenterX();
        double y1 = getCenterY();
        
        double r2X = e.getCenterX();
        double r2Y = e.getCenterY();
        
        double distX = x1 - r2X;
        double distY = y1 - r2Y;
        
        // distance holds the squared distance between the centers.
        double distance = distX * distX + distY * distY;
        
        // The ellipse's center lies inside this circle.
        if(distance <= r1 * r1) {
            return true;
        }
        
        // for better performance, let's check if we are definitely
        // within the max radius of the other ellipse.
        double r2Max = e.getMaxRadius();
        
        double rSum = r1 + r2Max;
        // Beyond the sum of this radius and the ellipse's largest radius they cannot meet.
        if(distance <= rSum * rSum) {
            // No single point decides it, so this circle goes to the ellipse test as an ellipse of equal radii.
            return new Ellipse(x1, y1, r1, r1, 0).intersects(r, e);
        } else {
            return false;
        }
    }
    
    @Override
    public boolean fastIntersects(Rectangle r) {
        double centerX = getCenterX();
        double centerY = getCenterY();
        
        double rad = getRadius();
        
        // Prefilters with the square that bounds the circle.
        return r.intersects(centerX - rad, centerY - rad, centerX + rad, centerY + rad);
    }
    
    @Override
    public Rectangle getBoundingBox() {
        double cx = getCenterX();
        double cy = getCenterY();
        double rad = getRadius();
        
        return new Rectangle(cx - rad, cy - rad, cx + rad, cy + rad);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Circle) {
            Circle c = (Circle)o;
            // Compares radius and center with the tolerance of GeometryUtils.equals rather than
            // exact equality.
            return GeometryUtils.equals(getRadius(), c.getRadius())
                    && GeometryUtils.equals(getCenterX(), c.getCenterX())
                    && GeometryUtils.equals(getCenterY(), c.getCenterY());
        }
        return false;
    }

    @Override
    public void addArguments(StringBuilder buf) {
        toString(buf, getCenterX(), getCenterY());
        buf.append(", ").append(getRadius());
    }

    @Override
    public Circle clone() {
        return (Circle)super.clone();
    }

    @Override
    public void writeExternal(DataOutput out) throws IOException {
        // The field order here, center x, center y, then radius, must match readExternal.
        out.writeDouble(getCenterX());
        out.writeDouble(getCenterY());
        out.writeDouble(getRadius());
    }

    @Override
    public Circle readExternal(DataInput in) throws IOException {
    	// Fills this instance in place and returns it; the radius read is not checked for sign.
    	setCenterX(in.readDouble());
    	setCenterY(in.readDouble());
    	setRadius(in.readDouble());
    	return this;
    }
}
