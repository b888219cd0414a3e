/*
 * Converts between Locale and its BCP 47 language tag text for JAXB, so that locales appear as
 * plain strings; a null value maps to null in both directions.
 */
package com.bradato.util.serialization.jaxb;

import java.util.Locale;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Adapter to write locales as strings (xs:string).
 */
public class LocaleAdapter extends XmlAdapter<String, Locale> {

    @Override
    public String marshal(final Locale value) {
        if( value != null ) {
            // For example, English as used in the US becomes "en-US".
            return value.toLanguageTag();
        } else {
            return null;
        }
    }

    @Override
    public Locale unmarshal(final String value) {
        if( value != null ) {
            return Locale.forLanguageTag(value);
        } else {
            return null;
        }
    }

}
