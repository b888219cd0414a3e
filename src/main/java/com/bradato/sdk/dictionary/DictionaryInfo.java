/*
 * Holds dictionary-wide settings on top of the shared fields from DictionaryObject: locales, a
 * CUSTOM or DERIVED mode, term length and frequency limits, matching flags, data-source queries
 * and derived field names. The lists start null and are created by the add methods on first use,
 * while the setters replace them outright. validate, equals, clone and toString each call or
 * mirror the superclass version first, so the shared fields and these settings are handled
 * together.
 */
package com.bradato.sdk.dictionary;

import com.bradato.sdk.businesscenter.RevisionStatus;
import com.bradato.sdk.search.query.Query;
import com.bradato.util.LocaleUtils;
import com.bradato.util.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Contains information that could apply to all entries in a dictionary.
 */
public class DictionaryInfo extends DictionaryObject {
    
    /**
     * The field initializers below apply these defaults, so a new instance already has mode
     * CUSTOM, a maximum term length of 255 and zero minimums.
     */
    public static final DictionaryMode DEFAULT_DICTIONARY_MODE = DictionaryMode.CUSTOM;
    public static final int DEFAULT_MAX_TERM_LENGTH = 255;
    public static final int DEFAULT_MIN_TERM_LENGTH = 0;
    public static final int DEFAULT_MIN_TERM_FREQUENCY = 0;
    
    /**
     * Each list stays null until a setter or an add method supplies one; getters return the stored
     * list itself, so a caller that modifies it changes this object.
     */
    private List<Locale> locales;
    private DictionaryMode dictionaryMode = DEFAULT_DICTIONARY_MODE;
    private int maxTermLength = DEFAULT_MAX_TERM_LENGTH;
    private int minTermLength = DEFAULT_MIN_TERM_LENGTH;
    private boolean allowNumericTerms = false;
    private int minTermFrequency = DEFAULT_MIN_TERM_FREQUENCY;
    private boolean caseSensitive = false;
    private boolean punctuationSensitive = false;
    private boolean partialMatches = false;
    private List<Query> dataSources;
    private List<String> derivedFields;

    public DictionaryInfo() {}
    
    /**
     * Only the version is set here; every other field keeps its initializer default.
     */
    public DictionaryInfo(RevisionStatus version) {
    	this.version = version;
    }
	
	public boolean isPartialMatches() {
		return partialMatches;
	}
	
	public void setPartialMatches(boolean value) {
		partialMatches = value;
	}
	
	public boolean isCaseSensitive() {
		return caseSensitive;
	}
	
	public void setCaseSensitive(boolean value) {
		caseSensitive = value;
	}
	
	public boolean isPunctuationSensitive() {
		return punctuationSensitive;
	}
	
	public void setPunctuationSensitive(boolean value) {
		punctuationSensitive = value;
	}
	
	public DictionaryMode getDictionaryMode() {
		return dictionaryMode;
	}
	
	public void setDictionaryMode(DictionaryMode value) {
		dictionaryMode = value;
	}
	
	public List<String> getDerivedFields() {
		return derivedFields;
	}

	public void setDerivedFields(List<String> value) {
		derivedFields = value;
	}
	
	public void addDerivedField(String value) {
		// Unlike addDataSource and addLocale, this does not check for null, so a null value is
		// added to the list as is.
		if (derivedFields == null) {
			derivedFields = new ArrayList<String>();
		}
		derivedFields.add(value);
	}

    public List<Query> getDataSources() {
        return dataSources;
    }

    public void setDataSources(List<Query> value) {
        dataSources = value;
    }
    
	public void addDataSource(Query value) {
		// A null query is skipped without error.
		if (value != null) {
			if (dataSources == null) {
				dataSources = new ArrayList<Query>();
			}
			dataSources.add(value);
		}
	}
    
    public int getMaxTermLength() {
        return maxTermLength;
    }

    public void setMaxTermLength(int value) {
        maxTermLength = value;
    }
    
    public int getMinTermFrequency() {
    	return minTermFrequency;
    }
    
    public void setMinTermFrequency(int value) {
    	minTermFrequency = value;
    }

    public int getMinTermLength() {
        return minTermLength;
    }

    public void setMinTermLength(int value) {
    	minTermLength = value;
    }

    public boolean isAllowNumericTerms() {
        return allowNumericTerms;
    }

    public void setAllowNumericTerms(boolean value) {
    	allowNumericTerms = value;
    }
    
    public List<Locale> getLocales() {
        return locales;
    }
    
    public void setLocales(List<Locale> value) {
    	this.locales = value;
    }
    
    public void addLocale(Locale value) {
		if (value != null) {
			if (locales == null) {
				locales = new ArrayList<Locale>();
			}
			locales.add(value);
		} else {
			throw new IllegalArgumentException("Locale cannot be null");
		}
    }
    
	/**
	 * Checks whether the expansion mode is BIDIRECTIONAL.
	 * @return Boolean
	 */
	@Deprecated
	public boolean isBidirectional() {
		return this.expansionMode == ExpansionMode.BIDIRECTIONAL;
	}
	
	/**
	 * Sets the expansion mode to BIDIRECTIONAL, or to DEFAULT when false.
	 * @param value New value.
	 */
	@Deprecated
	public void setBidirectional(boolean value) {
		// Passing false sets DEFAULT whatever the current mode is, so setBidirectional(false) on
		// an EXPAND dictionary also clears EXPAND.
		if (value) {
			this.expansionMode = ExpansionMode.BIDIRECTIONAL;
		} else {
			this.expansionMode = ExpansionMode.DEFAULT;
		}
	}
	
	@Override
	public DictionaryInfo validate() {
		// The superclass checks run first, so a missing type, name or group is reported before any
		// locale problem; the first unsupported locale ends validation with a message giving its
		// display name and language tag.
		super.validate();
		if (locales != null) {
			for (Locale locale : locales) {
				if (!LocaleUtils.isSupported(locale)) {
					throw new IllegalArgumentException("Unsupported Locale For Dictionary: " + locale.getDisplayName() + " (" + locale.toLanguageTag() + ")");
				}
			}
		}
		return this;
    }
	
    @Override 
    public int hashCode() {
    	// Only the shared fields and dictionaryMode feed the hash; objects that are equal under
    	// equals also agree on these, so leaving the other settings out keeps the contract but
    	// lets instances that differ only in them collide.
    	return ObjectUtils.hashCode(super.hashCode(), dictionaryMode);
    }
    
    @Override
    public boolean equals(Object other) {
    	// super.equals compares the shared fields first; because of the instanceof test, a
    	// DictionaryEntry with matching shared fields never equals an info object.
    	if (other instanceof DictionaryInfo && super.equals(other)) {
    		DictionaryInfo o = (DictionaryInfo)other;
    		return ObjectUtils.equals((Object) locales, (Object) o.locales) 
    				&& dictionaryMode == o.dictionaryMode
    				&& allowNumericTerms == o.allowNumericTerms
    				&& maxTermLength == o.maxTermLength
    				&& minTermLength == o.minTermLength
    				&& minTermFrequency == o.minTermFrequency
    				&& caseSensitive == o.caseSensitive
    				&& punctuationSensitive == o.punctuationSensitive
    				&& partialMatches == o.partialMatches
    	    		&& ObjectUtils.equals((Object) dataSources, (Object) o.dataSources)
    	    		&& ObjectUtils.equals((Object) derivedFields, (Object) o.derivedFields);
    	} else {
    		return false;
    	}
    }

	@Override
	public String toString() {
		
		StringBuilder buffer = new StringBuilder();
		String prefix = "";
		// prefix starts empty and append returns ", " once it writes a field, so separators appear
		// only between fields that are printed; null values are skipped.
		buffer.append('{');
		prefix = append(buffer, prefix, "dictionaryType", dictionaryType);
		prefix = append(buffer, prefix, "dictionaryName", dictionaryName);
		prefix = append(buffer, prefix, "dictionaryGroup", dictionaryGroup);
		prefix = append(buffer, prefix, "dictionaryMode", dictionaryMode);
		if (expansionMode != ExpansionMode.DEFAULT) {
			prefix = append(buffer, prefix, "expansionMode", expansionMode);
		}
		prefix = append(buffer, prefix, "locales", locales);
		prefix = append(buffer, prefix, "dataSources", dataSources);
		prefix = append(buffer, prefix, "derivedFields", derivedFields);
		prefix = append(buffer, prefix, "lastModified", lastModified);
		prefix = append(buffer, prefix, "lastApproved", lastApproved);
		prefix = append(buffer, prefix, "lastPublished", lastPublished);
		prefix = append(buffer, prefix, "status", status);
		prefix = append(buffer, prefix, "version", version);
		// The int limits box to Integer and go through the Object overload, so they are always
		// printed, while the boolean flags below print only their name and only when true; a fresh
		// object with type SYNONYM and name n gives {dictionaryType=SYNONYM, dictionaryName=n,
		// dictionaryMode=CUSTOM, maxTermLength=255, minTermLength=0, minTermFrequency=0}.
		prefix = append(buffer, prefix, "maxTermLength", maxTermLength);
		prefix = append(buffer, prefix, "minTermLength", minTermLength);
		prefix = append(buffer, prefix, "minTermFrequency", minTermFrequency);
		prefix = append(buffer, prefix, "allowNumericTerms", allowNumericTerms);
		prefix = append(buffer, prefix, "caseSensitive", caseSensitive);
		prefix = append(buffer, prefix, "punctuationSensitive", punctuationSensitive);
		prefix = append(buffer, prefix, "partialMatches", partialMatches);
		buffer.append('}');
		return buffer.toString();
	}
	
	@Override
	public DictionaryInfo clone() {
		// super.clone already copies the dates; each list is replaced with a new one, so adding to
		// or removing from the clone's lists leaves this object's lists as they were.
		DictionaryInfo clone = (DictionaryInfo)super.clone();
		if (locales != null) {
			clone.locales = new ArrayList<Locale>(locales.size());
			for (Locale locale : locales) {
				clone.locales.add((Locale)locale.clone());
			}
		}
		if (dataSources != null) {
			// The list is new, but the Query objects in it are the same instances as in the
			// original.
			clone.dataSources = new ArrayList<Query>(dataSources);
		}
		if (derivedFields != null) {
			clone.derivedFields = new ArrayList<String>(derivedFields);
		}
		return clone;
	}
}
