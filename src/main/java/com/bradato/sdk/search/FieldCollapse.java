package com.bradato.sdk.search;

import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;
import com.bradato.util.parser.StringParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Match only a single document per value for a specified field.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class FieldCollapse implements Cloneable, Serializable {
	/**
	 * Specifies how collapsing occurs.
	 */
	@XmlEnum
	public enum Mode {
		/** 
		 * Collapse based on the first document encountered (when score is used, the single document
		 * with the highest score is used).
		 */
		DEFAULT,

		/**
		 * Collapse based on the first document meeting sort requirements; does not require the full set
		 * of results to be tabulated before collapsing can be performed. 
		 */
		TWO_DIMENSIONAL;

		/**
		 * Convert an external string to an enum, not case-sensitive
		 */
		
		public static Mode fromExternal (String value) {
			// Null and any unrecognized text fall back to DEFAULT rather than failing. "2d", "2-d"
			// and "two_dimensional" in any case select TWO_DIMENSIONAL, so the name toString
			// prints parses back.
			if (value==null) {
				return DEFAULT;
			}
			String lc = value.toLowerCase();
			if (!(lc.equals("2d") || lc.equals("2-d") || lc.equals("two_dimensional"))) { 
				return DEFAULT;
			} else {
				return TWO_DIMENSIONAL;
			}
		}
	}
	
	private String field;
	@XmlElement(defaultValue="DEFAULT")
	private Mode mode = Mode.DEFAULT;
	/**
	 * Null means sort by score. setSort stores an empty list as null, so empty and null sorts
	 * compare equal.
	 */
	private List<Sort> sort = null;
	private int rows = 1;
	private boolean facet = true;
	
	/**
	 * Default constructor
	 */
	public FieldCollapse () {}
	
	/**
	 * Construct a new parameter for field collapsing on the specified field
	 * @param field The name of the field used for collapsing
	 */
	public FieldCollapse (String field) {
		this.field = field;
	}
	
	/**
	 * Get the collapse mode enum
	 * @return collapse mode, default is DEFAULT
	 */
	public Mode getMode() {
		return mode;
	}
	/**
	 * Specify the collapse mode
	 * @param value The collapse mode
	 */
	public void setMode(Mode value) {
		this.mode = value;
	}
	
	/**
	 * Get the name of the field used for collapsing
	 * @return The field name
	 */
	public String getField() {
		return field;
	}
	
	/**
	 * Specify the name of the field used for collapsing.
	 * @param value The field name.
	 */
	public void setField(String value) {
		this.field = value;
	}
	
	/**
	 * Get the sorting used for selected a valid representative document for each collapse group
	 * @return List of sort criteria
	 */
	public List<Sort> getSort() {
		return sort;
	}
	
	/**
	 * Set the sort criteria used for selecting a valid representative document for each collapse group.
	 * @param value List of sort criteria, null results in sort by score. Input is copied & stored as new ArrayList. 
	 */
	public void setSort(List<Sort> value) {
		// Copying keeps later changes to the caller's list from reaching this object.
		this.sort = (value==null || value.size()==0) ? null: new ArrayList<Sort>(value);
	}
	
	/**
	 * Set the sort criteria used for selecting a valid representative document for each collapse group.
	 * @param value Sort criteria, null or empty results in sort by score
	 */
	public void setSort(Sort... value) {
		if(value==null || value.length==0) {
			sort = null;
		} else {
			setSort(Arrays.asList(value));
		}
	}
	
	/**
	 * Set the sort criteria used for selecting a valid representative document for each collapse group.
	 * @param field The field to sort on, if null results in sort by score
	 * @param order The sorting order
	 */
	public void setSort(String field, Sort.SortOrder order) {
		if(field!=null) {
			setSort(new Sort(field, order));
		} else {
			sort = null;
		}
	}
	
	/**
	 * Get the number of documents that should make up each collapse group
	 * @return The number of documents, default is 1.
	 */
	public int getRows() {
		return rows;
	}
	
	/**
	 * Specify the number of documents that should make up each collapse group
	 * @param value The number of documents
	 * @throws IllegalArgumentException Thrown if not positive
	 */
	public void setRows(int value) {
		// Zero or negative rows are rejected, including "rows=0" read by valueOf.
		if (value<1) {
			throw new IllegalArgumentException("Rows must be >= 1");
		}
		this.rows = value;
	}
	
	/**
	 * Get whether facet counts should reflect the docs in the actual results or the full result set
	 * @return Whether facets are filtered by the selected rows, default is <code>true</code>
	 */
	public boolean isFacet() {
		return facet;
	}
	
	/**
	 * Specify whether facet counts should reflect the docs in the actual results or the full result set
	 * @param value Whether facets should be filtered by the selected rows
	 */
	public void setFacet(boolean value) {
		this.facet = value;
	}
	
	@Override
	public FieldCollapse clone() {
		try {
			// The sort list is rebuilt with cloned entries so the copy can change without
			// affecting this instance.
			FieldCollapse clone = (FieldCollapse) super.clone();
			if(sort!=null) {
				clone.sort = new ArrayList<Sort>(sort.size());
				for(Sort s : sort) {
					clone.sort.add(s.clone());
				}
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int hashCode() {
		// Hashes the field alone, which agrees with equals because equal objects share the field.
		return ObjectUtils.hashCode(field);
	}

	@Override
	public boolean equals(Object other) {
		if(other instanceof FieldCollapse) {
			FieldCollapse o = (FieldCollapse)other;
			return ObjectUtils.equals(field, o.field) && ObjectUtils.equals((Object) sort, (Object) o.sort) &&
					mode==o.mode && rows==o.rows && facet==o.facet;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		ModelStringUtils.quoteFieldName(buffer, field);
		// Options after the field name are written only when they differ from the defaults, opened
		// by '(' and separated by ','. For example, field "author" with rows 3 and facet off gives
		// "author(rows=3,facet=false)", and all defaults give just "author".
		char next = '(';
		if(mode!=Mode.DEFAULT) {
			buffer.append(next).append("mode=").append(mode);
			next = ',';
		}
		
		if(rows != 1) {
			buffer.append(next).append("rows=").append(rows);
			next = ',';
		}

		if(!facet) {
			buffer.append(next).append("facet=false");
			next = ',';
		}

		if(sort != null) {
			for(Sort s : sort) {
				buffer.append(next).append("sort=").append(s);
				next = ',';
			}
		}

		// A ',' here means at least one option was written, so the parenthesis must be closed.
		if(next == ',') {
			buffer.append(')');
		}

		return buffer.toString();
	}

	/**
	 * Create a new FieldCollapse from the supplied object. If the supplied
	 * object is an instance of FieldCollapse then it is casted and returned.
	 * Otherwise, the supplied object will be converted to its string representation
	 * and this method will be called with the resulting string.
	 * 
	 * If <code>value</code> is null, null is returned.
	 * 
	 * @param value any object
	 * @return a FieldCollapse
	 */
	public static FieldCollapse valueOf(Object value) {
		if(value instanceof FieldCollapse) {
			return (FieldCollapse)value;
		} else if(value!=null) {
			return valueOf(value.toString());
		} else {
			return null;
		}
	}

	/**
	 * Create a new FieldCollapse from the supplied string.
	 * 
	 * @param value any string
	 * @return a FieldCollapse
	 */
	public static FieldCollapse valueOf(String value) {
		// Parses the format toString writes: a field name, then optionally "(key=value,...)". Each
		// "sort=" entry is appended in order, and a repeated mode, rows or facet key keeps the
		// last value.
		StringParser reader = StringParser.valueOf(value);
		FieldCollapse collapse = new FieldCollapse(reader.readString());
		List<Sort> sort = new ArrayList<Sort>();
		if(reader.expect(StringParser.TokenType.LPAREN)) {
			do {
				String key = reader.readString();
				reader.require(StringParser.TokenType.EQ);
				if(key.equals("mode")) {
					collapse.setMode(Mode.fromExternal(reader.readString()));
				} else if(key.equals("rows")) {
					collapse.setRows(reader.readUnsigned());
				} else if(key.equals("facet")) {
					collapse.setFacet(reader.readBoolean());
				} else if(key.equals("sort")) {
					sort.add(Sort.parseSort(reader));
				}
			} while(reader.expect(StringParser.TokenType.COMMA));
			reader.require(StringParser.TokenType.RPAREN);
		}
		// An empty collected list is stored as null by setSort, meaning sort by score.
		collapse.setSort(sort);
		return collapse;
	}


}
