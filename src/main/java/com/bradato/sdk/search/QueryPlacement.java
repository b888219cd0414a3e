package com.bradato.sdk.search;

import com.bradato.util.ObjectUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ListIterator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A piece of text to inject into the results page.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class QueryPlacement implements Cloneable, Serializable
{

	private String label;
	private String linkUrl;
	private String linkText;
	private String imageUrl;
	private String markup;

	/**
	 * Construct a new QueryPlacement with no properties yet set.
	 */
	public QueryPlacement() {
	}

	/**
	 * Construct a new QueryPlacement with the specified label.
	 *
	 * @param label an application specific label used to identify this query placement
	 */
	public QueryPlacement(String label) {
		this.label = label;
	}

	/**
	 * Get the application-specific label for this query placement.
	 * @return the application-specific label for this query placement.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Set the application-specific label for this query placement.
	 * @param value the application-specific label for this query placement.
	 */
	public void setLabel(String value) {
		this.label = value;
	}


	/**
	 * Return the URL that the generated markup should link to.
	 * @return the URL
	 */
	public String getLinkUrl() {
		return linkUrl;
	}

	/**
	 * Set the URL that the generated markup should link to.
	 * @param value the URL
	 */
	public void setLinkUrl(String value) {
		this.linkUrl = value;
	}


	/**
	 * Return the URL of an image to display in the side bar. If null, no image is displayed.
	 * @return the URL of an image to display in the side bar.
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * Set  the URL of an image to display in the side bar. If null, no image is displayed.
	 * @param value the URL of an image to display in the side bar.
	 */
	public void setImageUrl(String value) {
		this.imageUrl = value;
	}


	/**
	 * Get the text to display as a hyperlink in the side bar.
	 * @return the text to display as a hyperlink in the side bar.
	 */
	public String getLinkText() {
		return linkText;
	}

	/**
	 * Set  the text to display as a hyperlink in the side bar.
	 * @param value the text to display as a hyperlink in the side bar.
	 */
	public void setLinkText(String value) {
		this.linkText = value;
	}


	/**
	 * If set, this value is included verbatim on the search results page.
	 */
	public String getMarkup() {
		return markup;
	}


	/**
	 * If set, this value is included verbatim on the search results page.
	 */
	public void setMarkup(String value) {
		this.markup = value;
	}


	/**
	 * Generate HTML for this query placement. If {@link #getMarkup()} is set, that value is
	 * returned as-is. Otherwise, if {@link #getLinkUrl()} is set, an anchor tag is generated
	 * that links to it. If {@link #getImageUrl()} is set, an image tag is generated, using
	 * {@link #getLinkText()} as its title if set. If there is no image, {@link #getLinkText()}
	 * is included as escaped text if set.
	 */
	@Override
	public String toString() {
		// markup takes precedence over every other field and is returned without any escaping.
		if (markup != null) {
			return markup;
		} else {
			StringBuilder buffer = new StringBuilder();
			// The anchor opens before and closes after the image or text, so it wraps whichever is
			// written. With only linkUrl set, the result is an empty anchor such as <a
			// href="x"></a>.
			if (linkUrl != null) {

				buffer.append("<a href=\"");
				escapeAttribute(buffer, linkUrl);
				buffer.append("\">");
			}
			// When an image is present, linkText becomes its title attribute and is not written as
			// text.
			if (imageUrl != null) {
				buffer.append("<img src=\"");
				escapeAttribute(buffer, imageUrl);
				buffer.append('"');
				if (linkText != null) {
					buffer.append(" title=\"");
					escapeAttribute(buffer, linkText);
					buffer.append('"');
				}
				buffer.append("/>");
			} else if (linkText != null) {
				escape(buffer, linkText);
			}

			if (linkUrl != null) {
				buffer.append("</a>");
			}
			return buffer.toString();
		}
	}

	/**
	 * Escape markup characters (&, >, <).
	 *
	 * @param buffer where to write the string with its markup characters escaped.
	 * @param value the value to escape.
	 */
	private static void escape (StringBuilder buffer, String value)
	{
		// Text content has only &, < and > escaped, and quotes are left as they are. For example,
		// "a<b & c" becomes "a&lt;b &amp; c".
		for(int i = 0; i < value.length(); ++i) {
			char c = value.charAt(i);
			if(c == '&') {
				buffer.append("&amp;");
			} else if(c == '<') {
				buffer.append("&lt;");
			} else if(c == '>') {
				buffer.append("&gt;");
			} else {
				buffer.append(c);
			}
		}
	}

	/**
	 * Escape the string as an attribute value.
	 * 
	 * @param buffer where to write the string with its markup characters escaped.
	 * @param value the value to escape.
	 */
	private static void escapeAttribute (StringBuilder buffer, String value)
	{
		// Only & and the double quote are escaped, since every attribute this class writes is
		// double-quoted; < and > pass through unchanged.
		for(int i = 0; i < value.length(); ++i) {
			char c = value.charAt(i);
			if(c == '&') {
				buffer.append("&amp;");
			} else if(c == '"') {
				buffer.append("&quot;");
			} else {
				buffer.append(c);
			}
		}
	}
	
	@Override
	public int hashCode() {
		// Hashes label alone, which agrees with equals because equal placements share the label.
		return ObjectUtils.hashCode(label);
	}

	@Override
	public boolean equals(Object other) {
		if(other instanceof QueryPlacement) {
			QueryPlacement o = (QueryPlacement)other;
			return ObjectUtils.equals(label, o.label) &&
					ObjectUtils.equals(markup, o.markup) &&
					ObjectUtils.equals(linkUrl, o.linkUrl) &&
					ObjectUtils.equals(linkText, o.linkText) &&
					ObjectUtils.equals(imageUrl, o.imageUrl);
		} else {
			return false;
		}
	}
	
	@Override
	public QueryPlacement clone() {
		try {
			// All fields are strings, so the field-by-field copy needs no deeper cloning.
			return (QueryPlacement) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * Clone an ArrayList of QueryPlacements, cloning each element.
	 * 
	 * @param value any list
	 * @return the cloned list, or null if <code>value</code> is null
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<QueryPlacement> clone (ArrayList<QueryPlacement> value)
	{
		if (value != null) 
		{
			// The list copy holds the same references until each one is replaced by its clone
			// below. A null list yields null.
			ArrayList<QueryPlacement> clone = (ArrayList<QueryPlacement>) value.clone();
			ListIterator<QueryPlacement> iter = clone.listIterator();
			while (iter.hasNext())
			{
				iter.set(iter.next().clone());
			}
			return clone;
		}
		else 
		{
			return null;
		}
	}
}
