package com.bradato.sdk.schema;

import com.bradato.sdk.util.TimeResolution;
import com.bradato.util.ObjectUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * User-defined field definition.  When you add a user-defined field to the schema, you must also specify
 * the class name of a class that implements the
 * {@link com.bradato.udf.BradatoUserDefinedFunction BradatoUserDefinedFunction} interface.  Because the binding
 * creates and instance of this class, that class must have a public no-argument constructor.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class UserDefinedFieldDef implements Externalizable, Cloneable 
{
	public static TimeResolution DEFAULT_DATE_RESOLUTION = TimeResolution.SECONDS;
	public static int DEFAULT_DECIMAL_SCALE = 0;


	/**
	 * name and className start empty, and their setters turn null into an empty string, so through
	 * the constructors, the setters and readExternal they never hold null.
	 */
	private String name = "";
	private String className = "";
	private SchemaField.Type type = SchemaField.Type.STRING;
	private int decimalScale = DEFAULT_DECIMAL_SCALE;
	private TimeResolution dateResolution = DEFAULT_DATE_RESOLUTION;


	/**
	 * Default constructor.
	 */
	
	public UserDefinedFieldDef() {}


	/**
	 * Construct a new field definition with the specified name, resulting type, and class name.
	 * @param name The name of the field.
	 * @param type The type that the value of the field will be.
	 * @param className The class name of the UDF used to determine the value of the field.
	 */
	public UserDefinedFieldDef (String name, SchemaField.Type type, String className)
	{
		setName(name);
		setType(type);
		setClassName(className);
	}


	/**
	 * Get the field type.
	 * @return the field type.
	 */
	public SchemaField.Type getType()
	{
		return type;
	}


	/**
	 * Set the field type. 
	 * @param value the type.
	 */
	public void setType(SchemaField.Type value) 
	{
		this.type =  value;
	}


	/**
	 * Get the name of the field to be created.
	 * @return the name of the field to be created.
	 */
	public String getName()
	{
		return name;
	}


	/**
	 * Set the name of the field to be created. 
	 * @param value the field name; null is stored as an empty string.
	 */
	public void setName(String value) 
	{
		this.name =  (value != null) ? value : ""  ;
	}


	/**
	 * Get the name of the class used to generate the value of this field.
	 * @return the name of the class used to generate the value of this field.
	 */
	public String getClassName()
	{
		return className;
	}


	/**
	 * set the name of the class used to generate the value of this field.
	 * @param value the class name; null is stored as an empty string.
	 */
	public void setClassName(String value) 
	{
		this.className = (value != null) ? value : "";
	}
	
	/**
	 * 
	 * @return  Returns the decimal scale to use if the field type is DECIMAL,
	 * ignored if the field type is not DECIMAL 
	 */
	public int getDecimalScale() {
		return decimalScale;
	}
	
	/**
	 * 
	 * @param decimalScale Sets the scale to use when creating a decimal value from a numeric,
	 * ignored if the field type is not DECIMAL.
	 */
	public void setDecimalScale(int decimalScale) {
		this.decimalScale = decimalScale;
	}
	
	/**
	 * @return the new time resolution used by this dynamic field, the default if not specified
	 */
	public TimeResolution getDateResolution() {
		return dateResolution;
	}
	
	/**
	 * Specify the resolution for this dynamic field.
	 * @param dateResolution the resolution; null uses the default.
	 */
	public void setDateResolution (TimeResolution dateResolution) {
		this.dateResolution = (dateResolution != null) ? dateResolution : DEFAULT_DATE_RESOLUTION;
	}



	@Override
	public int hashCode() 
	{
		// Hashes className only. This agrees with equals, which requires equal class names, and
		// given the non-null rule above it does not fail on null.
		return className.hashCode();
	}


	@Override
	public boolean equals (Object other) 
	{
		if (other instanceof UserDefinedFieldDef)
		{
			UserDefinedFieldDef o = (UserDefinedFieldDef) other;
			return (this.type == o.type &&
					this.decimalScale == o.decimalScale &&
					this.dateResolution == o.dateResolution &&
					ObjectUtils.equals(this.name, o.name) && 
							ObjectUtils.equals(this.className, o.className));
		}
		return false;
	}


	@Override
	public String toString()
	{
		// Only DATE shows its resolution and only DECIMAL shows its scale, e.g. scale 2 prints "AS
		// DECIMAL[*,2]"; other types show neither.
		if (type == SchemaField.Type.DATE) {
			return "UDF(" + name + ", " + className + ") AS DATE[" + dateResolution + "]";
		} else if (type == SchemaField.Type.DECIMAL) {
			return "UDF(" + name + ", " + className + ") AS DECIMAL[*," + decimalScale + "]";
		} else {
			return "UDF(" + name + ", " + className + ") AS " + type;
		}
	}
	

	@Override
	public UserDefinedFieldDef clone ()
	{
		try 
		{
			// A field-by-field copy in which the clone shares the same string and value
			// references. The exception cannot occur because the class implements Cloneable.
			return (UserDefinedFieldDef) super.clone();
		} 
		catch (CloneNotSupportedException e) 
		{
			throw new RuntimeException(e);
		}
	}



	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads in exactly the order writeExternal writes, so changing either side alone breaks
		// existing serialized data. Values pass through the setters: a null name or class name
		// becomes empty and a null resolution becomes the default.
		setName((String) in.readObject());
		setType((SchemaField.Type) in.readObject());
		setClassName((String) in.readObject());
		setDateResolution((TimeResolution) in.readObject());
		setDecimalScale(in.readInt());
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(name);
		out.writeObject(type);
		out.writeObject(className);
		out.writeObject(dateResolution);
		out.writeInt(decimalScale);
	}


}
