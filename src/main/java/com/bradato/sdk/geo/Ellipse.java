package com.bradato.sdk.geo;

import com.bradato.util.GeometryUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Ellipse class
 */
@XmlAccessorType(XmlAccessType.NONE)
public class Ellipse extends AbstractEllipse {

    private double radiusA = 0.0;

    private double radiusB = 0.0;

    /**
     * Rotation is in radians, as it goes straight to Math.sin and Math.cos.
     */
    private double rotation = 0.0;

    /**
     * The no-argument form leaves the center at the origin and both radii at zero.
     */
    public Ellipse() {
        super(0, 0);
    }

    public Ellipse(Point center, double radiusA, double radiusB) {
        this(center, radiusA, radiusB, 0);
    }

    public Ellipse(Point center, double radiusA, double radiusB, double rotationAngle) {
        this(center.getX(), center.getY(), radiusA, radiusB, rotationAngle);
    }

    /**
     * Only negative radii are rejected; zero passes. The setters and readExternal store values
     * without this check.
     */
    public Ellipse(double centerX, double centerY, double radiusA, double radiusB, double rotationAngle) {
        super(centerX, centerY);
        if (radiusA < 0) {
            throw new IllegalArgumentException("Radius A must be positive");
        }
        if (radiusB < 0) {
            throw new IllegalArgumentException("Radius B must be positive");
        }
        this.radiusA = radiusA;
        this.radiusB = radiusB;
        this.rotation = rotationAngle;
    }

    @Override
    public String getTypeName() {
        return "ELLIPSE";
    }

    @XmlElement(name = "rotation")
    @Override
    public double getRotationAngle() {
        return rotation;
    }

    public void setRotationAngle(double value) {
        this.rotation = value;
    }

    @XmlElement(name = "radiusA")
    @Override
    public double getRadiusA() {
        return radiusA;
    }

    public void setRadiusA(double value) {
        this.radiusA = value;
    }

    @XmlElement(name = "radiusB")
    @Override
    public double getRadiusB() {
        return radiusB;
    }

    public void setRadiusB(double value) {
        this.radiusB = value;
    }

    @Override
    public boolean contains(double x, double y) {
        // distance is the squared normalized distance, so exactly 1 is the boundary. A zero radius
        // makes a term infinite or NaN, so contains then returns false.
        return distance(x, y) <= 1;
    }


    @Override
    public boolean intersects(Rectangle box, Shape shape) {
        if (shape instanceof Circle) {
            // Circles are tested by Circle's own test, with this ellipse as the argument.
            return ((Circle) shape).intersects(box, this);
        }
        else {
            return super.intersects(box, shape);
        }
    }

    @Override
    public boolean intersects(Rectangle box, AbstractEllipse other) {
        if (other instanceof Circle) {
            return ((Circle) other).intersects(box, this);
        }
        else if (other.fastIntersects(box)) {
            // Reached only when the other ellipse's bounding box meets box; otherwise the result
            // is false without the exact test.
            double ra1 = getRadiusA() * getRadiusA();
            double rb1 = getRadiusB() * getRadiusB();
            double rsin1 = getRotationSin();
            double rcos1 = getRotationCos();
            // calculate first ellipse variables
            double a1 = getA(rsin1, rcos1, ra1, rb1);
            double b1 = getB(rsin1, rcos1, ra1, rb1);
            double c1 = getC(rsin1, rcos1, ra1, rb1);
            // a, b, c are coefficients of a x^2 + b xy + c y^2, the form used for f0 in
            // newtonRaphson. Its eigenvalues are (a + c ± m) / 2, and phi / 2 is the angle of its
            // principal axis.
            double m1 = Math.sqrt((a1 - c1) * (a1 - c1) + b1 * b1);
            double phi1 = Math.atan2(b1, a1 - c1);

            double ra2 = other.getRadiusA() * other.getRadiusA();
            double rb2 = other.getRadiusB() * other.getRadiusB();
            double rsin2 = other.getRotationSin();
            double rcos2 = other.getRotationCos();
            // calculate second ellipse variables
            double a2 = getA(rsin2, rcos2, ra2, rb2);
            double b2 = getB(rsin2, rcos2, ra2, rb2);
            double c2 = getC(rsin2, rcos2, ra2, rb2);
            double m2 = Math.sqrt((a2 - c2) * (a2 - c2) + b2 * b2);
            double phi2 = Math.atan2(b2, a2 - c2);

            // diference between center coordinates
            double centerX = getCenterX() - other.getCenterX();
            double centerY = getCenterY() - other.getCenterY();
            // angle for rotation of first ellipse so that its axis is pointing
            // to x and y axis positive direction
            double q = Math.min(Math.PI / 2 - phi2 / 2, -phi2 / 2);
            // rotation of the second ellipse and translating its center to
            // origin of coordinate system
            double tempX = (centerX * Math.cos(q) - centerY * Math.sin(q)) * Math.sqrt(0.5 * (a2 + c2 + m2));
            // Scaling the rotated center offset by the square roots of the second ellipse's
            // eigenvalues maps that ellipse to the unit circle. tempX, tempY is then the first
            // center in that frame.
            double tempY = (centerX * Math.sin(q) + centerY * Math.cos(q)) * Math.sqrt(0.5 * (a2 + c2 - m2));
            double dist = Math.sqrt(tempX * tempX + tempY * tempY);

            // The first center lies inside the second ellipse, so the two ellipses meet.
            if (dist <= 1) {
                return true;
            }
            // intermediate calculation
            double temp1 = 2 * q + phi1;
            // getting coefficients for new transformation equations for first
            // ellipse which coordinate system rotates and translates to second
            // ellipse rotational angle and center of coordinate system
            double a3 = (a1 + c1 + m1 * Math.cos(temp1)) / (a2 + c2 + m2);
            // These are the first ellipse's coefficients expressed in the same unit-circle frame.
            double b3 = 2 * m1 * Math.sin(temp1) / Math.sqrt((a2 + c2 + m2) * (a2 + c2 - m2));
            double c3 = (a1 + c1 - m1 * Math.cos(temp1)) / (a2 + c2 - m2);
            double m3 = Math.sqrt((a3 - c3) * (a3 - c3) + b3 * b3);
            double phi3 = Math.atan2(b3, a3 - c3);

            // intermediate calculation
            double temp2 = 2 * Math.atan2(-tempY, tempX) + phi3;
            // changing coordinates of first ellipse
            double null2 = 1 - dist;
            // temp2 turns the frame so the first center lies on the positive x axis at dist. The
            // angle is doubled because the coefficients turn with twice the frame angle, as phi
            // does. null2 is the gap from that center to the circle; for example, dist 0.25 gives
            // 0.75.
            double a4 = 0.5 * (a3 + c3 + m3 * Math.cos(temp2));
            double b4 = m3 * Math.sin(temp2);
            double c4 = 0.5 * (a3 + c3 - m3 * Math.cos(temp2));
            double ac4 = (a4 * null2 * null2 - 1) * c4;
            if ((4 * ac4 <= b4 * null2 * (b4 * null2)) && (ac4 <= 0)) {
                // first ellipse is radial completely inside second ellipse
                return true;
            }

            double fa = a4 / c4 - 1 / (c4 * null2 * null2);
            double fb = 0.5 * b4 / c4;
            double f = fb * fb - fa;
            if (f < 0) {
                // we can be sure that there is no intersection of ellipses
                return false;
            }

            // Neither shortcut decided, so the iteration looks for a common point of the unit
            // circle and the first ellipse centered at (dist, 0).
            return newtonRaphson(a4, b4, c4, dist);
        }
        else {
            // we can be sure that there is no intersection of ellipses
            return false;
        }
    }

    /**
     * This method is used for finding intersection of two ellipses using
     * diagonalization of quadric matrices of each of them, and using following
     * transformation of second ellipse -> unit circle -> shifted origin of
     * coordinate system to distance and rotating x axis so it passes through
     * the first ellipse center. Now we have first ellipse going through point
     * (x1, 0) where 0 <= x1 <= 1. This enables us to reduce dimension of our
     * problem to only two cuartary of coordinates system x axis and to y axis
     * positive direction. Also, it enables us to construct function q that will
     * go through parabola for given x value, and find its minimum using Newton
     * Raphson method.
     */
    private static final double CONST_10_POW_MINUS_6 = Math.pow(10, -6);

    /**
     * Newton iteration on two residuals, the first ellipse and the unit circle, starting at x = 1.
     * Returns true only when a step shrinks below epsilon within 15 iterations. A near-singular
     * Jacobian, or no convergence, gives false.
     */
    private static boolean newtonRaphson(double a, double b, double c, double x1) {
        double halfB = b / 2;
        // The radicand equals 4ac + b^2, so epsilon drops below 1e-6 only when that value exceeds
        // 4.
        double epsilon = CONST_10_POW_MINUS_6 * Math.min(1, 2 / Math.sqrt((a + c) * (a + c) - (a - c) * (a - c) + b * b));

        double x, f0, f1, y, m00, m01, m10, m11, nullx;
        double[] result = new double[2];
        x = 1;

        y = getYCoordinate(a, b, c, x - x1);

        for (int i = 0; i < 15; i++) {
            nullx = x - x1;
            // Both residuals carry the factor 0.4, while the rows of m are half the gradients of
            // the same equations.
            f0 = 0.4 * (a * nullx * nullx + c * y * y + b * nullx * y - 1);
            f1 = 0.4 * (x * x + y * y - 1);

            m00 = a * nullx + halfB * y;
            m01 = c * y + halfB * nullx;
            m10 = x;
            m11 = y;

            // divide returns true on failure, so this exits.
            if (divide(result, m00, m01, m10, m11, f0, f1)) {
                return false;
            }
            // The squared length of the step is compared against epsilon.
            if (result[0] * result[0] + result[1] * result[1] <= epsilon) {
                return true;
            }
            x += result[0];
            y += result[1];
        }
        return false;
    }

    /**
     * helping function for newtonRaphson function method calculates y
     * coordinate of curve which passes our ellipse in subtype of Newton
     * Raphson method
     * 
     * @param a1
     * @param b1
     * @param c1
     * @param x
     * @return y coordinate of curve passing our ellipse
     */
    private static double getYCoordinate(double a1, double b1, double c1, double x) {
        // same as sign of q function when applied to first ellipse
        double a = c1;
        // Solves c1 y^2 + (b1 x) y + (a1 x^2 - 1) = 0 for y, picking the root by the sign of b.
        // With no real root it returns 0.
        double b = b1 * x;
        double c = a1 * x * x - 1;
        double temp = b * b - 4 * a * c;
        if (temp < 0) {
            return 0;
        }
        else if (b >= 0) {
            return (-b + Math.sqrt(temp)) / (2 * a);
        }
        else {
            return (-b - Math.sqrt(temp)) / (2 * a);
        }

    }

    /**
     * method used for dividing and finding cramers
     */
    private static boolean divide(double[] result, double m00, double m01, double m10, double m11, double f0, double f1) {
        // using cramers method
        double determinant = m00 * m11 - m10 * m01;
        // The singularity threshold is relative to the diagonal: 1e-4 times |m00| + |m11|.
        // Returning true means nothing was solved and result is left unchanged.
        double determinantE = Math.pow(10, -4) * (Math.abs(m11) + Math.abs(m00));
        if (Math.abs(determinant) < determinantE) {
            return true;
        }
        else {
            double invertDeterminant = 1 / determinant;
            double i00, i01, i10, i11;
            // inverted matrix elements
            i00 = -1 * invertDeterminant * m11;
            i01 = -1 * invertDeterminant * -m01;
            i10 = -1 * invertDeterminant * -m10;
            i11 = -1 * invertDeterminant * m00;

            // result is minus the inverse times f. Given f scaled by 0.4 and half-gradients in m,
            // this is 0.8 of a full Newton step.
            result[0] = i00 * f0 + i01 * f1;
            result[1] = i10 * f0 + i11 * f1;
            return false;
        }
    }

    /**
     * Squared normalized distance of the given point from the center; values
     * up to 1 lie inside the ellipse.
     */
    private double distance(double x, double y) {
        double rotation = -this.getRotationAngle();
        double deltaX = getCenterX() - x;
        double deltaY = getCenterY() - y;
        double sinBeta = Math.sin(rotation);
        double cosBeta = Math.cos(rotation);
        // For example, with center (0,0), radiusA 2, radiusB 1, rotation 0 and point (2,0): a = -1
        // and b = 0, giving 1, which is on the boundary. The sign of the deltas does not matter
        // because they are squared.
        double a = (deltaX * cosBeta + deltaY * sinBeta) / this.getRadiusA();
        double b = (-1 * deltaX * sinBeta + deltaY * cosBeta) / this.getRadiusB();
        return a * a + b * b;
    }

    @Override
    public boolean fastIntersects(Rectangle other) {
        // Parametric equation for ellipsis:
        // Find terminal points with partial derivatives

        double x = getCenterX();
        double y = getCenterY();
        double ra = getRadiusA();
        double rb = getRadiusB();
        double rotation = getRotationAngle();
        // Zero rotation yields the exact axis-aligned box of ra by rb around the center.
        if (GeometryUtils.isZero(rotation)) {
            // Axis aligned
            return other.intersects(x - ra, y - rb, x + ra, y + rb);
        }
        else {
            // Otherwise the extreme x and y are taken at the parameters where the derivatives
            // vanish. The opposite extreme is the mirror through the center, since an ellipse is
            // point-symmetric.
            double x0 = getPointX(Math.atan(-rb * Math.tan(-rotation) / ra));
            double x1 = x + (x - x0); // Opposite
            double y0 = getPointY(Math.atan(rb / (Math.tan(-rotation) * ra)));
            double y1 = y + (y - y0); // Opposite

            return other.intersects(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1));
        }
    }

    @Override
    public Rectangle getBoundingBox() {
        // Parametric equation for ellipsis:
        // Find terminal points with partial derivatives
        double centerX = getCenterX();
        double centerY = getCenterY();
        double radiusA = getRadiusA();
        double radiusB = getRadiusB();
        double rotation = getRotationAngle();
        if (GeometryUtils.isZero(rotation)) {
            // Axis aligned
            return new Rectangle(centerX - radiusA, centerY - radiusB, centerX + radiusA, centerY + radiusB);
        }
        else {
            double x0 = getPointX(Math.atan(-radiusB * Math.tan(-rotation) / radiusA));
            double x1 = centerX + (centerX - x0); // Opposite
            double y0 = getPointY(Math.atan(radiusB / (Math.tan(-rotation) * radiusA)));
            double y1 = centerY + (centerY - y0); // Opposite

            return new Rectangle(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1));
        }
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Ellipse) {
            Ellipse o = (Ellipse) other;
            return GeometryUtils.equals(getRadiusA(), o.getRadiusA())
                    && GeometryUtils.equals(getRadiusB(), o.getRadiusB())
                    && GeometryUtils.equals(getCenterX(), o.getCenterX())
                    && GeometryUtils.equals(getCenterY(), o.getCenterY())
                    && GeometryUtils.equals(getRotationAngle(), o.getRotationAngle());
        }
        return false;
    }

    @Override
    public void addArguments(StringBuilder buffer) {
        toString(buffer, getCenterX(), getCenterY());
        buffer.append(", ").append(getRadiusA()).append(", ").append(getRadiusB()).append(", ").append(getRotationAngle());
    }

    @Override
    public Ellipse clone() {
        // Ellipse's own fields are primitives, so the copy shares none of them.
        return (Ellipse) super.clone();
    }

    @Override
    public Ellipse readExternal(DataInput in) throws IOException {
        // Field order must match writeExternal: center x, center y, radius A, radius B, rotation,
        // five doubles in all.
        setCenterX(in.readDouble());
        setCenterY(in.readDouble());
        setRadiusA(in.readDouble());
        setRadiusB(in.readDouble());
        setRotationAngle(in.readDouble());
        return this;
    }

    @Override
    public void writeExternal(DataOutput out) throws IOException {
        out.writeDouble(getCenterX());
        out.writeDouble(getCenterY());
        out.writeDouble(getRadiusA());
        out.writeDouble(getRadiusB());
        out.writeDouble(getRotationAngle());
    }
}
