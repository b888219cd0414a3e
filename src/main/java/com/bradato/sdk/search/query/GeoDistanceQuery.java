/*
 * Represents a distance clause: an optional field name, an optional center point, a distance and
 * its units, which start as kilometers. setParameter intercepts the "units" parameter and writes
 * it to the units field instead of passing it to the base class. Both string forms print units
 * only when they differ from the default. Equality covers the field, center, distance, units and
 * base state, while the hash uses only the field. Cloning copies the center so that it is not
 * shared.
 */
package com.bradato.sdk.search.query;

import com.bradato.sdk.geo.DistanceUnits;
import com.bradato.sdk.geo.Point;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class GeoDistanceQuery extends Query
{
    private static final String UNITS_PARAMETER = "units";
    public static final DistanceUnits DEFAULT_DISTANCE_UNITS = DistanceUnits.KILOMETERS;

    private String field;
    private Point center;
    private double distance;

    /**
     * The initializer means an instance built with the no-argument constructor and never given
     * units uses kilometers.
     */
    @XmlElement(defaultValue = "KILOMETERS")
    private DistanceUnits distanceUnits = DEFAULT_DISTANCE_UNITS;

    public GeoDistanceQuery()
    {
    }

    public GeoDistanceQuery(double distance)
    {
        // The field and center stay null, so toString prints just the distance inside
        // DISTANCE(...).
        this(null, null, distance, DEFAULT_DISTANCE_UNITS);
    }

    public GeoDistanceQuery(double distance, DistanceUnits units)
    {
        this(null, null, distance, units);
    }

    public GeoDistanceQuery(String field, Point center, double distance)
    {
        this(field, center, distance, DEFAULT_DISTANCE_UNITS);
    }

    public GeoDistanceQuery(String field, Point center, double distance, DistanceUnits units)
    {
        this.field = field;
        this.center = center;
        this.distance = distance;
        // Units are stored exactly as passed, with no default substituted for null, unlike
        // setParameter.
        this.distanceUnits = units;
    }

    @Override
    public void setParameter(String key, Object value)
    {
        if (UNITS_PARAMETER.equalsIgnoreCase(key))
        {
            if (value != null)
            {
                // Any value is converted through its string form, so a String and an enum constant
                // both pass through DistanceUnits.fromExternal.
                this.distanceUnits = DistanceUnits.fromExternal(value.toString());
            }
            else
            {
                // A null value resets the units to kilometers instead of clearing them.
                this.distanceUnits = DEFAULT_DISTANCE_UNITS;
            }
        }
        else
        {
            super.setParameter(key, value);
        }
    }

    public String getField()
    {
        return field;
    }

    public void setField(String value)
    {
        this.field = value;
    }

    public Point getCenter()
    {
        return center;
    }

    public void setCenter(Point value)
    {
        this.center = value;
    }

    public double getDistance()
    {
        return distance;
    }

    public void setDistance(double value)
    {
        this.distance = value;
    }

    public DistanceUnits getDistanceUnits()
    {
        return distanceUnits;
    }

    public void setDistanceUnits(DistanceUnits units)
    {
        this.distanceUnits = units;
    }

    @Override
    protected void toString(StringBuilder buffer, boolean compact)
    {
        if (field != null)
        {
            // The field name goes through quoteFieldName here, while the pretty form appends it
            // raw.
            ModelStringUtils.quoteFieldName(buffer, field).append(':');
        }
        buffer.append("DISTANCE(");
        if (center != null)
        {
            // The center's two coordinates, each followed by a comma and space, come before the
            // distance, so a query with a center prints three values.
            buffer.append(center.getX()).append(", ").append(center.getY()).append(", ");
        }
        buffer.append(distance);
        // Reference comparison is exact for enum constants; leaving out the default keeps
        // kilometer queries free of a units= entry.
        if (distanceUnits != DEFAULT_DISTANCE_UNITS)
        {
            buffer.append(", units=").append(distanceUnits);
        }
        appendParameters(buffer, compact);
        buffer.append(")");
    }

    @Override
    protected void prettyFormat(StringBuilder buffer, int indent)
    {
        ModelStringUtils.repeat(buffer, "  ", indent);
        if (field != null)
        {
            buffer.append(field).append(":");
        }
        buffer.append("DISTANCE(\n");
        if (center != null)
        {
            // The coordinates are joined by a bare comma here, not a comma and space as in
            // toString.
            ModelStringUtils.repeat(buffer, "  ", indent+1)
                .append(center.getX()).append(",")
                .append(center.getY()).append('\n');
        }
        // The distance is labelled distance= in this form, while toString prints it unlabelled.
        ModelStringUtils.repeat(buffer, "  ", indent + 1).append("distance=").append(distance).append('\n');
        if (distanceUnits != DEFAULT_DISTANCE_UNITS)
        {
            ModelStringUtils.repeat(buffer, "  ", indent + 1).append("units=").append(distanceUnits).append('\n');
        }
        prettyFormatParameters(buffer, indent + 1);
        ModelStringUtils.repeat(buffer, "  ", indent).append(")\n");
    }

    @Override
    public int hashCode()
    {
        // Only the field feeds the hash, so queries on the same field with different centers or
        // distances share a hash but equals still tells them apart.
        return field != null ?
                field.hashCode() :
                super.hashCode();
    }

    @Override
    protected boolean equals(Object other, Map<String, Object> defaults, Set<String> ignore)
    {
        if (other instanceof GeoDistanceQuery && super.equals(other, defaults, ignore))
        {
            GeoDistanceQuery o = (GeoDistanceQuery)other;
            // The distance is compared with ==, so 10.0 and 10.0000001 count as different queries.
            return ObjectUtils.equals(field, o.field)
                && ObjectUtils.equals(center, o.center)
                && distance == o.distance
                && distanceUnits == o.distanceUnits;
        }
        return false;
    }

    @Override
    public GeoDistanceQuery clone()
    {
        // The center Point is copied, so changing the clone's center leaves this query alone.
        GeoDistanceQuery clone = (GeoDistanceQuery)super.clone();
        // The base clone is expected to carry over the field string, distance and units, and only
        // the mutable Point gets a new copy.
        clone.center = center != null ? center.clone() : null;
        return clone;
    }
}
