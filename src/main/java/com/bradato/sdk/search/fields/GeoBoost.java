package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.ObjectUtils;

/**
 * A boost that grows as the point value of the input comes closer to a given position. It renders
 * as <code>GeoBoost(location, latitude, longitude)</code>.
 */
public class GeoBoost extends UnaryFieldExpression {

    /**
     * Both coordinates take part in equality and the hash, and are written into the text form.
     */
    private final double latitude;

    private final double longitude;

    /**
     * Constructor.
     *
     * @param expression the point-valued expression
     * @param latitude the latitude of the position to boost towards
     * @param longitude the longitude of the position to boost towards
     * @param alias the alias for the output field name
     */
    public GeoBoost(FieldExpression expression, double latitude, double longitude, String alias) {
        super(expression, alias);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        // The boost is DOUBLE whatever the input type.
        return SchemaField.Type.DOUBLE;
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        buffer.append("GeoBoost(");
        mode.toString(buffer, this.expression);
        // Latitude comes before longitude; 52.5 and 13.4 render as GeoBoost(location, 52.5, 13.4).
        buffer.append(", ").append(this.latitude).append(", ").append(this.longitude).append(')');
    }

    @Override
    protected boolean parametersEqual(FieldExpression other) {
        if (other instanceof GeoBoost) {
            GeoBoost o = (GeoBoost) other;
            // Double.compare keeps this consistent with the hash of the coordinates.
            return Double.compare(this.latitude, o.latitude) == 0 && Double.compare(this.longitude, o.longitude) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // Latitude is mixed in before longitude.
        hash = ObjectUtils.hashCode(hash, this.latitude);
        hash = ObjectUtils.hashCode(hash, this.longitude);
        return hash;
    }

    @Override
    public GeoBoost clone() {
        return (GeoBoost) super.clone();
    }

    @Override
    protected FieldExpression clone(FieldExpression e) {
        // Copies keep the position and the alias.
        return new GeoBoost(e, this.latitude, this.longitude, this.alias);
    }
}
