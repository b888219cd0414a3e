package com.bradato.sdk.schema;

import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.util.ObjectUtils;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Map;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * The definition of a field in a {@link Schema}: its name, value type and how it is indexed.
 * <p>
 * A name starting with '*' defines a dynamic field, which stands for every field whose name ends
 * with the rest of the name: "*_s" covers "title_s" and "author_s".
 * <p>
 * Field properties are looked up in the field first and then in the properties of the schema the
 * field was added to.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class SchemaField implements Cloneable {

	/**
	 * The type of the values of a field.
	 */
	@XmlEnum
	public enum Type {
		BOOLEAN,
		INTEGER,
		LONG,
		FLOAT,
		DOUBLE,
		MONEY,
		DECIMAL,
		DATE,
		STRING,
		POINT,
		SHAPE;

		/**
		 * Gets the type from its external (case-insensitive) name, as written by toString.
		 * A null value throws NullPointerException and an unknown name throws
		 * IllegalArgumentException.
		 */
		public static Type fromExternal(String value) {
			return valueOf(value.toUpperCase());
		}
	}

	/**
	 * Whether the text of a field is split into tokens when it is indexed.
	 */
	@XmlEnum
	public enum TokenizeMode {
		/**
		 * The text is split into tokens. This is the default.
		 */
		YES,
		/**
		 * The whole value is indexed as a single term.
		 */
		NO
	}

	/** The prefix of a dynamic field name. */
	private static final char DYNAMIC_PREFIX = '*';

	@XmlAttribute
	private String name;
	@XmlAttribute
	private Type type = Type.STRING;
	@XmlAttribute
	private boolean indexed = true;
	@XmlAttribute
	private boolean stored = true;
	@XmlAttribute
	private boolean realTime = false;
	@XmlAttribute
	private TokenizeMode tokenizeMode = TokenizeMode.YES;

	/**
	 * Properties of this field only. Never null.
	 */
	@XmlElement
	private BaseTypesMap<String, String> properties = new BaseTypesMap<>();

	/**
	 * The lower-cased name without its '*' for a dynamic field, null for any other. Kept in step
	 * with the name by setName; Schema reads it to match field names against dynamic fields.
	 */
	@XmlTransient
	String suffix = null;

	/**
	 * The properties of the schema this field belongs to, shared with the schema and every other
	 * field in it; null until the field is added to a schema. Not part of equals, clone shares it.
	 */
	@XmlTransient
	private BaseTypesMap<String, String> schemaProperties = null;

	/**
	 * Constructor required for JAXB and readExternal.
	 */
	public SchemaField() {
	}

	/**
	 * Creates an indexed, stored and tokenized STRING field.
	 * @param name the field name, starting with '*' for a dynamic field.
	 */
	public SchemaField(String name) {
		setName(name);
	}

	/**
	 * Creates a stored and tokenized field.
	 * @param name the field name, starting with '*' for a dynamic field.
	 * @param type the type of the values.
	 * @param indexed whether the field can be searched.
	 */
	public SchemaField(String name, Type type, boolean indexed) {
		setName(name);
		this.type = type;
		this.indexed = indexed;
	}

	/**
	 * Checks that a name can be the name of a static field: it is not empty and holds no '*'.
	 * Dynamic field patterns such as "*_s" fail.
	 */
	public static boolean isValidStaticField(String name) {
		// A '*' anywhere fails, so "a*b" is rejected as well as "*_s".
		return name != null && name.length() != 0 && name.indexOf(DYNAMIC_PREFIX) < 0;
	}

	public String getName() {
		return name;
	}

	private void setName(String value) {
		this.name = value;
		// "*_S" gives the suffix "_s", matched against lower-cased field names.
		if (value != null && value.length() != 0 && value.charAt(0) == DYNAMIC_PREFIX) {
			this.suffix = value.substring(1).toLowerCase();
		} else {
			this.suffix = null;
		}
	}

	public Type getType() {
		return type;
	}

	/**
	 * @return true if the name starts with '*', so that the field covers every name ending with the
	 *         rest of it.
	 */
	public boolean isDynamic() {
		// This is derived from suffix rather than name, so it is false until setName has run, for
		// example before afterUnmarshal.
		return suffix != null;
	}

	/**
	 * @return true if changes to this field are made searchable without waiting for a commit.
	 */
	public boolean isRealTime() {
		return realTime;
	}

	public void setStored(boolean value) {
		this.stored = value;
	}

	public void setTokenizeMode(TokenizeMode value) {
		this.tokenizeMode = value;
	}

	/**
	 * Sets a property of this field, which takes precedence over the schema property of the same
	 * name.
	 */
	public void addProperty(String property, String value) {
		properties.put(property, value);
	}

	/**
	 * Binds the field to the properties of its schema; {@link Schema#addField(SchemaField)} calls
	 * this.
	 */
	public void setSchemaProperties(BaseTypesMap<String, String> value) {
		this.schemaProperties = value;
	}

	/**
	 * Gets a property of this field, or else of its schema, as an int.
	 * @return the value, or defVal when neither holds the property or it is not a number.
	 */
	public int getProperty(String property, int defVal) {
		String value = properties.get(property);
		// The schema is consulted only when the field lacks the property. A field value that is
		// not a number still gives defVal and does not fall back.
		if (value == null && schemaProperties != null) {
			value = schemaProperties.get(property);
		}
		return ObjectUtils.toIntValue(value, defVal);
	}

	@Override
	public int hashCode() {
		// This hashes the name only. That is consistent with equals, which requires equal names.
		return ObjectUtils.hashCode(name);
	}

	/**
	 * Compares the definitions. The schema properties are left out, as they belong to the schema.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof SchemaField) {
			SchemaField o = (SchemaField) other;
			return ObjectUtils.equals(name, o.name)
					&& type == o.type
					&& indexed == o.indexed
					&& stored == o.stored
					&& realTime == o.realTime
					&& tokenizeMode == o.tokenizeMode
					&& properties.equals(o.properties);
		}
		return false;
	}

	/**
	 * For example "SchemaField: title STRING indexed stored tokenize=YES".
	 */
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("SchemaField: ").append(name).append(' ').append(type);
		if (indexed) {
			buffer.append(" indexed");
		}
		if (stored) {
			buffer.append(" stored");
		}
		if (realTime) {
			buffer.append(" realTime");
		}
		buffer.append(" tokenize=").append(tokenizeMode);
		if (properties.size() != 0) {
			buffer.append(' ').append(properties);
		}
		return buffer.toString();
	}

	/**
	 * The copy has its own properties and stays bound to the same schema properties until it is
	 * added to another schema.
	 */
	@Override
	public SchemaField clone() {
		try {
			SchemaField clone = (SchemaField) super.clone();
			// The suffix string and schemaProperties are shared with the copy. Only the field's
			// own properties are copied.
			clone.properties = this.properties.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the form written by {@link #writeExternal(ObjectOutput, boolean)}, replacing the state
	 * of this field. The UDF flag is read and dropped: user-defined fields are
	 * {@link UserDefinedFieldDef}s.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// This must read in exactly the order writeExternal writes. setName recomputes the suffix.
		// schemaProperties is kept as it was.
		setName((String) in.readObject());
		type = (Type) in.readObject();
		// This is the UDF flag written between type and indexed.
		in.readBoolean();
		indexed = in.readBoolean();
		stored = in.readBoolean();
		realTime = in.readBoolean();
		tokenizeMode = (TokenizeMode) in.readObject();
		// A fresh map, so properties held before the read are dropped.
		properties = new BaseTypesMap<>();
		int propCount = in.readInt();
		for (int i = 0; i < propCount; ++i) {
			String key = (String) in.readObject();
			String value = (String) in.readObject();
			properties.put(key, value);
		}
	}

	/**
	 * Writes the field for {@link Schema#writeExternal(ObjectOutput)}. The schema properties are
	 * not written; the schema writes its own.
	 * @param udf the UDF flag of the external form, which readExternal skips.
	 */
	public void writeExternal(ObjectOutput out, boolean udf) throws IOException {
		out.writeObject(name);
		out.writeObject(type);
		// The flag sits between type and indexed. readExternal expects it there.
		out.writeBoolean(udf);
		out.writeBoolean(indexed);
		out.writeBoolean(stored);
		out.writeBoolean(realTime);
		out.writeObject(tokenizeMode);
		out.writeInt(properties.size());
		for (Map.Entry<String, String> entry : properties.entrySet()) {
			out.writeObject(entry.getKey());
			out.writeObject(entry.getValue());
		}
	}

	/**
	 * JAXB sets the name field directly, so the suffix is derived once unmarshalling is done.
	 */
	@SuppressWarnings("unused")
	private void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		setName(name);
	}
}
