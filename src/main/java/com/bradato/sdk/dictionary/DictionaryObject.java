/*
 * Holds the fields shared by dictionary info and dictionary entries: type, name, group, three
 * timestamps, revision and change status, and expansion mode. Subclasses call validate, equals,
 * clone and the append helpers from their own overrides, then handle their own fields. The three
 * append overloads let a subclass toString build a comma-separated list in one pass by passing a
 * prefix string from one call to the next.
 */
package com.bradato.sdk.dictionary;

import com.bradato.sdk.businesscenter.ChangeStatus;
import com.bradato.sdk.businesscenter.RevisionStatus;
import com.bradato.util.BradatoDateFormat;
import com.bradato.util.ObjectUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * Contains properties common to DictionaryInfo and DictionaryEntry
 */
public abstract class DictionaryObject implements Cloneable, Serializable {
	
	protected DictionaryType dictionaryType;
    protected String dictionaryName;
    protected String dictionaryGroup;
    protected Date lastModified;
    protected Date lastApproved;
    protected Date lastPublished;
    protected RevisionStatus version;
    protected ChangeStatus status;
    /**
     * Starts as DEFAULT; the subclass toString methods leave it out while it stays DEFAULT.
     */
    protected ExpansionMode expansionMode = ExpansionMode.DEFAULT;

    public DictionaryType getDictionaryType() {
        return dictionaryType;
    }
    
    public void setDictionaryType(DictionaryType value) {
    	this.dictionaryType = value;
    }
    
    public String getDictionaryName() {
		return dictionaryName;
	}

	public void setDictionaryName(String value) {
		dictionaryName = value;
	}

	public String getDictionaryGroup() {
		return dictionaryGroup;
	}

	public void setDictionaryGroup(String value) {
		dictionaryGroup = value;
	}
	
	/**
	 * Date when dictionary was last modified.
	 * @return Date (non-linked)
	 */
    public Date getLastModified() {
        return ObjectUtils.clone(lastModified);
    }
    
    public void setLastModified(Date value) {
    	lastModified = ObjectUtils.clone(value);
    }
    
	/**
	 * Date when dictionary was last approved.
	 * @return Date (non-linked)
	 */
    public Date getLastApproved() {
        return ObjectUtils.clone(lastApproved);
    }
    
    public void setLastApproved(Date value) {
    	lastApproved = ObjectUtils.clone(value);
    }
    
	/**
	 * Date when dictionary was last published.
	 * @return Date (non-linked)
	 */
    public Date getLastPublished() {
        return ObjectUtils.clone(lastPublished);
    }
    
    public void setLastPublished(Date value) {
    	lastPublished = ObjectUtils.clone(value);
    }
    
	/**
	 * Status represents a state transition of a dictionary object.
	 * @return ChangeStatus
	 */
    public ChangeStatus getStatus() {
        return status;
    }

    public void setStatus(ChangeStatus value) {
        this.status = value;
    }
    
	/**
	 * Version represents a revision state of a dictionary object.
	 * @return RevisionStatus
	 */
    public RevisionStatus getVersion() {
        return version;
    }

    public void setVersion(RevisionStatus value) {
        this.version = value;
    }
    
    /**
     * @return The expansion mode.
     */
    public ExpansionMode getExpansionMode() {
        return expansionMode;
    }

    /**
     * @param value New expansion mode.
     */
    public void setExpansionMode(ExpansionMode value) {
        this.expansionMode = value;
    }
    
	public DictionaryObject validate() {
		// The checks run in the order type, name, group, and only the first failure is reported.
		if (dictionaryType == null) {
			throw new IllegalArgumentException("Dictionary Type must not be null");
		} else if (isEmpty(dictionaryName)) {
			throw new IllegalArgumentException("Dictionary Name must be specified");
		} else if (isEmpty(dictionaryGroup)) {
			throw new IllegalArgumentException("Dictionary Group must be specified");
		}
		return this;
	}
	
	protected static boolean isEmpty(String value) {
		// Trimming makes whitespace-only text count as empty, so a name of "  " fails validation
		// just as null does.
		return value == null || value.trim().length() == 0;
	}
    
    @Override 
    public int hashCode() {
    	// The hash uses only type, name and group, a subset of the fields equals compares, so
    	// equal objects hash alike while objects that differ only in dates, status or version
    	// collide.
    	return ObjectUtils.hashCode(dictionaryType)
    			^ ObjectUtils.hashCode(dictionaryName)
    			^ ObjectUtils.hashCode(dictionaryGroup);
    }
    
    @Override
    public boolean equals(Object other) {
    	if (other instanceof DictionaryObject) {
    		DictionaryObject o = (DictionaryObject)other;
    		// The enum fields are compared by identity, which is exact for enum constants; the
    		// three dates go through ObjectUtils.equals.
    		return dictionaryType == o.dictionaryType
    				&& ObjectUtils.equals(dictionaryName, o.dictionaryName)
    				&& ObjectUtils.equals(dictionaryGroup, o.dictionaryGroup)
    		    	&& expansionMode == o.expansionMode
    		        && version == o.version
    		        && status == o.status
    		        && ObjectUtils.equals(lastModified, o.lastModified)
    		        && ObjectUtils.equals(lastApproved, o.lastApproved)
    		        && ObjectUtils.equals(lastPublished, o.lastPublished);
    		
    	} else {
    		return false;
    	}
    }
    
    @Override
    public DictionaryObject clone() {
    	try {
	    	// Object.clone copies fields by reference, so each mutable Date is cloned again to
	    	// keep the copy's timestamps separate from this object's; strings and enums need no
	    	// copy.
	    	DictionaryObject clone = (DictionaryObject)super.clone();
			if (lastModified != null) {
				clone.lastModified = (Date)lastModified.clone();
			}
			if (lastApproved != null) {
				clone.lastApproved = (Date)lastApproved.clone();
			}
			if (lastPublished != null) {
				clone.lastPublished = (Date)lastPublished.clone();
			}
	    	return clone;
    	} catch (CloneNotSupportedException e) {
    		// The class implements Cloneable, so super.clone does not throw this checked exception
    		// here; it is wrapped only to satisfy the compiler.
    		throw new RuntimeException(e);
    	}
    }
    
    protected static String append(StringBuilder buffer, String prefix, String name, boolean value) {
    	// A true flag is written as its bare name with no '=', and false writes nothing and
    	// returns the prefix unchanged.
    	if (value) {
    		buffer.append(prefix).append(name);
			return ", ";
    	} else {
    		return prefix;
    	}
    }
    
    protected static String append(StringBuilder buffer, String prefix, String name, Object value) {
    	// A null value writes nothing and returns the incoming prefix, so if nothing has been
    	// printed yet the next printed field still gets no leading separator.
    	if (value != null) {
    		buffer.append(prefix).append(name).append('=').append(value);
			return ", ";
    	} else {
    		return prefix;
    	}
    }
    
    /**
     * As the more specific overload, this wins over Object for Date arguments and formats with
     * BradatoDateFormat.
     */
    protected static String append(StringBuilder buffer, String prefix, String name, Date value) {
    	if (value != null) {
    		buffer.append(prefix).append(name).append('=').append(BradatoDateFormat.formatMilliseconds(value));
			return ", ";
    	} else {
    		return prefix;
    	}
    }
}
