package com.bradato.sdk.schema;

/**
 * Read access to the properties that configure schema fields, such as "facet.maxNumBuckets".
 * Each getter with a default converts the stored text to its type, and gives the default when the
 * property is not set or cannot be converted.
 */
public interface SchemaFieldProperties {

	/**
	 * @return true if the property is set.
	 */
	boolean containsProperty(String property);

	/**
	 * @return the property text, or null if it is not set.
	 */
	String getProperty(String property);

	String getProperty(String property, String defVal);

	boolean getProperty(String property, boolean defVal);

	int getProperty(String property, int defVal);

	long getProperty(String property, long defVal);

	float getProperty(String property, float defVal);

	double getProperty(String property, double defVal);
}
