package com.bradato.sdk.search.fields;

import com.bradato.sdk.geo.Point;
import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.BradatoDateFormat;
import com.bradato.util.FieldExpressionHandler;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A field expression holding a constant value: a boolean, integer, long, float, double, decimal,
 * date, string, point or binary value, or no value at all (NULL).
 * <p>
 * The text form reads back through the field expression parsers to an equal constant, for example
 * <code>TRUE</code>, <code>"text"</code>, <code>1.5</code> (a decimal), <code>INTEGER(5)</code>,
 * <code>LONG(5)</code>, <code>FLOAT(1.5)</code>, <code>DOUBLE(1.5)</code>,
 * <code>2015-01-01T00:00:00</code>, <code>POINT(1.0, 2.0)</code>, <code>0x0AFF</code> and
 * <code>NULL()</code>.
 */
public final class Constant extends FieldExpression {

    /**
     * Upper-case digits, so the bytes 0x0A and 0xFF render as 0x0AFF.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * One of Boolean, Integer, Long, Float, Double, BigDecimal, Date, String, Point, byte[] or
     * null.
     */
    private Object value = null;

    /**
     * A constant without a value (NULL).
     */
    public Constant() {
        // do nothing
    }

    /**
     * Primitives are stored boxed, so getType and toString tell them apart by wrapper class: int 5
     * renders as INTEGER(5), long 5 as LONG(5).
     */
    public Constant(boolean value) {
        this.value = value;
    }

    public Constant(int value) {
        this.value = value;
    }

    public Constant(long value) {
        this.value = value;
    }

    public Constant(float value) {
        this.value = value;
    }

    public Constant(double value) {
        this.value = value;
    }

    /**
     * @param value the date; it is copied, and null gives a NULL constant
     */
    public Constant(Date value) {
        this.value = ObjectUtils.clone(value);
    }

    /**
     * @param value the text; null gives a NULL constant
     */
    public Constant(String value) {
        this.value = value;
    }

    /**
     * @param value the point; it is copied, and null gives a NULL constant
     */
    public Constant(Point value) {
        this.value = (value != null) ? value.clone() : null;
    }

    /**
     * @param value the decimal; null gives a NULL constant
     */
    public Constant(BigDecimal value) {
        this.value = value;
    }

    /**
     * @param value the binary value; it is copied, and null gives a NULL constant
     */
    public Constant(byte[] value) {
        this.value = (value != null) ? value.clone() : null;
    }

    /**
     * Always returns true since this is a constant value.
     */
    @Override
    public boolean isConstant() {
        return true;
    }

    /**
     * There are no children, always returns false.
     */
    @Override
    public boolean hasChildren() {
        return false;
    }

    /**
     * The type follows the value. There is no binary schema type, so binary values, like NULL, are
     * typed as STRING.
     */
    @Override
    public SchemaField.Type getType(Schema schema) {
        if (value instanceof Boolean) {
            return SchemaField.Type.BOOLEAN;
        } else if (value instanceof Integer) {
            return SchemaField.Type.INTEGER;
        } else if (value instanceof Long) {
            return SchemaField.Type.LONG;
        } else if (value instanceof Float) {
            return SchemaField.Type.FLOAT;
        } else if (value instanceof Double) {
            return SchemaField.Type.DOUBLE;
        } else if (value instanceof BigDecimal) {
            return SchemaField.Type.DECIMAL;
        } else if (value instanceof Date) {
            return SchemaField.Type.DATE;
        } else if (value instanceof Point) {
            return SchemaField.Type.POINT;
        } else {
            return SchemaField.Type.STRING;
        }
    }

    /**
     * There are no children, always returns this.
     */
    @Override
    public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
        return this;
    }

    /**
     * Renders the value in the form the field expression parsers read back to the same type and
     * value. The mode is ignored because there are no children.
     */
    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        if (value == null) {
            // bare NULL would parse as no expression at all
            buffer.append("NULL()");
        } else if (value instanceof Boolean) {
            buffer.append(((Boolean) value).booleanValue() ? "TRUE" : "FALSE");
        } else if (value instanceof Integer) {
            // Integer and Long are wrapped so the parsers restore their type, since a bare number
            // reads back as a decimal.
            buffer.append("INTEGER(").append(value).append(')');
        } else if (value instanceof Long) {
            buffer.append("LONG(").append(value).append(')');
        } else if (value instanceof Float) {
            // Float and Double are wrapped for the same reason; 1.5f renders as FLOAT(1.5).
            buffer.append("FLOAT(").append(value).append(')');
        } else if (value instanceof Double) {
            buffer.append("DOUBLE(").append(value).append(')');
        } else if (value instanceof BigDecimal) {
            // A bare number parses as a decimal. toPlainString avoids exponent notation such as
            // 1E+3, which would not read back as a number.
            buffer.append(((BigDecimal) value).toPlainString());
        } else if (value instanceof Date) {
            // A bare ISO date in UTC, with milliseconds only when there are any.
            buffer.append(BradatoDateFormat.formatMillisecondsOptional((Date) value));
        } else if (value instanceof Point) {
            Point p = (Point) value;
            // Coordinates are written in getX, getY order, e.g. POINT(1.0, 2.0).
            buffer.append("POINT(").append(p.getX()).append(", ").append(p.getY()).append(')');
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            // An empty array renders as just "0x".
            buffer.append("0x");
            for (byte b : bytes) {
                // The mask after the shift drops sign extension: (byte) 0xFF >> 4 is -1, and &
                // 0x0F turns it into 15, giving "F".
                buffer.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
            }
        } else {
            // double quotes always give a string constant
            ModelStringUtils.quote(buffer, value.toString());
        }
    }

    /**
     * Returns true if other is a constant with an equal value of the same type. Decimals are
     * compared by value, so 1.0 and 1.00 are equal; binary values are compared by content.
     */
    @Override
    public boolean equalsIgnoreAlias(FieldExpression other) {
        if (other instanceof Constant) {
            Object o = ((Constant) other).value;
            if (value instanceof BigDecimal && o instanceof BigDecimal) {
                // compareTo ignores scale, so 1.0 and 1.00 are equal here although
                // BigDecimal.equals would say otherwise.
                return ((BigDecimal) value).compareTo((BigDecimal) o) == 0;
            }
            return ObjectUtils.equals(value, o);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Decimals hash without trailing zeros, matching the compareTo test of equalsIgnoreAlias.
        Object v = (value instanceof BigDecimal) ? ((BigDecimal) value).stripTrailingZeros() : value;
        // For example, 1.0 and 1.00 both strip to 1 and hash the same.
        return ObjectUtils.hashCode(super.hashCode(), v);
    }

    @Override
    public Constant clone() {
        // The mutable values, dates, points and binary arrays, are copied; the rest are immutable.
        Constant clone = (Constant) super.clone();
        // super.clone shares the value, so mutable values are replaced with copies.
        if (value instanceof Date) {
            clone.value = ObjectUtils.clone((Date) value);
        } else if (value instanceof Point) {
            clone.value = ((Point) value).clone();
        } else if (value instanceof byte[]) {
            clone.value = ((byte[]) value).clone();
        }
        return clone;
    }
}
