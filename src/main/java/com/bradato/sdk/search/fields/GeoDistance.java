package com.bradato.sdk.search.fields;

import com.bradato.sdk.geo.DistanceUnits;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.ObjectUtils;

/**
 * The distance from the point value of the input to a given position, in the given units. It
 * renders as <code>GeoDistance(location, latitude, longitude)</code>, followed by the units when
 * they are not the default.
 */
public class GeoDistance extends UnaryFieldExpression {

    /**
     * The units used when none are given; they are left out of the text form.
     */
    public static final DistanceUnits DEFAULT_DISTANCE_UNITS = DistanceUnits.KILOMETERS;

    private final double latitude;

    private final double longitude;

    /**
     * May be null; null renders like the default, with no units argument.
     */
    private final DistanceUnits distanceUnits;

    /**
     * Constructor.
     *
     * @param expression the point-valued expression
     * @param latitude the latitude of the position to measure from
     * @param longitude the longitude of the position to measure from
     * @param distanceUnits the units of the result
     * @param alias the alias for the output field name
     */
    public GeoDistance(FieldExpression expression, double latitude, double longitude, DistanceUnits distanceUnits, String alias) {
        super(expression, alias);
        this.latitude = latitude;
        this.longitude = longitude;
        this.distanceUnits = distanceUnits;
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        // The distance is DOUBLE whatever the input type.
        return SchemaField.Type.DOUBLE;
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        buffer.append("GeoDistance(");
        mode.toString(buffer, this.expression);
        // Latitude comes before longitude, and the units name, when written, is the fourth
        // argument.
        buffer.append(", ").append(this.latitude).append(", ").append(this.longitude);
        // The units are written by name, which DistanceUnits.fromExternal reads back.
        if (this.distanceUnits != null && this.distanceUnits != DEFAULT_DISTANCE_UNITS) {
            buffer.append(", ").append(this.distanceUnits.name());
        }
        buffer.append(')');
    }

    @Override
    protected boolean parametersEqual(FieldExpression other) {
        if (other instanceof GeoDistance) {
            GeoDistance o = (GeoDistance) other;
            // Double.compare keeps this consistent with the hash of the coordinates.
            return Double.compare(this.latitude, o.latitude) == 0 && Double.compare(this.longitude, o.longitude) == 0
                    && this.distanceUnits == o.distanceUnits;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = ObjectUtils.hashCode(hash, this.latitude);
        hash = ObjectUtils.hashCode(hash, this.longitude);
        // The units are mixed in after the coordinates, matching parametersEqual.
        hash = ObjectUtils.hashCode(hash, this.distanceUnits);
        return hash;
    }

    @Override
    public GeoDistance clone() {
        return (GeoDistance) super.clone();
    }

    @Override
    protected FieldExpression clone(FieldExpression e) {
        // Copies keep the position, the units and the alias.
        return new GeoDistance(e, this.latitude, this.longitude, this.distanceUnits, this.alias);
    }
}
