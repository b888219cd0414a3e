package com.bradato.sdk.search;

import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.util.ObjectUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Provides supplemental information about a search. This includes identifying
 * potential misspellings, injecting user interface text, and reporting errors.
 * Feedback items are included in the QueryResponse when generated.
 * 
 * Fields:<br/>.<br/>
 * stageName : Stage that generated this feedback<br/>
 * messageName: Name of the message. ie: "spelling"<br/>
 * message: message that can be displayed to a user<br/>
 * properties: Map of name/value pairs<br/>
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class QueryFeedback implements  Cloneable, Serializable 
{ 
	private String messageName = null;
	private String stageName = null;
	private String message = null;
	// the public constructors always set this to a (possibly empty) map
	private BaseTypesMap<String,Object> properties = null;



	// this constructor is here for JAXB, it should not be used by users
	@SuppressWarnings("unused")
	private QueryFeedback () {}

	/**
	 * QueryFeedback do not have properties. See constructors with properties argument.
	 * 
	 * @param stageName The name of the stage that generated the feedback
	 * @param messageName The name of this feedback
	 * @param message The message to be displayed to the user
	 */
	public QueryFeedback (String stageName, String messageName, String message) 
	{
		this(stageName, messageName, message, null);
	}

	/**
	 * QueryFeedback with properties.
	 * 
	 * @param stageName The name of the stage that generated the feedback
	 * @param messageName The name of this feedback
	 * @param message The message to be displayed to the user
	 * @param properties The properties of the feedback; null results in an empty map
	 */
	public QueryFeedback (String stageName, String messageName, String message, Map<String,Object> properties) 
	{
		this.stageName = stageName;
		this.message = message;
		this.messageName = messageName;
		if (properties == null) {
			this.properties = new BaseTypesMap<String, Object>();
		} else {
			// Copies the caller's map so later changes to it do not reach this feedback.
			this.properties = new BaseTypesMap<String, Object>(properties);
		}

	}

	/**
	 * Return the name of the stage that generated the feedback
	 * @return the name of the stage that generated the feedback
	 */
	public String getStageName() 
	{
		return stageName;
	}

	/**
	 * Set the name of the stage that generated the feedback
	 * @param stageName the name of the stage that generated the feedback
	 */
	public void setStageName(String stageName) 
	{
		this.stageName = stageName;
	}


	/**
	 * Get the message associated with the feedback
	 * @return the message associated with the feedback
	 */
	public String getMessage() 
	{
		return message;
	}

	/**
	 * Set the message associated with the feedback
	 * @param message the message associated with the feedback
	 */
	public void setMessage(String message) 
	{
		this.message = message;
	}


	/**
	 * Get the type of the notification that generated the feedback
	 * @return the name of the type of feedback that has been generated
	 */
	public String getMessageName() 
	{
		return messageName;
	}

	/**
	 * Set the type of the notification that generated the feedback
	 * @param messageName the name of the type of feedback that has been generated
	 */
	public void setMessageName(String messageName) 
	{
		this.messageName = messageName;
	}

	/**
	 * Set the value of a feedback property
	 * @param name the name of the property
	 * @param value the value of the property
	 */
	public void setProperty(String name, Object value)
	{
		properties.put(name, value);
	}

	/**
	 * Get the value of a feedback property
	 * @param name the name of the property
	 * @return the value of the property
	 */
	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	/**
	 * Return all properties of the feedback
	 * @return the properties of the feedback
	 */
	public LinkedHashMap<String, Object> getProperties() {
		// Returns the stored map itself, so changes made through it alter this feedback.
		return properties;
	}

	/**
	 * Set all properties of the feedback
	 * @param properties the properties of the feedback
	 */
	public void setProperties(BaseTypesMap<String, Object> properties) 
	{
		// The map is stored as given, not copied.
		this.properties = properties;
	}


	@Override
	public String toString() 
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append(stageName).append(':').append(messageName).append(": ").append(message);
		// Each entry is followed by a comma, so properties {a=1} print as "stage:spelling:
		// text{a=1,}".
		if (properties.size() > 0) {
			buffer.append('{');
			for(Map.Entry<String,Object> entry : properties.entrySet()) {
				buffer.append(entry.getKey()).append('=').append(entry.getValue())
				.append(',');
			}
			buffer.append('}');
		}
		return buffer.toString();
	}


	@Override
	public QueryFeedback clone () {
		try {
			QueryFeedback feedback = (QueryFeedback) super.clone();
			// The map is cloned so the copy's properties can change independently, while the three
			// strings are shared. Null properties stay null.
			if(properties != null) {
				feedback.properties = properties.clone();
			}
			return feedback;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Clone an ArrayList of QueryFeedbacks
	 * 
	 * @param value any list
	 * @return the cloned list
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<QueryFeedback> clone (ArrayList<QueryFeedback> value)
	{
		if (value != null) 
		{
			// The list clone copies only references; the loop then replaces each element in place
			// with its own clone through ListIterator.set.
			ArrayList<QueryFeedback> feedback = (ArrayList<QueryFeedback>) value.clone();
			ListIterator<QueryFeedback> iter = feedback.listIterator();
			while (iter.hasNext())
			{
				iter.set(iter.next().clone());
			}
			return feedback;
		}
		else 
		{
			return null;
		}
	}
	

	
	@Override
	public int hashCode() {
		// Combines the same four fields that equals compares, so equal feedback items hash alike.
		int hash = ObjectUtils.hashCode(messageName);
		hash = ObjectUtils.hashCode(hash, stageName);
		hash = ObjectUtils.hashCode(hash, message);
		hash = ObjectUtils.hashCode(hash, properties);
		return hash;
	}


	@Override
	public boolean equals(Object other) {
		if(other instanceof QueryFeedback) {
			QueryFeedback o = (QueryFeedback)other;
			return ObjectUtils.equals(messageName, o.messageName) &&
					ObjectUtils.equals(stageName, o.stageName) &&
					ObjectUtils.equals(message, o.message) &&
					ObjectUtils.equals(properties, o.properties);
		} else {
			return false;
		}
	}
}
