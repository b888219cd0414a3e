package com.bradato.sdk.ingest;

import com.bradato.sdk.geo.Point;
import com.bradato.sdk.geo.Shape;
import com.bradato.sdk.util.LocaleAware;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.w3c.dom.Document;

/**
 * A named field of an {@link IngestDocument}, holding any number of values in order.
 * <p>
 * Every addValue and addValues method skips null values.
 */
public class IngestField implements Iterable<IngestFieldValue>, Serializable, Cloneable, LocaleAware {

    private static final long serialVersionUID = -4337203045563744624L;

    /** This object's memory usage, without its name and values. */
    private static final long SHALLOW_SIZE = 48;

    /**
     * May be null: the constructor does not check it, equals handles it, and toString prints it as
     * null.
     */
    private String name;
    /**
     * The locale of the values that have none of their own; null when it follows the document.
     */
    private Locale locale = null;
    /**
     * Never null.
     */
    private ArrayList<IngestFieldValue> values = new ArrayList<>(2);

    public IngestField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Renames the field. Use {@link IngestDocument#renameField(String, String)} for a field that is
     * part of a document, so that the document finds it under its new name.
     */
    public void setName(String value) {
        this.name = value;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public void setLocale(Locale value) {
        this.locale = value;
    }

    /**
     * @return the number of values.
     */
    public int size() {
        return values.size();
    }

    /**
     * @return the first value, or null if the field has no values.
     */
    public IngestFieldValue getFirstValue() {
        return values.size() != 0 ? values.get(0) : null;
    }

    /**
     * Iterates through the values in order. The iterator runs over the live list, so its remove
     * takes the value out of this field.
     */
    @Override
    public Iterator<IngestFieldValue> iterator() {
        return values.iterator();
    }

    /**
     * Appends this exact instance, not a copy.
     */
    public void addValue(IngestFieldValue value) {
        if (value != null) {
            values.add(value);
        }
    }

    public void addValue(String value) {
        if (value != null) {
            // Each typed overload wraps the value in a new IngestFieldValue. Only
            // addValue(IngestFieldValue) stores the caller's own instance.
            values.add(new IngestFieldValue(value));
        }
    }

    public void addValue(Number value) {
        if (value != null) {
            values.add(new IngestFieldValue(value));
        }
    }

    public void addValue(Date value) {
        if (value != null) {
            values.add(new IngestFieldValue(value));
        }
    }

    public void addValue(Boolean value) {
        if (value != null) {
            values.add(new IngestFieldValue(value));
        }
    }

    public void addValue(Point value) {
        if (value != null) {
            values.add(new IngestFieldValue(value));
        }
    }

    public void addValue(Shape value) {
        if (value != null) {
            values.add(new IngestFieldValue(value));
        }
    }

    public void addValue(Document value) {
        if (value != null) {
            values.add(new IngestFieldValue(value));
        }
    }

    public void addValue(ContentPointer value) {
        if (value != null) {
            values.add(new IngestFieldValue(value));
        }
    }

    /**
     * Appends the values in order. This and the overloads below skip null elements; a null array
     * throws NullPointerException.
     */
    public void addValues(String... values) {
        for (String value : values) {
            addValue(value);
        }
    }

    public void addValues(Number... values) {
        for (Number value : values) {
            addValue(value);
        }
    }

    public void addValues(Date... values) {
        for (Date value : values) {
            addValue(value);
        }
    }

    public void addValues(Boolean... values) {
        for (Boolean value : values) {
            addValue(value);
        }
    }

    public void addValues(Point... values) {
        for (Point value : values) {
            addValue(value);
        }
    }

    public void addValues(Shape... values) {
        for (Shape value : values) {
            addValue(value);
        }
    }

    public void addValues(Document... values) {
        for (Document value : values) {
            addValue(value);
        }
    }

    public void addValues(ContentPointer... values) {
        for (ContentPointer value : values) {
            addValue(value);
        }
    }

    /**
     * The estimated memory usage of this field and its values.
     */
    public long getEstimatedSize() {
        // A field with two values gives 48 + the name's usage + 2 × 8, plus the two values' own
        // estimates.
        long bytes = SHALLOW_SIZE + ModelStringUtils.getMemoryUsage(name);
        for (IngestFieldValue value : values) {
            // 8 bytes for the reference held by the list.
            bytes += 8L + value.getEstimatedSize();
        }
        return bytes;
    }

    /**
     * Gives "name": followed by the value, or a bracketed list when there is not exactly one:
     * "title": "Cats", "count": [1, 2] or "empty": []. Numbers and booleans are bare, dates are
     * ISO 8601 text, and quotes and backslashes in text are escaped.
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append('"').append(name).append("\": ");
        // Exactly one value prints bare. Zero values, or several, print as a list.
        if (values.size() == 1) {
            toString(buffer, values.get(0));
        } else {
            String prefix = "[";
            for (IngestFieldValue value : values) {
                buffer.append(prefix);
                toString(buffer, value);
                prefix = ", ";
            }
            // With no values the loop wrote no opening bracket, so it is added here to give [].
            if (values.size() == 0) {
                buffer.append('[');
            }
            buffer.append(']');
        }
        return buffer.toString();
    }

    private static void toString(StringBuilder buffer, IngestFieldValue value) {
        Object v = value.getValue();
        // Numbers and booleans go out unquoted. Every other value, dates included, is written as
        // quoted text from stringValue.
        if (v instanceof Number || v instanceof Boolean) {
            buffer.append(v);
        } else {
            String str = value.stringValue();
            buffer.append('"');
            // Only quotes and backslashes are escaped, so a"b prints as "a\"b". Every other
            // character, newlines included, goes out as it is.
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (c == '"' || c == '\\') {
                    buffer.append('\\');
                }
                buffer.append(c);
            }
            buffer.append('"');
        }
    }

    @Override
    public int hashCode() {
        // Hashes the values only, a subset of what equals compares.
        return values.hashCode();
    }

    /**
     * Compares the name (case-sensitive), the locale and the values in order.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof IngestField) {
            IngestField o = (IngestField)other;
            return ObjectUtils.equals(name, o.name)
                    && ObjectUtils.equals(locale, o.locale)
                    && values.equals(o.values);
        }
        return false;
    }

    /**
     * Each value is cloned, so that changing the copy or its values leaves this field alone.
     */
    @Override
    public IngestField clone() {
        try {
            // super.clone shares the name, the locale and the values list. String and Locale are
            // immutable, so only the list and its values need copying.
            IngestField clone = (IngestField)super.clone();
            clone.values = new ArrayList<>(values.size());
            for (IngestFieldValue value : values) {
                clone.values.add(value.clone());
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
