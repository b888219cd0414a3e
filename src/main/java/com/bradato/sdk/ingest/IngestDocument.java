package com.bradato.sdk.ingest;

import com.bradato.sdk.geo.Point;
import com.bradato.sdk.geo.Shape;
import com.bradato.sdk.security.BradatoAcl;
import com.bradato.sdk.security.BradatoGroupMembership;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.util.LocaleAware;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.w3c.dom.Document;

/**
 * A document to be ingested, made of named fields.
 * 
 * There can only be one field with a given name in a document (names are
 * case-insensitive), but that field may hold any number of values.
 */
public class IngestDocument implements Iterable<IngestField>, Serializable, Cloneable, LocaleAware {
    
    /**
     * Changing this value makes previously serialized documents unreadable.
     */
    private static final long serialVersionUID = 5753731767017126704L;

    /**
     * Default document mode. 
     */
    public static final DocumentMode DEFAULT_DOCUMENT_MODE = DocumentMode.ADD;

    /** This object's memory usage **/
    private static final long SHALLOW_SIZE = 128;

    /**
     * clear() leaves the mode as it is, unlike the other properties; equals compares it.
     */
    private DocumentMode mode = DEFAULT_DOCUMENT_MODE;
    private String id = null;
    private UUID correlationId = null;
    private Locale locale = null;
    private BradatoAcl acl = null;
    private BradatoPrincipal principal = null;
    private BradatoGroupMembership groupMembership = null;
    /**
     * Keys are lower-cased field names, which makes lookups case-insensitive. Every value here
     * also sits in fieldList below index fieldCount; fieldList may also hold null slots left by
     * removals.
     */
    private Map<String, IngestField> fields = new HashMap<>();
    

    /**
     * Default constructor.
     */
    private IngestDocument() {        
    }
    
    public IngestDocument(String id) {
        this.id = id;
    }

    public IngestDocument(String id, DocumentMode mode) {
        this.mode = mode;
        this.id = id;
    }

    /**
     * Gets the id of the document.
     * @return The id of the document or <code>null</code> if no id has been assigned.
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the id of the document.
     * @param value The id of the document.
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Retrieves the correlation id from this document if one exists.
     * @return - the correlation id or null if it does not exist.
     */
    public UUID getCorrelationId() {
        return this.correlationId;
    }
    
    /**
     * Set the correlation id on the document.
     * @param v - the correlation id or null.
     */
    public void setCorrelationId(UUID v) {
        this.correlationId = v;
    }

    /**
     * importFields uses this as the fallback locale for copied fields and values that have none.
     */
    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public void setLocale(Locale value) {
        locale = value;
    }
    
    public DocumentMode getMode() {
        return mode;
    }

    public void setMode(DocumentMode value) {
        mode = value;
    }

    public BradatoAcl getAcl() {
        return acl;
    }

    public void setAcl(BradatoAcl value) {
        acl = value;
    }

    public BradatoPrincipal getPrincipal() {
        return principal;
    }

    public void setPrincipal(BradatoPrincipal value) {
        principal = value;
    }
    
    public BradatoGroupMembership getGroupMembership() {
        return groupMembership;
    }

    public void setGroupMembership(BradatoGroupMembership value) {
        groupMembership = value;
    }
    
    /**
     * The zone is an ordinary field named ".zone", so it counts in size(), shows up in iteration
     * and takes part in equals.
     */
    public String getZone() {
        IngestFieldValue value = getFirstValue(".zone");
        return value != null ? value.stringValue() : null;
    }
    
    /**
     * Replaces any previous zone field with one holding a single value; null removes it.
     */
    public void setZone(String value) {
        if (value != null) {
            IngestField field = new IngestField(".zone");
            field.addValue(value);
            putInternal(".zone", field);
        } else {
            removeInternal(".zone");
        }
    }

    /**
     * @return Number of IngestField objects in this document
     */
    public int size() {
        return fields.size();
    }
    
    /**
     * True for a field that exists but holds no values, while getField returns null for it.
     */
    public boolean containsField(String name) {
        return name != null ? fields.containsKey(name.toLowerCase()) : false;
    }
    
    public Iterable<String> getFieldNames() {
        return new FieldNamesIterable();
    }

    @Override
    public Iterator<IngestField> iterator() {
        // Walks fieldList in insertion order, skipping removed slots. The iterator keeps the array
        // and count it is given, so fields appended later are not seen, and after the array grows
        // it no longer sees removals or replacements.
        return new IngestFieldIterator(fieldList, fieldCount);
    }

    public void clear() {
        fields.clear();
        acl = null;
        principal = null;
        groupMembership = null;
        id = null;
        correlationId = null;
        locale = null;
        // A fresh array, so iterators made before clear() keep seeing the old fields.
        fieldList = new IngestField[INITIAL_CAPACITY_SIZE];
        fieldCount = 0;
    }
    
    /** 
     * Returns the named field, or null if the field does not exist or has no values associated with it.
     */
    public IngestField getField(String field) {
        IngestField f = getInternal(field);
        // A field with zero values is treated as absent.
        return f != null && f.size() != 0 ? f : null;
    }

    /**
     * Both names are case-insensitive. A null newName does nothing, and a null oldName throws
     * NullPointerException. If newName already names another field, that field is dropped, and the
     * renamed field keeps its own iteration position.
     */
    public void renameField(String oldName, String newName) {
        renameInternal(oldName, newName);
    }

    /** 
     * Remove the named field from this document.
     * @param name - the name of the field to remove
     */
    public void removeField(String name) {
        removeInternal(name);
    }

    /**
     * Import all fields of the given document into the current document.
     * If the field exists on the current document all new values will be added to the field.
     * Otherwise if the field does not exist on the current document it will be added.
     * 
     */
    public void importFields(IngestDocument doc) {
        // Every imported field or value is a clone, so the two documents share none of them.
        Locale docLocale = doc.getLocale();
        for (IngestField field: doc) {
            IngestField previous = getInternal(field.getName());
            if (previous != null) {
                // Locale precedence for an appended value: its own, then the source field's, then
                // the source document's.
                Locale fieldLocale = field.getLocale()!= null? field.getLocale() : docLocale;
                Iterator iterator = field.iterator();
                while (iterator.hasNext()) {
                    IngestFieldValue value = (IngestFieldValue)iterator.next();
                    IngestFieldValue clone = value.clone();
                    if (clone.getLocale() == null){
                        clone.setLocale(fieldLocale);
                    }
                    previous.addValue(clone);
                }
            } else {
                // A new field is copied whole. Only the field itself receives the document locale
                // when it has none; its values are left unchanged.
                IngestField clone =  field.clone();
                if (clone.getLocale() == null){
                    clone.setLocale(docLocale);
                }
                // Stored under the source field's name, which putInternal lower-cases for the key.
                putInternal(field.getName(), clone);
            }
        }
    }

    /** 
     * Return the first value for the given field, or null if no such field exists or if it has no values.
     * @return the first {@link IngestFieldValue} or null if none exist.
     */
    public IngestFieldValue getFirstValue(String field) {
        IngestField f = getInternal(field);
        return f != null ? f.getFirstValue() : null;
    }

    /**
     * Stores this exact instance, replacing any field of the same name, even when it holds no
     * values; null is ignored.
     */
    public void setField(IngestField field) {
        if (field != null) {
            putInternal(field.getName(), field);
        }
    }

    /**
     * This and the overloads below replace the whole field. If the built field ends up with no
     * values, any existing field of that name is removed rather than stored empty.
     */
    public void setField(String field, String... values) {
        IngestField f = new IngestField(field);
        f.addValues(values);
        setFieldInternal(f);
    }

    public void setField(String field, Number... values) {
        IngestField f = new IngestField(field);
        f.addValues(values);
        setFieldInternal(f);
    }
    
    public void setField(String field, Boolean... values) {
        IngestField f = new IngestField(field);
        f.addValues(values);
        setFieldInternal(f);
    }

    public void setField(String field, Date... values) {
        IngestField f = new IngestField(field);
        f.addValues(values);
        setFieldInternal(f);
    }

    public void setField(String field, Point... values) {
        IngestField f = new IngestField(field);
        f.addValues(values);
        setFieldInternal(f);
    }

    public void setField(String field, Shape... values) {
        IngestField f = new IngestField(field);
        f.addValues(values);
        setFieldInternal(f);
    }

    public void setField(String field, ContentPointer... values) {
        IngestField f = new IngestField(field);
        f.addValues(values);
        setFieldInternal(f);
    }

    public void setField(String field, Document... values) {
        IngestField f = new IngestField(field);
        f.addValues(values);
        setFieldInternal(f);
    }

    /** Add one or more values to the named field in this document.  If the values argument is null or contains no
     * element with a non-null value, no field will be constructed and this method will return without doing
     * anything.
     * @param field - the name of the field where to add the values
     * @param values - the values to add.
     */
    public void addValues(String field, String... values) {
        // Nothing is created unless at least one value is non-null; the field's existing values
        // are kept and the new ones added.
        if (validate(values)){
            initField(field).addValues(values);
        }
    }

    /** Add one or more values to the named field in this document.  If the values argument is null or contains no
     * element with a non-null value, no field will be constructed and this method will return without doing
     * anything.
     * @param field - the name of the field where to add the values
     * @param values - the values to add.
     */
    public void addValues(String field, Number... values) {
        if (validate(values)){
            initField(field).addValues(values);
        }
    }

    /** Add one or more values to the named field in this document.  If the values argument is null or contains no
     * element with a non-null value, no field will be constructed and this method will return without doing
     * anything.
     * @param field - the name of the field where to add the values
     * @param values - the values to add.
     */
    public void addValues(String field, Date... values) {
        if (validate(values)){
            initField(field).addValues(values);
        }
    }

    /** Add one or more values to the named field in this document.  If the values argument is null or contains no
     * element with a non-null value, no field will be constructed and this method will return without doing
     * anything.
     * @param field - the name of the field where to add the values
     * @param values - the values to add.
     */
    public void addValues(String field, Boolean... values) {
        if (validate(values)){
            initField(field).addValues(values);
        }
    }
    
    /** Add one or more values to the named field in this document.  If the values argument is null or contains no
     * element with a non-null value, no field will be constructed and this method will return without doing
     * anything.
     * @param field - the name of the field where to add the values
     * @param values - the values to add.
     */
    public void addValues(String field, Point... values) {
        if (validate(values)){
            initField(field).addValues(values);
        }
    }

    /** Add one or more values to the named field in this document.  If the values argument is null or contains no
     * element with a non-null value, no field will be constructed and this method will return without doing
     * anything.
     * @param field - the name of the field where to add the values
     * @param values - the values to add.
     */
    public void addValues(String field, Shape... values) {
        if (validate(values)){
            initField(field).addValues(values);
        }
    }

    /** Add one or more values to the named field in this document.  If the values argument is null or contains no
     * element with a non-null value, no field will be constructed and this method will return without doing
     * anything.
     * @param field - the name of the field where to add the values
     * @param values - the values to add.
     */
    public void addValues(String field, Document... values) {
        if (validate(values)){
            initField(field).addValues(values);
        }
    }

    /**
     * Add one or more values to the named field in this document.  If the values argument is null or contains no
     * element with a non-null value, no field will be constructed and this method will return without doing
     * anything.
     * @param field - the name of the field where to add the values
     * @param values - the values to add.
     */
    public void addValues(String field, ContentPointer... values) {
        if (validate(values)){
            initField(field).addValues(values);
        }
    }

    /** Add a new value to the named field in this document.  If the value argument is null, no field will be
     * constructed and this method will return without doing anything.  If the value is not null but a field already
     * exists with the given name, the value is added to the existing field.
     */
    public void addValue(String field, IngestFieldValue value){
        // Appends to an existing field regardless of name case, or creates one.
        if (value != null){
            initField(field).addValue(value);
        }
    }

    /** Add a new value to the named field in this document.
     * If the value argument is <code>null</code>, no field will be constructed and this method will return without
     * doing anything.  If the field already exists in the document, the new value is added to it.
     * 
     * @param name - the name of the field to construct or add to
     * @param value - the value to add.
     */
    public void addValue(String name, String value) {
        if (value != null) {
            initField(name).addValue(value);
        }
    }

    /** Add a new value to the named field in this document.
     * If the value argument is <code>null</code>, no field will be constructed and this method will return without
     * doing anything.  If the field already exists in the document, the new value is added to it.
     * 
     * @param name - the name of the field to construct or add to
     * @param value - the value to add.
     */
    public void addValue(String name, Number value) {
        if (value != null) {
            initField(name).addValue(value);
        }
    }

    /** Add a new value to the named field in this document.
     * If the value argument is <code>null</code>, no field will be constructed and this method will return without
     * doing anything.  If the field already exists in the document, the new value is added to it.
     * 
     * @param name - the name of the field to construct or add to
     * @param value - the value to add.
     */
    public void addValue(String name, Date value) {
        if (value != null) {
            initField(name).addValue(value);
        }
    }

    /** Add a new value to the named field in this document.
     * If the value argument is <code>null</code>, no field will be constructed and this method will return without
     * doing anything.  If the field already exists in the document, the new value is added to it.
     * 
     * @param name - the name of the field to construct or add to
     * @param value - the value to add.
     */
    public void addValue(String name, Boolean value) {
        if (value != null) {
            initField(name).addValue(value);
        }
    }

    /** Add a new value to the named field in this document.
     * If the value argument is <code>null</code>, no field will be constructed and this method will return without
     * doing anything.  If the field already exists in the document, the new value is added to it.
     * 
     * @param name - the name of the field to construct or add to
     * @param value - the value to add.
     */
    public void addValue(String name, Point value) {
        if (value != null) {
            initField(name).addValue(value);
        }
    }
    
    /** Add a new value to the named field in this document.
     * If the value argument is <code>null</code>, no field will be constructed and this method will return without
     * doing anything.  If the field already exists in the document, the new value is added to it.
     * 
     * @param name - the name of the field to construct or add to
     * @param value - the value to add.
     */
    public void addValue(String name, Shape value) {
        if (value != null) {
            initField(name).addValue(value);
        }
    }
    
    /** Add a new value to the named field in this document.
     * If the value argument is <code>null</code>, no field will be constructed and this method will return without
     * doing anything.  If the field already exists in the document, the new value is added to it.
     * 
     * @param name - the name of the field to construct or add to
     * @param value - the value to add.
     */
    public void addValue(String name, Document value) {
        if (value != null) {
            initField(name).addValue(value);
        }
    }

    /** Add a new value to the named field in this document.
     * If the value argument is <code>null</code>, no field will be constructed and this method will return without
     * doing anything.  If the field already exists in the document, the new value is added to it.
     * 
     * @param name - the name of the field to construct or add to
     * @param value - the value to add.
     */
    public void addValue(String name, ContentPointer value) {
        if (value != null) {
            initField(name).addValue(value);
        }
    }
	
    /**
     * Make sure that at least one value is non-null
     */
    private static <T> boolean validate(T... values) {
        // For example, (null, "a") passes, while (null, null), an empty array or a null array
        // fails.
        if (values == null || values.length == 0) {
            return false;
        }
        for (T v : values) {
            if (v != null) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Never stores an empty field: a field of size 0 removes the current one instead.
     */
    private void setFieldInternal(IngestField field) {
        if (field != null) {
            if (field.size() != 0) {
                putInternal(field.getName(), field);
            } else {
                removeInternal(field.getName());
            }
        }
    }

    /**
     * The lookup ignores case, but a newly created field keeps the name exactly as given.
     */
    private <T> IngestField initField(String name) {
        IngestField field = getInternal(name);
        if (field == null) {
            field = new IngestField(name);
            putInternal(name, field);
        }
        return field;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        // The mode is always printed; other properties appear only when set, and fields follow
        // insertion order.
        buffer.append("{ \"mode\": \"").append(mode).append('\"');
        if (this.id != null) {
            buffer.append(", \".id\": \"").append(this.id).append('\"');
        }
        if (this.correlationId != null) {
            buffer.append(", \"correlationId\": \"").append(this.correlationId).append('\"');
        }
        if (this.acl != null) {
            buffer.append(", \"acl\": \"").append(this.acl).append('\"');
        }
        if (this.principal != null) {
            buffer.append(", \"principal\": \"").append(this.principal).append('\"');
        }
        if (this.groupMembership != null) {
            buffer.append(", \"groupMembership\": \"").append(this.groupMembership).append('\"');
        }
        if (this.locale != null) {
            buffer.append(", \"locale\": \"").append(this.locale.toLanguageTag()).append('\"');
        }
        for (IngestField field: fieldList) {
            if (field != null) {
                buffer.append(", ").append(field);
            }
        }
        buffer.append(" }");
        return buffer.toString();
    }
    
    @Override
    public int hashCode() {
        // Uses only the fields, which equals also compares, so equal documents get equal hash
        // codes.
        return this.fields.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof IngestDocument) {
            IngestDocument o = (IngestDocument)other;
            // Fields are compared as a map, so insertion order and removed slots do not matter.
            return this.mode == o.mode
                    && ObjectUtils.equals(this.id, o.id)
                    && ObjectUtils.equals(this.acl, o.acl)
                    && ObjectUtils.equals(this.principal, o.principal)
                    && ObjectUtils.equals(this.groupMembership, o.groupMembership)
                    && ObjectUtils.equals(this.correlationId, o.correlationId)
                    && ObjectUtils.equals(this.locale, o.locale)
                    && ObjectUtils.equals(this.fields, o.fields);
        }
        return false;
    }

    @Override
    public IngestDocument clone() {
        try {            
            // super.clone copies references only, so the map and array must be rebuilt below, or
            // both documents would share and change the same fields. id and acl remain the same
            // instances as in the original.
            IngestDocument clone = (IngestDocument)super.clone();
            if (this.locale != null) {
                clone.locale = (Locale)this.locale.clone();
            }
            if (this.principal != null) {
                clone.principal = this.principal.clone();
            }
            if (this.groupMembership != null) {
                clone.groupMembership = this.groupMembership.clone();
            }
            clone.fields = new HashMap<>();
            clone.fieldList = new IngestField[INITIAL_CAPACITY_SIZE];
            clone.fieldCount = 0;
            // Rebuilt from the map, so the copy has no removed slots, and its iteration order
            // follows the HashMap rather than the original insertion order.
            for (IngestField field: fields.values()) {
                clone.putInternal(field.getName(), field.clone());
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }    
    }

    /**
     * Get a field for internal use (including ".zone" fields)
     */
    private IngestField getInternal(String name) {
        // A null name finds nothing instead of throwing.
        return name != null ? fields.get(name.toLowerCase()) : null;
    }

    /**
     * Put a field for internal use (including ".zone" fields)
     */
    private IngestField putInternal(String name, IngestField field) {
        if (name == null) {
            return null;
        }
        // Only the key is lower-cased; the field keeps its own name as given.
        IngestField previousField = this.fields.put(name.toLowerCase(), field);
        // Replacing reuses the old field's slot, so a name keeps its iteration position.
        if (previousField != null) {
            for (int i = 0; i < fieldCount; i++) {
                if (previousField == fieldList[i]) {
                    fieldList[i] = field;
                    return previousField;
                }
            }
            return previousField;
        }
        else {
            // A new name is appended after making room, which may compact the array.
            ensureCapacity();
            fieldList[fieldCount] = field;
            fieldCount += 1;
            return previousField;
        }
    }

    /**
     * Remove a field for internal use (including ".zone" fields)
     */
    private IngestField removeInternal(String name) {
        if (name == null) {
            return null;
        }
        // fieldCount is not reduced; the nulled slot is reclaimed only when ensureCapacity
        // compacts a full array.
        IngestField ingestField = this.fields.remove(name.toLowerCase());
        if (ingestField != null) {
            for (int i = 0; i < fieldCount; i++) {
                if (ingestField == fieldList[i]) {
                    // We don't move the value in the array,
                    // but we make the field as null in order to
                    // use a single iterator and the fastest add or put.
                    fieldList[i] = null;
                    return ingestField;
                }
            }

            return ingestField;
        }
        else {
            return ingestField;
        }
    }

    /**
     * Rename a field for internal use (including ".zone" fields)
     */
    private IngestField renameInternal(String oldName, String newName) {
        if (newName == null) {
            return null;
        }
        // The same field instance moves under the new key and keeps its slot in fieldList. For
        // example, renaming "Title" to "TITLE" only changes the stored name.
        IngestField oldIngestField = this.fields.remove(oldName.toLowerCase());
        if (oldIngestField != null) {
            oldIngestField.setName(newName);
            IngestField previousIngestField = this.fields.put(newName.toLowerCase(), oldIngestField);
            // A different field already held newName: it has just left the map, and its slot is
            // emptied below.
            if (previousIngestField != null) {
                for (int i = 0; i < fieldCount; i++) {
                    if (previousIngestField == fieldList[i]) {
                        // We don't move the value in the array,
                        // but we make the field as null in order to
                        // use a single iterator and the fastest add
                        // or put.
                        fieldList[i] = null;
                        return oldIngestField;
                    }
                }
                return oldIngestField;
            }
            else {
                return oldIngestField;
            }
        }
        else {
            return oldIngestField;
        }
    }
  
    /**
     * INITIAL_CAPACITY_SIZE is a compile-time constant, so it may be used here before its
     * declaration.
     */
    private IngestField[] fieldList = new IngestField[INITIAL_CAPACITY_SIZE];
    private static final int INITIAL_CAPACITY_SIZE = 10;
    /**
     * Counts used slots, live or nulled, and never exceeds fieldList.length; a new field goes at
     * this index.
     */
    private int fieldCount = 0;

    /**
     * Grow method called each time array needs to be expanded.
     * DO NOT copy null values from the old to the new array!
     */
    public final void ensureCapacity() {
        // Grows only when every slot is used, live or null. For example, 10 slots with 3 nulled
        // become 16 slots holding the 7 live fields in order, and fieldCount becomes 7.
        if (fieldCount == fieldList.length) {
            int newCapacity = (fieldList.length * 3)/2 + 1;
            IngestField[] newList = new IngestField[newCapacity];

            // Copy the only "true" values that are still in the list.
            int indexNewList = 0;
            for (IngestField field: fieldList) {
                if (field != null) {
                    newList[indexNewList] = field;
                    indexNewList += 1;
                }
            }
            // From here on, existing iterators keep reading the old array.
            fieldList = newList;
            fieldCount = indexNewList;
        }
    }

    /**
     * Number of used slots in the field list, including slots of removed fields.
     */
    int getFieldCount() {
        return fieldCount;
    }

    private final class FieldNamesIterable implements Iterable<String> {

        @Override
        public Iterator<String> iterator() { 
            // Each call starts a new field iterator, so names come in field iteration order.
            return new FieldNamesIterator(IngestDocument.this.iterator());
        }
    }

    private static final class FieldNamesIterator implements Iterator<String> {

        private final Iterator<IngestField> iter;

        public FieldNamesIterator(Iterator<IngestField> iter) {
            this.iter = iter;
        }
        
        @Override
        public boolean hasNext() {
            return iter.hasNext();
        }

        @Override
        public String next() {
            // Returns the field's own name as given, not the lower-cased key.
            return iter.next().getName();
        }

        @Override
        public void remove() {
            iter.remove();
        }
    }

    private class IngestFieldIterator implements Iterator<IngestField> {
        
        private int currentIndex = 0;
        
        private IngestField toRemove = null;
        
        // Array and count as they were when the iterator was created.
        private int currentSize;
        private IngestField[] myFieldList;
        
        public IngestFieldIterator(IngestField[] fieldList, int fieldCount) {
            super();
            myFieldList = fieldList;
            currentSize = fieldCount;
        }
        
        @Override
        public boolean hasNext() {

            // Go at the first value or at the end
            while (isNull(currentIndex)) {
                currentIndex += 1;
            }
            return currentIndex < currentSize;
        }

        @Override
        public IngestField next() {
            // Go at the first value or at the end
            while (isNull(currentIndex)) {
                currentIndex += 1;
            }
            
            if (currentIndex == currentSize) {
                throw new NoSuchElementException();
            }
            toRemove = myFieldList[currentIndex];
            currentIndex += 1;
            return toRemove;
        }

        @Override
        public void remove() {
            // Removes by name from the document, which nulls the slot in the array. Calling remove
            // before next throws NullPointerException.
            IngestDocument.this.removeInternal(toRemove.getName());
        }
        
        private boolean isNull(int index) {
            // The end of the snapshot counts as non-null so the skip loops stop there. myFieldList
            // is at least currentSize long, so index stays inside the array.
            if (currentIndex == currentSize) {
                return false;
            }
            return myFieldList[index] == null;
        }

    }
    
    public long getEstimatedSize() {
        // About 128 plus the id's size, plus 16 bytes and the field's own estimate for each live
        // field; removed slots add nothing.
        long bytes = ModelStringUtils.getMemoryUsage(id);
        for (int i = 0; i < fieldCount; i++) {
            final IngestField f = fieldList[i];
            if (f != null) {
                bytes += 8L /* reference in array */ 
                        + 8L /* Map.Entry reference following reference above in the indexMap */
                        +  f.getEstimatedSize();
            }
        }
        return SHALLOW_SIZE + bytes;
    }

}
