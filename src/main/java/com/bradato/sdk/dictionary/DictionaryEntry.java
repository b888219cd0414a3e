package com.bradato.sdk.dictionary;

import com.bradato.sdk.businesscenter.ChangeStatus;
import com.bradato.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Contains data elements for a dictionary entry.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class DictionaryEntry extends DictionaryObject {
	
    private String entryId;
    private String term;
    private List<DictionaryPayload> payload;
    
    /**
     * Required blank constructor.
     */
    public DictionaryEntry() {}
    
	/**
	 * Null fields are left out, and append returns "" until something is written, then ", ", so no
	 * leading separator appears. Example: only term "tv" and type SYNONYM set gives {term=tv,
	 * dictionaryType=SYNONYM}.
	 */
	@Override
	public String toString() {
		
		StringBuilder buffer = new StringBuilder();
		String prefix = "";
		buffer.append('{');
		prefix = append(buffer, prefix, "entryId", entryId);
		prefix = append(buffer, prefix, "term", term);
		prefix = append(buffer, prefix, "payload", payload);
		// The mode is printed only when it differs from DEFAULT.
		if (expansionMode != ExpansionMode.DEFAULT) {
			prefix = append(buffer, prefix, "mode", expansionMode);
		}
		prefix = append(buffer, prefix, "dictionaryType", dictionaryType);
		prefix = append(buffer, prefix, "dictionaryName", dictionaryName);
		prefix = append(buffer, prefix, "dictionaryGroup", dictionaryGroup);
		prefix = append(buffer, prefix, "lastModified", lastModified);
		prefix = append(buffer, prefix, "lastApproved", lastApproved);
		prefix = append(buffer, prefix, "lastPublished", lastPublished);
		prefix = append(buffer, prefix, "status", status);
		prefix = append(buffer, prefix, "version", version);
		buffer.append('}');
		return buffer.toString();
	}
    
    /**
     * Constructor.  Copies the dictionary type, name and group from the given info.
     * @param info The dictionaryInfo object.
     */
    public DictionaryEntry(DictionaryInfo info) {
    	// info must not be null. Only type, name and group are copied; expansion mode and the
    	// other info settings are not.
    	setDictionaryType(info.getDictionaryType());
    	setDictionaryName(info.getDictionaryName());
    	setDictionaryGroup(info.getDictionaryGroup());
    }
    
    /**
     * Gets the entryId.
     * @return String
     */
    public String getEntryId() {
        return this.entryId;
    }
    /**
     * Sets the entryId.
     * @param value String
     */
    public void setEntryId(String value) {
        this.entryId = value;
    }
    
    /**
     * Gets the term (key field).
     * @return String
     */
    public String getTerm() {
        return this.term;
    }
    
    /**
     * Sets the term (key field).
     * @param value String
     */
    public void setTerm(String value) {
        this.term = value;
    }
    
    /**
     * @return The list of payload keywords.  May be null.
     */
    public List<DictionaryPayload> getPayload() {
        return payload;
    }

    /**
     * Sets the list of payload keywords.
     * @param value New value.
     */
    public void setPayload(List<DictionaryPayload> value) {
    	// The list is stored as given, so later changes the caller makes to it show up in this
    	// entry.
    	this.payload = value;
    }

    /**
     * Sets the list of payload keywords.
     * @param values New values.
     */
    public void setPayload(DictionaryPayload... values) {
    	if (values != null) {
	    	List<DictionaryPayload> newPayload = new ArrayList<DictionaryPayload>(values.length);
	    	for (DictionaryPayload value : values) {
	    		// Each payload is cloned so this entry shares no payload objects with the caller's
	    		// array. A null element throws NullPointerException here.
	    		newPayload.add(value.clone());
	    	}
	    	this.payload = newPayload;
    	} else {
    		this.payload = null;
    	}
    }

    /**
     * Sets the list of payload keywords.
     * @param values New values.
     */
    public void setPayload(String... values) {
    	if (values != null) {
	    	List<DictionaryPayload> newPayload = new ArrayList<DictionaryPayload>(values.length);
	    	for (String value : values) {
	    		// Each string becomes a payload with no boost, taken literally: "^" and "|" are
	    		// not parsed here, unlike in addRawPayload.
	    		newPayload.add(new DictionaryPayload(value));
	    	}
	    	this.payload = newPayload;
    	} else {
    		this.payload = null;
    	}
    }
    
    /**
     * Adds a payload keyword.
     * @param value New value.
     * @throws IllegalArgumentException if the value is null.
     */
    public void addPayload(DictionaryPayload value) {
		if (value != null) {
			if (payload == null) {
				payload = new ArrayList<DictionaryPayload>();
			}
			payload.add(value);
		} else {
			throw new IllegalArgumentException("Payload cannot be null");
		}
    }
    
    /**
     * Adds payload keyword(s).  The String is split on unescaped "|", and each part may carry
     * a "^" boost value.  Null or empty values are ignored.
     * @param value New value(s) separated by pipe.
     */
    public void addRawPayload(String value) {
    	// The empty check comes before the list is created, so a null payload stays null. Example:
    	// "a|b^2" adds "a" with no boost and "b" with boost 2.
    	if (value != null && value.length() > 0) {
			if (payload == null) {
				payload = new ArrayList<DictionaryPayload>();
			}
			DictionaryPayload.parseTerms(payload, value);
    	}
    }

    /**
     * Removes all payload keywords.
     */
    public void clearPayload() {
    	if (payload != null) {
    		// The existing list is kept but emptied rather than set to null; requirePayload
    		// rejects both cases alike.
    		payload.clear();
    	}
    }
    
	@Override
	public DictionaryEntry validate() {
		// Common fields are checked first, so validatePayload can switch on dictionaryType knowing
		// it is not null.
		super.validate();
		validateTerm();
		validatePayload();
		return this;
	}
		
	/**
	 * Requires that term is not empty.
	 * @throws IllegalArgumentException if empty.
	 */
	public void validateTerm() {
		if (isEmpty(term)) {
			throw new IllegalArgumentException("Term is not specified");
		}
	}
	
	/**
	 * Requires that payload conforms to rules for this entry.
	 * @throws IllegalArgumentException if payload is not valid.
	 */
	public void validatePayload() {
		ChangeStatus status = getStatus();
		// Deleted or reverted entries skip payload rules, so they may be submitted without a
		// payload. A null status does not skip them.
		if (status != ChangeStatus.DELETED && status != ChangeStatus.REVERT && status != ChangeStatus.REVERT_RECURSIVE) {
			switch (dictionaryType) {
			case ACRONYM:
				requirePayload();
				validatePayload(payload);
				break;
			case SYNONYM:
				requirePayload();
				validatePayload(payload);
				break;
			case ENTITY:
				validatePayload(payload);
				break;
			case STOPWORD:
				validateIntegerPayload();
				break;
			default:
				// Types not listed above must carry no payload; a null list and an empty list are
				// both accepted.
				if (this.payload != null && this.payload.size() > 0) {
					throw new IllegalArgumentException("Payload not supported for " + dictionaryType + " dictionaries");
				}
				break;
			}
		}
	}
	
	private void requirePayload() {
		if (payload == null || payload.size() == 0) {
			throw new IllegalArgumentException("No payload specified");
		}
	}
	
	private void validatePayload(List<DictionaryPayload> value) {
		if (value != null) {
			for (DictionaryPayload p : value) {
				validatePayload(p);
			}
		}
	}
	
	/**
	 * Validates that a payload keyword is not empty.
	 * @param value Check.
	 * @throws IllegalArgumentException if empty.
	 */
	public void validatePayload(DictionaryPayload value) {
		// value must not be null; a value of only whitespace counts as empty.
		if (isEmpty(value.getValue())) {
			throw new IllegalArgumentException("Empty payload not supported: " + payload);
		}
	}
	
	private void validateIntegerPayload() {
		// A missing or empty payload is allowed. If present it must be exactly one item that
		// parses as an int: "5" and "-3" pass, while "5.0" and "" fail.
		if (payload != null && payload.size() != 0) {
			if (payload.size() != 1) {
				throw new IllegalArgumentException("Only 1 dictionary payload supported for " + dictionaryType + " dictionaries, got: " + payload);
			} else {
				String value = payload.get(0).getValue();
				try {
					Integer.parseInt(value);
				} catch (RuntimeException e) {
					throw new IllegalArgumentException("Dictionary payload must be an integer for " + dictionaryType + " dictionaries, got: " + value);
				}
			}
		}
	}
	
    @Override 
    public int hashCode() {
    	// The hash uses only type, name, group and entryId, which are a subset of the fields
    	// equals compares, so equal entries always hash alike.
    	return ObjectUtils.hashCode(super.hashCode(), entryId);
    }
    
    @Override
    public boolean equals(Object other) {
    	// super.equals also compares status, version, mode and dates, so entries with the same
    	// term and payload but different lastModified are unequal.
    	if (other instanceof DictionaryEntry && super.equals(other)) {
    		DictionaryEntry o = (DictionaryEntry)other;
    		return ObjectUtils.equals(entryId, o.entryId) 
    				&& ObjectUtils.equals(term, o.term)
    				&& ObjectUtils.equals((Object) payload, (Object) o.payload);
    	} else {
    		return false;
    	}
    }
	
    @Override
    public DictionaryEntry clone() {
    	DictionaryEntry clone = (DictionaryEntry)super.clone();
    	if (payload != null) {
	    	// The payload list and each element are copied, so edits to the clone's payloads leave
	    	// this entry unchanged.
	    	clone.payload = new ArrayList<DictionaryPayload>(payload.size());
		    for (DictionaryPayload p : payload) {
		    	clone.payload.add(p.clone());
		    }
    	}
    	return clone;
    }
}
