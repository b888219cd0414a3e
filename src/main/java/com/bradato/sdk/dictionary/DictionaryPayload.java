package com.bradato.sdk.dictionary;

import com.bradato.util.ObjectUtils;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Value/boost.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class DictionaryPayload implements Serializable, Cloneable {

	private String value;
	private Integer boost;
	
	public DictionaryPayload() {}
	
	public DictionaryPayload(String value) {
		this(value, null);
	}
	
	public DictionaryPayload(String value, Integer boost) {
		this.value = value;
		this.boost = boost;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Integer getBoost() {
		return boost;
	}

	public void setBoost(Integer value) {
		this.boost = value;
	}
	
    @Override 
    public int hashCode() {
    	// Only value is hashed, so payloads that differ only in boost share a hash but are
    	// unequal.
    	return ObjectUtils.hashCode(value);
    }
    
    @Override
    public boolean equals(Object other) {
    	if (other instanceof DictionaryPayload) {
    		DictionaryPayload o = (DictionaryPayload)other;
    		return ObjectUtils.equals(value, o.value)
    				&& ObjectUtils.equals(boost, o.boost);
    	} else {
    		return false;
    	}
    }
    
    @Override
    public DictionaryPayload clone() {
    	try {
    		// A shallow copy is enough because both fields are String and Integer.
    		return (DictionaryPayload)super.clone();
    	} catch (CloneNotSupportedException e) {
    		throw new RuntimeException(e);
    	}
    }
    
    /**
     * Assemble value with boost using ^ (caret) as delimiter with backslash (\) escaping.
     * See valueOf(String) to parse this value.
     */
    @Override
    public String toString() {
    	// "^", "\" and "|" are escaped so valueOf and parseTerms read the value back unchanged.
    	// Example: value "a^b" with boost 3 gives "a\^b^3".
    	StringBuilder buffer = new StringBuilder();
    	if (value != null) {
	    	for (int i=0; i < value.length(); i++) {
	    		char c = value.charAt(i);
	    		if (c == '^') {
	    			buffer.append("\\^");
	    		} else if (c == '\\') {
	    			buffer.append("\\\\");
	    		} else if (c == '|') {
	    			buffer.append("\\|");
	    		} else {
	    			buffer.append(c);
	    		}
	    	}
    	}
    	if (boost != null) {
    		buffer.append('^');
    		buffer.append(boost);
    	}
    	return buffer.toString();
    }
    
    /**
     * Parse value up to a '^' (caret) and boost after the caret with backslash (\) escaping.
     * See toString() to create this value.
     * @param value Input value.
     * @return DictionaryPayload (not null).
     */
    public static DictionaryPayload valueOf(String value) {
    	// value must not be null. Text up to the first unescaped "^" is the value, and the rest
    	// must parse as an int. Examples: "a\^b^3" gives "a^b" with boost 3, and "x^" gives "x"
    	// with no boost.
    	int length = value.length();
    	int index=0;
    	StringBuilder buffer = new StringBuilder(length);
    	while (index < length) {
    		char c = value.charAt(index++);
    		if (c == '\\') {
    			if (index < length) {
    				buffer.append(value.charAt(index++));
    			} else {
    				// A lone trailing backslash is kept as a literal character.
    				buffer.append(c);
    			}
    		} else if (c == '^') {
    			break;
    		} else {
    			buffer.append(c);
    		}
    	}
    	if (index < length) {
    		return new DictionaryPayload(buffer.toString(), Integer.parseInt(value.substring(index)));
    	} else {
    		return new DictionaryPayload(buffer.toString(), null);
    	}
    }
    
    /**
     * Parse the string delimited by pipe; a pipe escaped with backslash does not split.
     * Empty parts between pipes are skipped.
     * @param dest List to add parsed terms to, each created by valueOf(String).
     * @param value Pipe-delimited input.
     */
	public static void parseTerms(List<DictionaryPayload> dest, String value) {
		// A backslash skips the next character, so "\|" does not split; valueOf removes the escape
		// later. Example: "a||b\|c" gives "a" and "b|c".
		if (value.indexOf('|') != -1) {
			int startIndex = 0;
			int length = value.length();
			for (int index=0; index < length; index++) {
				char c = value.charAt(index);
				if (c == '|') {
					parseTerm(dest, value.substring(startIndex, index));
					startIndex = index + 1;
				} else if (c == '\\') {
					index++;
				}
			}
			// A trailing pipe leaves nothing after it, so no empty term is added.
			if (startIndex < length) {
				parseTerm(dest, value.substring(startIndex, length));
			}
		} else {
			dest.add(DictionaryPayload.valueOf(value));
		}
	}
	
	private static void parseTerm(List<DictionaryPayload> dest, String value) {
		if (value.length() > 0) {
			dest.add(DictionaryPayload.valueOf(value));
		}
	}
}
