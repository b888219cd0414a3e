package com.bradato.sdk.search;

import com.bradato.sdk.geo.Circle;
import com.bradato.sdk.geo.Ellipse;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.geo.Polygon;
import com.bradato.sdk.geo.Rectangle;
import com.bradato.sdk.geo.Shape;
import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.util.BradatoDateFormat;
import com.bradato.util.ObjectUtils;
import com.bradato.util.SerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A single data field value.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class SearchFieldValue implements Cloneable, Externalizable {

  /**
   * Wire tags, written as a single byte ahead of each value. readValue and writeValue must agree
   * on them, and renumbering one makes previously written streams unreadable.
   */
  private static final int INTEGER_TYPE = 1;
  private static final int LONG_TYPE = 2;
  private static final int FLOAT_TYPE = 3;
  private static final int DOUBLE_TYPE = 4;
  /**
   * Booleans carry no payload; the tag itself is the value.
   */
  private static final int TRUE_TYPE = 5;
  private static final int FALSE_TYPE = 6;
  private static final int POINT_TYPE = 7;
  private static final int DATE_TYPE = 8;
  private static final int STRING_TYPE = 9;
  private static final int CIRCLE_TYPE = 10;
  private static final int ELLIPSE_TYPE = 11;
  private static final int POLYGON_TYPE = 12;
  private static final int RECTANGLE_TYPE = 13;
  private static final int BIG_INTEGER_TYPE = 14;
  private static final int BIG_DECIMAL_TYPE = 15;

  /**
   * Never null. Constructors set "" or go through setValueInternal, and readValue either returns a
   * value or throws. equals, hashCode and toString rely on this.
   */
  private Object value;

  /**
   * Create a field value with an empty string. For use by JAXB or other sorts of reflection
   * mechanisms.
   */
  public SearchFieldValue() {
    this.value = "";
  }

  /**
   * JAXB reads a date held in the value back as an XMLGregorianCalendar; this makes it a Date.
   */
  @SuppressWarnings("unused")
  private void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
    value = BaseTypesMap.fromXml(value);
  }

  /**
   * Create a String field value.
   * 
   * @param value field value
   */
  public SearchFieldValue(String value) {
    setValueInternal(value);
  }

  /**
   * Create a numerical field value.
   * 
   * @param value field value
   */
  public SearchFieldValue(Number value) {
    setValueInternal(value);
  }

  /**
   * Create a date field value.
   * 
   * @param value field value
   */
  public SearchFieldValue(Date value) {
    setValueInternal(value);
  }

  /**
   * Create a boolean field value.
   * 
   * @param value field value
   */
  public SearchFieldValue(Boolean value) {
    setValueInternal(value);
  }

  /**
   * Create a geo point field.
   * 
   * @param value field value
   */
  public SearchFieldValue(Point value) {
    setValueInternal(value);
  }

  /**
   * Create a geo shape field.
   * 
   * @param value field value
   */
  public SearchFieldValue(Shape value) {
    setValueInternal(value);
  }

  /**
   * Retrieve the field value. The value may be a String, Number, Date, Boolean, Point or Shape.
   * 
   * @return the field value
   */
  public Object getValue() {
    return value;
  }

  /**
   * Retrieves the field value as a string.
   * 
   * @return the field value as a string.
   */
  public String stringValue() {
    return value.toString();
  }

  /**
   * Retrieves the field value as an integer.
   * 
   * @return the field value as an integer.
   */
  public int intValue() {
    return ObjectUtils.parseInt(value);
  }

  /**
   * Retrieves the field value as a long.
   * 
   * @return the field value as a long.
   */
  public long longValue() {
    return ObjectUtils.parseLong(value);
  }

  /**
   * Retrieves the field value as a double.
   * 
   * @return the field value as a double.
   */
  public double doubleValue() {
    return ObjectUtils.parseDouble(value);
  }

  /**
   * Retrieves the field value as a float.
   * 
   * @return the field value as a float.
   */
  public float floatValue() {
    return ObjectUtils.parseFloat(value);
  }

  /**
   * Retrieves the field value as a Date.
   * 
   * @return the field value as a Date.
   */
  public Date dateValue() {
    return BradatoDateFormat.parse(value);
  }

  /**
   * Retrieves the field value as a boolean.
   * 
   * @return the field value as a boolean.
   */
  public boolean booleanValue() {
    Boolean b = ObjectUtils.parseBoolean(value);
    if (b != null) {
      return b;
    } else {
      // parseBoolean yields null for values it cannot read as a boolean; that case becomes an
      // exception rather than a default.
      throw new IllegalArgumentException("Value is not a boolean: " + value);
    }
  }

  /**
   * Retrieves the field value as a point.
   * 
   * @return the field value as a point.
   */
  public Point pointValue() {
    return Point.valueOf(value);
  }

  /**
   * Retrieves the field value as a shape.
   * 
   * @return field value as a shape.
   */
  public Shape shapeValue() {
    return Shape.valueOf(value);
  }

  /**
   * Retrieves the field value as a BigDecimal.
   * 
   * @return the field value as a BigDecimal.
   */
  public BigDecimal decimalValue() {
    return ObjectUtils.parseDecimal(value);
  }

  /**
   * Set the field value. This {@link SearchFieldValue} instance will now be a string field value.
   * 
   * @param value field value
   */
  public void setValue(String value) {
    setValueInternal(value);
  }

  /**
   * Set the field value. This {@link SearchFieldValue} instance will now be a number field value.
   * 
   * @param value field value
   */
  public void setValue(Number value) {
    setValueInternal(value);
  }

  /**
   * Set the field value. This {@link SearchFieldValue} instance will now be a date field value.
   * 
   * @param value field value
   */
  public void setValue(Date value) {
    setValueInternal(value);
  }

  /**
   * Set the field value. This {@link SearchFieldValue} instance will now be a Boolean field value.
   * 
   * @param value field value
   */
  public void setValue(Boolean value) {
    setValueInternal(value);
  }

  /**
   * Set the field value. This {@link SearchFieldValue} instance will now be a point field value.
   * 
   * @param value field value
   */
  public void setValue(Point value) {
    setValueInternal(value);
  }

  /**
   * Set the field value. This {@link SearchFieldValue} instance will now be a shape field value.
   * 
   * @param value field value
   */
  public void setValue(Shape value) {
    setValueInternal(value);
  }

  private void setValueInternal(Object newValue) {
    if (newValue == null) {
      throw new IllegalArgumentException("Value must not be null");
    }
    this.value = newValue;
  }

  @Override
  public String toString() {
    return value.toString();
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof SearchFieldValue) {
      // Type-sensitive: an Integer 1 and a Long 1 are not equal, because this uses the wrapped
      // objects' own equals.
      return this.value.equals(((SearchFieldValue)other).value);
    } else {
      return false;
    }
  }

  /**
   * Compare the underlying value of this SearchFieldValue to the specified object.
   * 
   * <p>Unlike the {@link #equals(Object)} method in this class,
   * {@code valueEquals} does not require the specified object to be a SearchFieldValue. This is
   * useful to compare against non-Bradato objects.
   * 
   * <p>The value is never a Java primitive. If you are comparing against primitive values
   * (e.g. byte, short, int), you must explicitly compare against the boxed value (Byte, Short,
   * Integer):
   * <code> 
   *   // Assume boolean indicates if field is present
   *   SearchFieldValue present;    
   *   if (present.valueEquals(true)) {
   *   // ...
   *   }
   * </code>
   * 
   * @param other the specified object
   * @return true if the value of this SearchFieldValue equals the specified object. If the value of
   *         this SearchFieldValue is null, this method will return true if the specified object is
   *         null.
   */
  public boolean valueEquals(Object other) {
    // The check runs other.equals(value), so valueEquals(1) matches an Integer value but not a
    // Long 1L. Since value is never null, a null argument always yields false.
    return other != null ? other.equals(this.value) : this.value == null;
  }

  @Override
  public SearchFieldValue clone() {
    try {
      SearchFieldValue clone = (SearchFieldValue)super.clone();
      // Date, Point and Shape values are copied; every other value is shared between the original
      // and the clone.
      if (this.value instanceof Date) {
        clone.value = ((Date)this.value).clone();
      } else if (this.value instanceof Point) {
        clone.value = ((Point)this.value).clone();
      } else if (this.value instanceof Shape) {
        clone.value = ((Shape)this.value).clone();
      }
      return clone;
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Create a field value from an object. Only SearchFieldValue, String, Number, Date, Boolean,
   * Point and Shape objects may be passed into this method.
   * 
   * @param value object value
   * @return field value, or null if {@code value} is null
   */
  public static SearchFieldValue valueOf(Object value) {
    if (value == null) {
      return null;
    } else if (value instanceof SearchFieldValue) {
      // Returns the same instance, not a copy.
      return (SearchFieldValue)value;
    } else if (value instanceof String) {
      return new SearchFieldValue((String)value);
    } else if (value instanceof Number) {
      return new SearchFieldValue((Number)value);
    } else if (value instanceof Date) {
      return new SearchFieldValue((Date)value);
    } else if (value instanceof Boolean) {
      return new SearchFieldValue((Boolean)value);
    } else if (value instanceof Point) {
      return new SearchFieldValue((Point)value);
    } else if (value instanceof Shape) {
      return new SearchFieldValue((Shape)value);
    } else {
      throw new IllegalArgumentException("Unsupported type: " + value.getClass());
    }
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException {
    value = readValue(in);
  }

  /**
   * Reads the external form of this object out of the given <code>DataInput</code>.
   * 
   * @param in the data input to use to read the external form.
   * @return this instance
   * @throws IOException if there was a problem reading the object out of the stream.
   */
  public SearchFieldValue readExternal(DataInput in) throws IOException {
    // Returns this so the read can follow construction directly, as in new
    // SearchFieldValue().readExternal(in).
    value = readValue(in);
    return this;
  }

  private Object readValue(DataInput in) throws IOException {
    // The tag is read as an unsigned byte (0 to 255); any tag not listed below throws
    // IllegalStateException.
    int header = in.readUnsignedByte();

    switch (header) {
    case INTEGER_TYPE:
      return in.readInt();
    case LONG_TYPE:
      return in.readLong();
    case FLOAT_TYPE:
      return in.readFloat();
    case DOUBLE_TYPE:
      return in.readDouble();
    case TRUE_TYPE:
      return true;
    case FALSE_TYPE:
      return false;
    case POINT_TYPE:
      // Java evaluates arguments left to right, so x is read before y, matching the order in
      // writeValue.
      return new Point(in.readDouble(), in.readDouble());
    case DATE_TYPE:
      // Dates travel as epoch milliseconds, so the round trip keeps millisecond precision.
      return new Date(in.readLong());
    case STRING_TYPE:
      return SerializationUtils.readString(in);
    case CIRCLE_TYPE:
      return new Circle().readExternal(in);
    case ELLIPSE_TYPE:
      return new Ellipse().readExternal(in);
    case POLYGON_TYPE:
      return new Polygon().readExternal(in);
    case RECTANGLE_TYPE:
      return new Rectangle().readExternal(in);
    case BIG_INTEGER_TYPE:
      // Arbitrary-precision numbers travel in their decimal string form, which keeps every digit.
      return new BigInteger(SerializationUtils.readString(in));
    case BIG_DECIMAL_TYPE:
      return new BigDecimal(SerializationUtils.readString(in));
    default:
      throw new IllegalStateException("Object Type '" + header + "' Not Supported");
    }
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    writeValue(out);
  }

  /**
   * Write the external form of this object into the given <code>DataOutput</code>.
   * 
   * @param out the data output to use to write the external form.
   * @throws IOException if there was a problem writing the object to the stream.
   */
  public void writeExternal(DataOutput out) throws IOException {
    writeValue(out);
  }

  private void writeValue(DataOutput out) throws IOException {
    // Number types not listed here, such as Short or Byte, fall through to STRING_TYPE. A Short 5
    // is read back as the String "5". The same happens to Shape types other than the four listed.
    if (value instanceof Integer) {
      out.writeByte(INTEGER_TYPE);
      out.writeInt((Integer)value);
    } else if (value instanceof Long) {
      out.writeByte(LONG_TYPE);
      out.writeLong((Long)value);
    } else if (value instanceof Float) {
      out.writeByte(FLOAT_TYPE);
      out.writeFloat((Float)value);
    } else if (value instanceof Double) {
      out.writeByte(DOUBLE_TYPE);
      out.writeDouble((Double)value);
    } else if (value instanceof Boolean) {
      if ((Boolean)value) {
        out.writeByte(TRUE_TYPE);
      } else {
        out.writeByte(FALSE_TYPE);
      }
    } else if (value instanceof Point) {
      out.writeByte(POINT_TYPE);
      out.writeDouble(((Point)value).getX());
      out.writeDouble(((Point)value).getY());
    } else if (value instanceof Date) {
      out.writeByte(DATE_TYPE);
      out.writeLong(((Date)value).getTime());
    } else if (value instanceof Polygon) {
      // Each shape writes its own payload after the tag. The matching readValue branch builds an
      // empty shape and lets it read that payload.
      out.writeByte(POLYGON_TYPE);
      ((Polygon)value).writeExternal(out);
    } else if (value instanceof Circle) {
      out.writeByte(CIRCLE_TYPE);
      ((Circle)value).writeExternal(out);
    } else if (value instanceof Ellipse) {
      out.writeByte(ELLIPSE_TYPE);
      ((Ellipse)value).writeExternal(out);
    } else if (value instanceof Rectangle) {
      out.writeByte(RECTANGLE_TYPE);
      ((Rectangle)value).writeExternal(out);
    } else if (value instanceof BigInteger) {
      out.writeByte(BIG_INTEGER_TYPE);
      SerializationUtils.writeString(out, value.toString());
    } else if (value instanceof BigDecimal) {
      out.writeByte(BIG_DECIMAL_TYPE);
      SerializationUtils.writeString(out, value.toString());
    } else {
      out.writeByte(STRING_TYPE);
      SerializationUtils.writeString(out, value.toString());
    }
  }
}
