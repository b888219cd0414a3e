package com.bradato.sdk.ingest;

import com.bradato.sdk.geo.Point;
import com.bradato.sdk.geo.Shape;
import com.bradato.sdk.token.TokenList;
import com.bradato.sdk.util.LocaleAware;
import com.bradato.util.BradatoDateFormat;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Document;

/**
 * A single value of an {@link IngestField}, with an optional locale and an optional token list.
 * The token list, when present, holds the tokens of the text of the value, and its offsets index
 * into {@link #stringValue()}.
 */
public class IngestFieldValue implements Cloneable, Serializable, LocaleAware {

    private static final long serialVersionUID = 2811627911120811459L;

    /** This object's memory usage, without its value. */
    private static final long SHALLOW_SIZE = 32;

    /**
     * Never null: a String, Number, Date, Boolean, Point, Shape, Document or ContentPointer.
     */
    private Object value;
    private Locale locale = null;
    private TokenList tokens = null;

    public IngestFieldValue(String value) {
        setValueInternal(value);
    }

    public IngestFieldValue(Number value) {
        setValueInternal(value);
    }

    public IngestFieldValue(Date value) {
        setValueInternal(value);
    }

    public IngestFieldValue(Boolean value) {
        setValueInternal(value);
    }

    public IngestFieldValue(Point value) {
        setValueInternal(value);
    }

    public IngestFieldValue(Shape value) {
        setValueInternal(value);
    }

    public IngestFieldValue(Document value) {
        setValueInternal(value);
    }

    public IngestFieldValue(ContentPointer value) {
        setValueInternal(value);
    }

    /**
     * Every constructor goes through here, so value is never null. hashCode, equals, stringValue
     * and getEstimatedSize rely on that and dereference it without a check.
     */
    private void setValueInternal(Object newValue) {
        if (newValue == null) {
            throw new IllegalArgumentException("Value must not be null");
        }
        this.value = newValue;
    }

    /**
     * Retrieves the value: a String, Number, Date, Boolean, Point, Shape, Document or
     * ContentPointer.
     */
    public Object getValue() {
        return value;
    }

    /**
     * Retrieves the value as text. Dates are written as ISO 8601 text, with milliseconds when
     * they are not whole seconds; other values give their toString.
     */
    public String stringValue() {
        if (value instanceof Date) {
            Date time = (Date)value;
            // Whole seconds use the shorter form: 1500 ms leaves 500 and gets milliseconds, while
            // 2000 ms leaves 0. A negative time such as -1500 leaves -500, so it also gets
            // milliseconds.
            return (time.getTime() % 1000 == 0) ? BradatoDateFormat.format(time) : BradatoDateFormat.formatMilliseconds(time);
        }
        return value.toString();
    }

    /**
     * The locale of the value, or null when it follows its field or document.
     */
    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public void setLocale(Locale value) {
        this.locale = value;
    }

    /**
     * The tokens of the text of this value, or null if it has not been tokenized.
     */
    public TokenList getTokenList() {
        return tokens;
    }

    public void setTokenList(TokenList value) {
        this.tokens = value;
    }

    /**
     * The estimated memory usage of this value, for {@link IngestField#getEstimatedSize()}.
     */
    long getEstimatedSize() {
        long bytes = SHALLOW_SIZE;
        if (value instanceof String) {
            bytes += ModelStringUtils.getMemoryUsage((String)value);
        } else if (value instanceof ContentPointer) {
            // The 16 bytes are on top of the size of the pointer's text form.
            bytes += 16 + ModelStringUtils.getMemoryUsage(value.toString());
        } else if (value instanceof Document) {
            bytes += 1024;
        } else if (value instanceof Shape) {
            bytes += 64;
        } else {
            // Numbers, booleans, dates and points.
            bytes += 24;
        }
        if (tokens != null) {
            // Each token adds a flat 48 bytes, so a value with 10 tokens adds 480.
            bytes += 48L * tokens.size();
        }
        return bytes;
    }

    @Override
    public String toString() {
        return stringValue();
    }

    @Override
    public int hashCode() {
        // A Document has identity equality, so every Document value hashes alike; see equals.
        return (value instanceof Document) ? Document.class.hashCode() : value.hashCode();
    }

    /**
     * Compares the value, locale and tokens. Values compare with their own equals, so an Integer
     * 1 is not a Long 1, except Documents, which are equal when their nodes are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof IngestFieldValue) {
            IngestFieldValue o = (IngestFieldValue)other;
            boolean valueEquals;
            // A Document compares node by node only when both values are Documents.
            if (value instanceof Document && o.value instanceof Document) {
                valueEquals = ((Document)value).isEqualNode((Document)o.value);
            } else {
                valueEquals = value.equals(o.value);
            }
            return valueEquals
                    && ObjectUtils.equals(locale, o.locale)
                    && ObjectUtils.equals(tokens, o.tokens);
        }
        return false;
    }

    /**
     * Copies the value, except immutable ones, and the token list, so that changing the copy leaves
     * this value alone.
     */
    @Override
    public IngestFieldValue clone() {
        try {
            // The shallow copy shares locale and every value type not handled below, such as
            // String, Number, Boolean and ContentPointer.
            IngestFieldValue clone = (IngestFieldValue)super.clone();
            if (value instanceof Date) {
                clone.value = ((Date)value).clone();
            } else if (value instanceof Point) {
                clone.value = ((Point)value).clone();
            } else if (value instanceof Shape) {
                clone.value = ((Shape)value).clone();
            } else if (value instanceof Document) {
                clone.value = ((Document)value).cloneNode(true);
            }
            if (tokens != null) {
                clone.tokens = tokens.clone();
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            // This cannot happen while the class implements Cloneable.
            throw new RuntimeException(e);
        }
    }
}
