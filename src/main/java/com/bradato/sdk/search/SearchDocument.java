package com.bradato.sdk.search;

import com.bradato.sdk.geo.Point;
import com.bradato.sdk.geo.Shape;
import com.bradato.sdk.search.relevancy.RelevancyFeatureVector;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A document returned as part of a list of matching documents when a search is performed.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class SearchDocument implements Iterable<SearchField>, Cloneable, Externalizable {
    private static final List<SearchDocument> DEFAULT_CHILD_DOCUMENTS = Collections.emptyList();

    /**
     * Total amount of child documents that are nested under the document
     */
    @XmlAttribute
    private long totalChildren = -1;

    /**
     * The child documents that are embedded under the parent document
     */
    @XmlElement(name = "childDocument")
    private List<SearchDocument> children = null;

    /**
     * Keys are the lowercased field names and insertion order is kept, so lookups are
     * case-insensitive while each SearchField keeps the name it was given. JAXB skips this map and
     * goes through getFields_jaxb and setFields_jaxb instead.
     */
    @XmlTransient
    private Map<String, SearchField> fields = new LinkedHashMap<>();

    private RelevancyFeatureVector features = null;

    /**
     * Create a new instance.
     */
    public SearchDocument() {
    }

    /**
     * Create a new instance with a single value for '.id'.
     *
     * @param id The new document's id.
     */
    public SearchDocument(String id) {
        // A null id adds nothing, leaving getId to return "".
        addValue(".id", id);
    }

    public String getId() {
        // An absent or multi-valued .id gives "" rather than null.
        SearchField field = getField(".id");
        if (field != null && field.size() == 1) {
            return field.getFirstValue().stringValue();
        } else {
            return "";
        }
    }

    /**
     * Returns the zone of this document.  May be null.
     *
     * @return The zone, or null
     */
    public String getZone() {
        SearchField field = getField(".zone");
        return (field != null && field.size() == 1) ? field.getFirstValue().stringValue() : null;
    }

    public RelevancyFeatureVector getFeatures() {
        return features;
    }

    public void setFeatures(RelevancyFeatureVector value) {
        this.features = value;
    }

    /**
     * Return the score for this document, or 0 if it is not available.
     */
    public float getScore() {
        // An absent or multi-valued .score gives 0, the same as a real score of 0.
        final SearchField field = getField(".score");
        if (field != null && field.size() == 1) {
            return field.getFirstValue().floatValue();
        } else {
            return 0f;
        }
    }

    /**
     * Returns the number of field collections in this document.
     *
     * @return Number of fields
     */
    public int size() {
        return fields.size();
    }

    public Iterable<String> getFieldNames() {
        return new FieldNamesIterable();
    }

    @Override
    public Iterator<SearchField> iterator() {
        return fields.values().iterator();
    }

    /**
     * Returns {@code true} if this property collection has a field named {@code field}.
     *
     * @param field Name of field to check for
     * @return {@code true} if field is found, {@code false} otherwise
     */
    public boolean containsField(String field) {
        return field != null ? fields.containsKey(field.toLowerCase()) : false;
    }

    /**
     * Returns the named field, or {@code null} if the field doesn't exist or has no values.
     *
     * @param field Name of field to retrieve
     * @return The field, or {@code null} if not defined
     */
    public SearchField getField(String field) {
        SearchField f = getInternal(field);
        // A field without values is treated as absent.
        return f != null && f.size() != 0 ? f : null;
    }

    /**
     * Directly set a field.  This will replace an existing field with the
     * same name, so be aware.
     *
     * @param field The field to set
     */
    public void setField(SearchField field) {
        if (field != null) {
            putInternal(field.getName(), field);
        }
    }

    /**
     * Returns the first value in the named field, or {@code null} if the field doesn't exist.
     *
     * @param  field Name of field to find.
     * @return Value from the first property, or {@code null} if no matching property was found.
     */
    public SearchFieldValue getFirstValue(String field) {
        // Unlike getField, this does not treat a field with no values as absent; it asks that
        // field for its first value.
        SearchField f = getInternal(field);
        return (f != null) ? f.getFirstValue() : null;
    }

    /**
     * If the field oldName exists, it will be renamed to newName.  Note that if newName already
     * exists, it will be over-written.
     *
     * @param oldName The current field name
     * @param newName The new field name
     */
    public void renameField(String oldName, String newName) {
        // When newName is null the field is removed and not put back, because putInternal ignores
        // null names. A rename that differs only in case lands on the same key.
        SearchField field = removeInternal(oldName);
        if (field != null) {
            field.setName(newName);
            putInternal(newName, field);
        }
    }

    /**
     * Removes the named field, if it exists.
     *
     * @param field Name of the field to remove
     */
    public void removeField(String field) {
        removeInternal(field);
    }

    /**
     * Removes all data from the document.
     */
    public void clear() {
        // totalChildren and features are left as they are.
        this.children = null;
        this.fields.clear();
    }

    /**
     * @see SearchField#addValues(String...)
     */
    public void addValues(String field, String... values) {
        // validate runs first so that empty or all-null input never creates an empty field entry.
        if(validate(values)) {
            initField(field).addValues(values);
        }
    }

    /**
     * @see SearchField#addValues(Number...)
     */
    public void addValues(String field, Number... values) {
        if (validate(values)) {
            initField(field).addValues(values);
        }
    }

    /**
     * @see SearchField#addValues(Date...)
     */
    public void addValues(String field, Date... values) {
        if(validate(values)) {
            initField(field).addValues(values);
        }
    }

    /**
     * @see SearchField#addValues(Boolean...)
     */
    public void addValues(String field, Boolean... values) {
        if(validate(values)) {
            initField(field).addValues(values);
        }
    }

    /**
     * @see SearchField#addValues(Point...)
     */
    public void addValues(String field, Point... values) {
        if(validate(values))
            initField(field).addValues(values);
    }

    /**
     * @see SearchField#addValues(Shape...)
     */
    public void addValues(String field, Shape... values) {
        if (validate(values)) {
            initField(field).addValues(values);
        }
    }

    /**
     * @see SearchField#addValue(SearchFieldValue)
     */
    public void addValue(String field, SearchFieldValue value) {
        if (value != null) {
            initField(field).addValue(value);
        }
    }

    /**
     * @see SearchField#addValue(String)
     */
    public void addValue(String field, String value) {
        if (value != null) {
            initField(field).addValue(value);
        }
    }

    /**
     * @see SearchField#addValue(Number)
     */
    public void addValue(String field, Number value) {
        if (value != null) {
            initField(field).addValue(value);
        }
    }

    /**
     * @see SearchField#addValue(Date)
     */
    public void addValue(String field, Date value) {
        if (value != null) {
            initField(field).addValue(value);
        }
    }

    /**
     * @see SearchField#addValue(Boolean)
     */
    public void addValue(String field, Boolean value) {
        if (value != null) {
            initField(field).addValue(value);
        }
    }

    /**
     * @see SearchField#addValue(Point)
     */
    public void addValue(String field, Point value) {
        if (value != null) {
            initField(field).addValue(value);
        }
    }

    /**
     * @see SearchField#addValue(Shape)
     */
    public void addValue(String field, Shape value) {
        if (value != null) {
            initField(field).addValue(value);
        }
    }

    /**
     * True when at least one element is non-null. For example (null, "a") passes, while (null,
     * null) and an empty array do not.
     */
    private static <T> boolean validate(T... values) {
        if (values != null && values.length != 0) {
            for (T value : values) {
                if (value != null) {
                    // if there is at least one value, return true
                    return true;
                }
            }
        }
        return false;
    }

    private SearchField initField(String name) {
        SearchField field = getInternal(name);
        if (field == null) {
            field = new SearchField(name);
            putInternal(name, field);
        }
        return field;
    }

    /**
     * Returns the total amount of child documents embedded under the document
     */
    public long getTotalChildren() {
        // Starts at -1 and is changed only by setTotalChildren or readExternal; it is not derived
        // from the children list.
        return totalChildren;
    }

    /**
     * Sets the total amount of child documents embedded under this document
     */
    public void setTotalChildren(long value) {
        this.totalChildren = value;
    }

    /**
     * Returns {@code true} if any child documents are nested under the document.
     *
     * @return {@code true} if any child documents are nested uder the document
     */
    public boolean containsChildDocuments() {
        return this.children != null && this.children.size() != 0;
    }

    /**
     * Returns the amount of child documents are nested under the document.
     *
     * @return The amount of child documents
     */
    public int getChildDocumentCount() {
        return this.children != null ? this.children.size() : 0;
    }

    /**
     * Returns a child document that is nested under the document.
     *
     * @param index The index of the child document to retrieve.
     * @return The nested child document
     */
    public SearchDocument getChildDocument(int index) {
        // With no children this throws the same exception type a list would for an out-of-range
        // index.
        if (this.children != null) {
            return this.children.get(index);
        } else {
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }
    }

    /**
     * Returns the child documents that are nested under the document.
     *
     * @return Nested child documents
     */
    public Iterable<SearchDocument> getChildDocuments() {
        // Returns the live list when there are children.
        return this.children != null ? this.children : DEFAULT_CHILD_DOCUMENTS;
    }

    /**
     * Sets the list of child documents to be embedded under the document.
     */
    public void setChildDocuments(SearchDocument... value) {
        if (value != null) {
            setChildDocuments(Arrays.asList(value));
        } else {
            this.children = null;
        }
    }

    /**
     * Sets the list of child documents to be embedded under the document.
     */
    public void setChildDocuments(Iterable<SearchDocument> value) {
        if (value != null) {
            List<SearchDocument> newChildren = new ArrayList<>();
            for (SearchDocument child : value) {
                if (child != null) {
                    newChildren.add(child);
                }
            }
            // An empty result is stored as null, so children is either null or non-empty;
            // addChildDocument keeps this by creating the list only when it adds something. Null
            // elements are dropped.
            this.children = newChildren.size() != 0 ? newChildren : null;
        } else {
            this.children = null;
        }
    }

    /**
     * Adds a child document to be embedded under the document.
     *
     * @param value Nested child document to add
     */
    public void addChildDocument(SearchDocument value) {
        if(value != null) {
            if (this.children == null) {
                this.children = new ArrayList<>();
            }
            this.children.add(value);
        }
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        this.toString(buffer, 1);
        return buffer.toString();
    }

    protected void toString(StringBuilder buffer, int depth) {
        String prefix = "{";
        for (SearchField field : this.fields.values()) {
            buffer.append(prefix).append(field);
            prefix = ", ";
        }
        if (this.features != null) {
            buffer.append(prefix).append("features: \"").append(this.features).append("\"");
            prefix = ", ";
        }
        if (this.children != null) {
            buffer.append(prefix).append("children: [");
            Iterator<SearchDocument> iter = this.children.iterator();
            while (iter.hasNext()) {
                buffer.append("\n");
                // Indentation is two spaces per depth level, so a child of the top document starts
                // at 2 spaces and a grandchild at 4.
                for (int i = 0; i < depth; i++) {
                    buffer.append(' ').append(' ');
                }
                iter.next().toString(buffer, depth+1);
                if (iter.hasNext()) {
                    buffer.append(",");
                }
            }
            buffer.append("]");
        } else if (prefix.equals("{")) {
            buffer.append("{");
        }
        buffer.append("}");
    }

    @Override
    public int hashCode() {
        // Only fields are hashed; equals also compares totalChildren, features and children, so
        // documents that are equal still hash alike.
        return this.fields.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof SearchDocument) {
            SearchDocument o = (SearchDocument) other;
            return this.totalChildren == o.totalChildren &&
                    Objects.equals(this.fields, o.fields) &&
                    Objects.equals(this.features, o.features) &&
                    Objects.equals(this.children, o.children);
        }
        return false;
    }

    @Override
    public SearchDocument clone() {
        try {
            // super.clone copies totalChildren. Fields, features and children are then replaced by
            // cloned copies rather than shared with this document.
            SearchDocument clone = (SearchDocument) super.clone();
            clone.fields = new LinkedHashMap<>();
            for (SearchField field : this.fields.values()) {
                clone.putInternal(field.getName(), field.clone());
            }
            if (this.features != null) {
                clone.features = this.features.clone();
            }
            if (this.children != null) {
                clone.children = new ArrayList<>();
                for (SearchDocument child : this.children) {
                    clone.children.add(child.clone());
                }
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            // SearchDocument implements Cloneable, so Object.clone does not throw here; the catch
            // exists only for the checked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads in the order writeExternal writes: totalChildren, field count and fields, feature
     * count (-1 for none) with name/value pairs, then child count and children. Both methods must
     * change together.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException {
        this.totalChildren = in.readLong();

        int fieldCount = in.readInt();
        for (int i = 0; i < fieldCount; i++) {
            SearchField field = new SearchField();
            field.readExternal(in);
            // setField lowercases the key, so field names read from the stream that differ only in
            // case collapse to the last one read.
            setField(field);
        }

        int featureCount = in.readInt();
        // -1 restores null features, while 0 gives an empty vector, so the two stay distinct after
        // a round trip.
        if (featureCount >= 0) {
            this.features = new RelevancyFeatureVector(featureCount);
            for (int i = 0; i < featureCount; i++) {
                String name = in.readUTF();
                float value = in.readFloat();
                this.features.addFeature(name, value);
            }
        }

        int childCount = in.readInt();
        for (int i = 0; i < childCount; i++) {
            SearchDocument child = new SearchDocument();
            child.readExternal(in);
            addChildDocument(child);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(this.totalChildren);

        out.writeInt(this.fields.size());
        for (SearchField field : this.fields.values()) {
            field.writeExternal(out);
        }

        if (this.features != null) {
            out.writeInt(this.features.size());
            for (int i = 0; i < this.features.size(); i++) {
                // writeUTF limits each feature name to 65535 bytes of modified UTF-8.
                out.writeUTF(this.features.getFeatureName(i));
                out.writeFloat(this.features.getFeatureValue(i));
            }
        } else {
            out.writeInt(-1);
        }

        // Each child is written recursively in this same layout.
        int childDocCount = getChildDocumentCount();
        out.writeInt(childDocCount);
        for (int i = 0; i < childDocCount; i++) {
            getChildDocument(i).writeExternal(out);
        }

    }

    /**
     * JAXB reads and writes fields as "field" elements through this getter and setter. Returning
     * null for an empty document writes no elements.
     */
    @XmlElement(name = "field")
    private SearchField[] getFields_jaxb() {
        return this.fields.size() != 0 ? this.fields.values().toArray(EMPTY_FIELDS) : null;
    }

    private void setFields_jaxb(SearchField[] value) {
        Map<String,SearchField> newFields = new LinkedHashMap<>();
        if (value != null) {
            for (SearchField field : value) {
                // Keys are lowercased as in putInternal; a later field with the same name replaces
                // an earlier one.
                newFields.put(field.getName().toLowerCase(), field);
            }
        }
        this.fields = newFields;
    }

    private SearchField getInternal(String name) {
        return name != null ? this.fields.get(name.toLowerCase()) : null;
    }

    private SearchField putInternal(String name, SearchField field) {
        return name != null ? this.fields.put(name.toLowerCase(), field) : null;
    }

    private SearchField removeInternal(String name) {
        return name != null ? this.fields.remove(name.toLowerCase()) : null;
    }

    private static final SearchField[] EMPTY_FIELDS = new SearchField[0];

    private final class FieldNamesIterable implements Iterable<String> {
        @Override
        public Iterator<String> iterator() {
            // Names come from SearchField.getName, so they keep their original case rather than
            // the lowercased key.
            return new FieldNamesIterator(SearchDocument.this.fields.values().iterator());
        }
    }

    private static final class FieldNamesIterator implements Iterator<String> {
        private final Iterator<SearchField> iter;

        public FieldNamesIterator(Iterator<SearchField> iter) {
            this.iter = iter;
        }

        @Override
        public boolean hasNext() {
            return this.iter.hasNext();
        }

        @Override
        public String next() {
            return this.iter.next().getName();
        }

        @Override
        public void remove() {
            // Removing through the name iterator removes that field from the document.
            this.iter.remove();
        }
    }
}
