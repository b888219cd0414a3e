package com.bradato.sdk.schema;

import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.util.ObjectUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(value=XmlAccessType.PROPERTY)
@XmlRootElement
public class Schema implements Iterable<SchemaField>, SchemaFieldProperties, Externalizable, Cloneable {

	/**
	 * Deserialization runs the public no-arg constructor, so every field initializer has run
	 * before readExternal fills the instance.
	 */
	private static final long serialVersionUID = 4303160799929825829L;
	private static final Comparator<SchemaField> DYNAMIC_FIELD_COMPARATOR = new DynamicFieldComparator();

	public static final String DEFAULT_SCHEMA_NAME = "default";
	/** Name of the unique id field. */
	public static final String UID_FIELD = ".id";

	/**
	  * Property name that controls whether we cache the results of dynamic field name lookup.
	  * The cached fields may take up a lot of memory.
	  * The default is to not cache found dynamic field names.
	  */
	public static final String PROP_CACHE_DYNAMIC_FIELD_LOOKUPS = "schema.cache.dynamicField.lookups";

	private String name;
	private String defaultSearchField = FieldNames.DEFAULT_SEARCH_FIELD;

	/**
	 * Only writeExternal and the JAXB setter refill this map, both through addField. Keys are
	 * lowercased names, values keep the original case, and iteration follows insertion order.
	 */
	@com.bradato.util.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
	private transient Map<String,SchemaField> fields = new LinkedHashMap<>();
	private Map<String,UserDefinedFieldDef> udfs = new LinkedHashMap<>();
	/** A cache of the dynamic fields matched by field name lookups. */
	@com.bradato.util.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
	private transient Map<String,SchemaField> cachedDynamicFields = new ConcurrentHashMap<>();
	/** The dyanmic fields in this schema, sorted by descending suffix size. */
	private List<SchemaField> dynamicFields = new ArrayList<>();

	private BaseTypesMap<String, String> properties = new BaseTypesMap<>();

	/** 
	 * Not serialized, as it should not carry server specific state.
	 * */
	@com.bradato.util.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
	private transient boolean cacheDynamicFieldLookups = false;

	/**
	 * The SchemaField for ".id" (the document ID field).  This is needed so references
	 * to it can be resolved via the SchemaFields lookup functionality, even though it is not part of a Schema
	 * field list.  
	 * 
	 * This field instance should NOT be added to the fields list!
	 */
	private static final SchemaField UID_SCHEMA_FIELD = new SchemaField(UID_FIELD, SchemaField.Type.STRING, true);

	/**
	 * The SchemaField for ".fields" (the field which contains the field names of a document).
	 * This is needed so references to it can be resolved via the SchemaFields lookup functionality, 
	 * even though it is not part of a Schema field list.  
	 * 
	 * This field instance should NOT be added to the fields list!
	 */
	private static final SchemaField FIELD_NAMES_SCHEMA_FIELD = new SchemaField(FieldNames.FIELD_NAMES, SchemaField.Type.STRING, true);
	

	/**
	 * Initialize the special SchemaField instances.
	 */
	static {
		// The document ID is kept as one untokenized term with wildcard indexing off. The
		// field-names field is untokenized and not stored.
		UID_SCHEMA_FIELD.setTokenizeMode(SchemaField.TokenizeMode.NO);
		UID_SCHEMA_FIELD.addProperty("index.wildcards", "false");
		
		FIELD_NAMES_SCHEMA_FIELD.setStored(false);
		FIELD_NAMES_SCHEMA_FIELD.setTokenizeMode(SchemaField.TokenizeMode.NO);
	}

	/**
	 * Constructor required for Jaxb
	 */
	public Schema() {
		this(DEFAULT_SCHEMA_NAME);
	}

	/**
	 * @param name the name of the schema
	 */
	public Schema(String name) {
		this.name = name;
	}

	public static boolean isDefaultSearchField (String field) {
		if(field == null) {
			return true;
		}
		if(field.length() == 1) {
			char c = field.charAt(0);
			return c == '*' || c == '\uff0a';  // We need to read in both normal an asian * values
		}
		return false;
	}


	/**
	 * Example: with the default settings, "*" and null become "content"; any other name is
	 * returned unchanged.
	 */
	public String resolveFieldName(String field) {
		if(isDefaultSearchField(field)) {
			return defaultSearchField;
		}
		return field;
	}

	/**
	 * Constructs a SchemaField with the given name using default values and adds it to the schema.  Returns
	 * the newly constructed SchemaField.
	 */
	public SchemaField addField(String name) {
		return addField(new SchemaField(name));
	}

	/**
	 * Adds an existing, pre-constructed SchemaField to the schema.
	 */
	public SchemaField addField(SchemaField schemaField) {
		String name = schemaField.getName();
		String lowName = name.toLowerCase();
		// Dotted names are reserved for built-in fields, and this throws before anything is
		// changed. A null name throws from toLowerCase.
		if(name.startsWith(".")) {
			throw new IllegalArgumentException("IllegalField Name: " + name);
		}
		// A dynamic field with the same lowercased name replaces the old entry in the suffix list.
		// Re-sorting after every add keeps the longest-suffix-first order that getField relies on;
		// Collections.sort is stable, so equal suffix lengths keep insertion order.
		if(schemaField.isDynamic()) {
			SchemaField old = fields.get(lowName);
			if(old != null) {
				dynamicFields.remove(old);
			}
			dynamicFields.add(schemaField);
			Collections.sort(dynamicFields, DYNAMIC_FIELD_COMPARATOR);
		}
		fields.put(lowName, schemaField);
		cachedDynamicFields.clear();

		// Every field shares this schema's property map instance.
		schemaField.setSchemaProperties(properties);

		return schemaField;
	}

	/**
	 * Removes a field from the schema.  If the field isn't currently in the schema, nothing is done.
	 */
	public void removeField(String name) {
		// Only a declared field is removed: a name that merely matches a dynamic suffix removes
		// nothing. A null name finds nothing.
		SchemaField field = (name != null) ? fields.remove(name.toLowerCase()) : null;

		if (field!=null) {
			dynamicFields.remove(field);
			cachedDynamicFields.clear();
		}
	}

	/**
	 * Retrieves a matching SchemaField for the specified field.  If there is no match with a static field and the field name conforms to a valid
	 * dynamic field specification then the {@link SchemaField} for the dynamic field is returned.
	 *
	 * @param name
	 * @return the schema field for the given field, or null if there is none
	 */
	public SchemaField getField(String name) {
		// Lookup is case-insensitive. It tries declared fields, then the match cache when enabled,
		// then built-in dotted names, then dynamic suffixes. A null or empty name gives null.
		SchemaField field = null;
		if (name != null && name.length() > 0) {

			String lowercaseName = name.toLowerCase();

			field = fields.get(lowercaseName);

			if (field == null && cacheDynamicFieldLookups) {
				field = cachedDynamicFields.get(lowercaseName);
			}

			if (field != null) {
				return field;
			}

			// Names starting with '.' never reach dynamic matching. Only ".id" and ".fields"
			// resolve, to shared built-in definitions; any other dotted name gives null.
			if (name.charAt(0) == '.') {
				// Check for special field names next...
				if (FieldNames.ID.equals(lowercaseName)) { return UID_SCHEMA_FIELD; }

				if (FieldNames.FIELD_NAMES.equals(lowercaseName)) { return FIELD_NAMES_SCHEMA_FIELD; }

			} else if(SchemaField.isValidStaticField(lowercaseName)) {//isValidStaticField is a perf boost.  dynField lookups are slow!

				// Check for matching dynamic field suffix, longest suffix first.  If caching is enabled,
				// remember the match for later lookups.
				for (int i = 0; i < dynamicFields.size(); i++) {
					SchemaField df = dynamicFields.get(i);
					if (lowercaseName.endsWith(df.suffix)) {
						if(cacheDynamicFieldLookups) {
							// Only hits are cached, so a name that matches nothing rescans the
							// list on every call.
							cachedDynamicFields.put(lowercaseName, df);
						}
						return df;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Adds a UDF to the schema.
	 */
	public void addUserDefinedField(UserDefinedFieldDef udf) {
		// Keyed by lowercased name, so a UDF differing only in case replaces the earlier one. A
		// null name throws.
		udfs.put(udf.getName().toLowerCase(), udf);
	}

	/**
	 * Removes a UDF from the schema.
	 */
	public void removeUserDefinedField(String name) {
		if (name!=null) {
			udfs.remove(name.toLowerCase());
		}
	}

	public UserDefinedFieldDef getUserDefinedField(String name) {
		return name != null ? udfs.get(name.toLowerCase()) : null;
	}

	@XmlTransient
	public List<UserDefinedFieldDef> getUserDefinedFields() {
		// Returns a copy, so changing the list does not change the schema.
		return new ArrayList<>(udfs.values());
	}

	public void setUserDefinedFields(List<UserDefinedFieldDef> value) {
		if(value != null) {
			// A non-null list replaces the whole map rather than merging into it. The new map is a
			// ConcurrentHashMap, so iteration no longer follows insertion order. Null empties the
			// current map.
			Map<String,UserDefinedFieldDef> newValue = new ConcurrentHashMap<>(value.size());
			for(UserDefinedFieldDef sf: value) {
				newValue.put(sf.getName().toLowerCase(), sf);
			}
			udfs = newValue;
		} else {
			udfs.clear();
		}
	}

	/**
	 * Get the name of the field at the given index in the schema.
	 *
	 * @param index
	 * @return if index is < 0 or >= the number of fields, null is returned.
	 */
	public String getFieldNameByIndex(int index) {
		// Walks the map in insertion order, so each call costs O(index). Returns the field's
		// own-case name, not the lowercased key.
		if (index < 0 || index >= fields.size()) {
			return null;
		}

		int i=0;

		for (Map.Entry<String,SchemaField> entry : fields.entrySet()) {
			// keep iterating until the entry at the requested index is reached
			if(index == i) {
				return entry.getValue().getName();
			}
			i++;
		}

		return null;
	}

	/**
	 * The number of fields in the schema.
	 */
	public int getNumberOfFields () {
		return fields.size();
	}

	@XmlAttribute
	public String getName() {
		return name;
	}

	@SuppressWarnings("unused")
	private void setName(String s) {
		this.name = s;
	}

	@XmlAttribute
	public String getDefaultSearchField() {
		return defaultSearchField;
	}

	public void setDefaultSearchField(String dsf) {
		this.defaultSearchField = dsf;
	}

	public Iterator<SchemaField> iterator() {
		return fields.values().iterator();
	}

	public boolean containsRealTimeFields() {
		for(SchemaField field: fields.values()) {
			if(field.isRealTime()) {
				return true;
			}
		}
		return false;
	}

	public boolean containsUserDefinedFields() {
		return udfs.size() != 0;
	}

	/**
	 * @param name
	 * @return true if this schema contains a static field (not a dynamic suffix match) for the given name
	 */
	public boolean containsField (String name) {
		// Checks only the declared keys, so a name matched only by a dynamic suffix gives false.
		// Throws on null.
		return fields.containsKey(name.toLowerCase()); 
	}


	public boolean containsProperty(String property) {
		return properties.containsKey(property);
	}

	public void setProperty(String property, String value) {
		properties.put(property, value);
	}

	public String getProperty(String property) {
		return properties.get(property);
	}

	public String getProperty (String property, String defVal) {
		return ObjectUtils.toStringValue(properties.get(property), defVal);
	}

	/**
	 * This method will get the property from the list of properties.  
	 * 
	 * <ul>
	 * 	<li>If the property is not there the defVal will be returned</li>
	 * 	<li>If the property is not a boolean the property will be parsed and return the resulting boolean</li>
	 * 	<li>The rest of the method calls follow the same pattern</li>
	 * </ul>
	 */
	public boolean getProperty (String property, boolean defVal) {
		return ObjectUtils.toBooleanValue(properties.get(property), defVal);
	}
	public int getProperty (String property, int defVal) {
		return ObjectUtils.toIntValue(properties.get(property), defVal);
	}
	public long getProperty (String property, long defVal) {
		return ObjectUtils.toLongValue(properties.get(property), defVal);
	}
	public float getProperty (String property, float defVal) {
		return ObjectUtils.toFloatValue(properties.get(property), defVal);
	}
	public double getProperty (String property, double defVal) {
		return ObjectUtils.toDoubleValue(properties.get(property), defVal);
	}


	public BaseTypesMap<String,String> getProperties() {
		return properties;
	}

	@SuppressWarnings("unused")
	private void setProperties(BaseTypesMap<String,String> props) {
		// The same-instance guard is needed because clearing first would empty the source before
		// the copy. The map is changed in place rather than replaced because addField hands this
		// instance to every field through setSchemaProperties.
		if(props == properties) {
			return;
		}
		properties.clear();
		if(props != null) {
			properties.putAll(props);
		}
	}

	@Override
	public String toString() {
		return "Schema: " + getName();
	}

	@Override
	public int hashCode() { 
		// Uses the name only. Equal schemas always have equal names, so this agrees with equals.
		return ObjectUtils.hashCode(name);
	}

	@Override
	public boolean equals(Object other) {
		if(!(other instanceof Schema)) {
			return false;
		}
		Schema schema = (Schema) other;
		// dynamicFields is not compared because addField builds it alongside fields. The lookup
		// cache and its flag are not compared either.
		return ObjectUtils.equals(this.name, schema.name) && 
				ObjectUtils.equals(this.defaultSearchField, schema.defaultSearchField) && 
				ObjectUtils.equals(this.fields,  schema.fields) &&
				ObjectUtils.equals(this.udfs,  schema.udfs) &&
				ObjectUtils.equals(this.properties,  schema.properties);
	}

	static final class DynamicFieldComparator implements Comparator<SchemaField>, Serializable {
		private static final long serialVersionUID = 1L;
		@Override
		public int compare(SchemaField a, SchemaField b) {
			int alen = a.suffix!=null ? a.suffix.length() : 0;
			int blen = b.suffix!=null ? b.suffix.length() : 0;
			// Sorts by descending suffix length, with a null suffix counting as 0. Example:
			// suffixes "_en_s" (5) and "_s" (2) give 2 - 5 = -3, so "_en_s" sorts first. Lengths
			// are never negative, so the subtraction cannot overflow.
			return blen - alen;
		}
		@Override
		public boolean equals(Object other) {
			return other instanceof DynamicFieldComparator;
		}
	}

	@XmlTransient
	public boolean isCacheDynamicFieldLookups() {  return cacheDynamicFieldLookups; }

	public void setCacheDynamicFieldLookups(boolean cacheDynamicFieldLookups) {
		this.cacheDynamicFieldLookups = cacheDynamicFieldLookups;
	}

	@Override
	public Schema clone() throws CloneNotSupportedException {
		Schema schema = (Schema) super.clone();
		// Properties are copied before the fields are re-added, so addField binds each cloned
		// field to the clone's own property map instead of this schema's.
		schema.properties = new BaseTypesMap<>(this.properties.size());
		schema.properties.putAll(this.properties);
		schema.udfs = new LinkedHashMap<>(this.udfs.size());
		for(Map.Entry<String,UserDefinedFieldDef> udf : this.udfs.entrySet()) {
			schema.udfs.put(udf.getKey(), udf.getValue().clone());
		}
		// clone SchemaFields
		List<SchemaField> tmp = new ArrayList<>();
		for(SchemaField sf : this.fields.values()) {
			tmp.add(sf.clone());
		}
		schema.dynamicFields = new ArrayList<>(this.dynamicFields.size());
		schema.cachedDynamicFields = new ConcurrentHashMap<>();
		schema.fields = new LinkedHashMap<>(this.fields.size());
		for(SchemaField sf: tmp) {
			schema.addField(sf);
		}
		return schema;
	}

	//for JAXB
	@XmlElement(name="fields")
	private SchemaField[] getSchemaFields_JAXB() {
		return fields.values().toArray(new SchemaField[0]);
	}

	//for JAXB
	private void setSchemaFields_JAXB(SchemaField[] schemaFields) {
		// Adds to any fields already present instead of replacing them. A dotted name throws.
		for(SchemaField sf : schemaFields) {
			addField(sf);
		}
	}

	//for JAXB: an array, as JAXB fills a list getter's copy in place and never calls its setter
	@XmlElement(name="udfs")
	private UserDefinedFieldDef[] getUserDefinedFields_JAXB() {
		return udfs.values().toArray(new UserDefinedFieldDef[0]);
	}

	//for JAXB
	private void setUserDefinedFields_JAXB(UserDefinedFieldDef[] value) {
		for(UserDefinedFieldDef udf : value) {
			addUserDefinedField(udf);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads must follow writeExternal's order exactly: name, default search field, property
		// count and pairs, field count and fields, then UDF count and UDFs. Fields go through
		// addField, which rebuilds the suffix list and binds the properties.
		setName((String)in.readObject());
		setDefaultSearchField((String)in.readObject());
		int propCount = in.readInt();
		for(int i = 0; i < propCount; ++i) {
			String key = (String)in.readObject();
			String value = (String)in.readObject();
			setProperty(key, value);
		}
		int fieldCount = in.readInt();
		for(int i = 0; i < fieldCount; ++i) {
			SchemaField field = new SchemaField();
			field.readExternal(in);
			addField(field);
		}
		int udfCount = in.readInt();
		for(int i = 0; i < udfCount; ++i) {
			UserDefinedFieldDef udf = new UserDefinedFieldDef();
			udf.readExternal(in);
			addUserDefinedField(udf);
		}

	}

	@SuppressWarnings("deprecation")
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// This is the layout readExternal reads back, so any change here must be made there in the
		// same order.
		out.writeObject(name);
		out.writeObject(defaultSearchField);
		out.writeInt(properties.size());
		for(Map.Entry<String, String> entry : properties.entrySet()) {
			out.writeObject(entry.getKey());
			out.writeObject(entry.getValue());
		}

		out.writeInt(fields.size());
		for(SchemaField field : fields.values()) {
			// the UDF flag is always written as false
			field.writeExternal(out, false);
		}

		out.writeInt(udfs.size());
		for(UserDefinedFieldDef udf : udfs.values()) {
			udf.writeExternal(out);
		}
	}
}
