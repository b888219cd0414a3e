/*
 * Searches a geographic area given by a Shape, optionally limited to one field. The string form is
 * field:TYPE(arguments plus parameters), using the shape's own type name. Without a shape it
 * becomes POLYGON(parameters). clone copies the shape, so the copy and the original do not share
 * it.
 */
package com.bradato.sdk.search.query;

import com.bradato.sdk.geo.Shape;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A query that uses a shape to define the geographical area for searching.
 * Without a shape it is rendered as a polygon.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class ShapeQuery extends Query {
	
	private String field;
	private Shape shape;
	
	/**
	 * Leaves both the field and the shape null, so the string form starts with no field prefix and
	 * uses the POLYGON fallback.
	 */
	public ShapeQuery() {
		
	}
	
	public ShapeQuery(String field, Shape shape) {
		this.field = field;
		this.shape = shape;
	}
	
    public String getField() {
		return field;
	}

	public void setField(String value) {
		this.field = value;
	}

	public Shape getShape() {
		return shape;
	}

	public void setShape(Shape value) {
		this.shape = value;
	}

	@Override
    protected void toString(StringBuilder buffer, boolean compact) {
	    if (this.field != null) {
	        // Writes the prefix only when a field is set, for example loc: ahead of the shape
	        // text.
	        ModelStringUtils.quoteFieldName(buffer, this.field).append(':');
	    }
	    if (this.shape != null) {
	    	// The shape supplies both its type name and its arguments, so the output follows
	    	// whatever Shape subtype is held.
	    	buffer.append(this.shape.getTypeName());
	    	buffer.append('(');
	    	this.shape.addArguments(buffer);
	    	appendParameters(buffer, compact);
	    	buffer.append(")");
	    }
	    else {
	        buffer.append("POLYGON(");
	        // Unlike the shape branch, this one writes the parameters through addParameters.
	        addParameters(buffer, compact);
	        buffer.append(")");
	    }
	}

    @Override
    protected void prettyFormat(StringBuilder buffer, int indent) {
        // The shape's arguments go on a line of their own, then the parameters, as in
        // GeoDistanceQuery; with no shape an empty POLYGON is written, as in toString.
        ModelStringUtils.repeat(buffer, "  ", indent);
        if (this.field != null) {
            buffer.append(this.field).append(":");
        }
        buffer.append(this.shape != null ? this.shape.getTypeName() : "POLYGON").append("(\n");
        if (this.shape != null) {
            // repeat returns the buffer, so the arguments are written right after the indentation
            // on their own line.
            this.shape.addArguments(ModelStringUtils.repeat(buffer, "  ", indent + 1));
            buffer.append('\n');
        }
        prettyFormatParameters(buffer, indent + 1);
        ModelStringUtils.repeat(buffer,  "  ",  indent).append(")\n");
    }

    @Override
	public int hashCode() {
		// Hashes on the shape only, so queries that differ just in field share a hash. When there
		// is no shape, the base hash is used instead.
		return this.shape != null ? this.shape.hashCode() : super.hashCode();
	}

	@Override
	protected boolean equals(Object other, Map<String,Object> defaults, Set<String> ignore) {
		if (other instanceof ShapeQuery && super.equals(other, defaults, ignore)) {
			ShapeQuery o = (ShapeQuery)other;
			return ObjectUtils.equals(this.field, o.field) && ObjectUtils.equals(this.shape, o.shape);
		}
		else {
			return false;
		}
	}

	@Override
	public ShapeQuery clone() {
		ShapeQuery clone = (ShapeQuery)super.clone();
		// super.clone would leave the same Shape in both objects; Shape.clone gives the copy its
		// own.
		clone.shape = this.shape != null ? this.shape.clone() : null;
		return clone;
	}
}
