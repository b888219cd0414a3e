/*
 * Lets JAXB write a Query as its toString text and read it back through a QueryParsers instance,
 * passing null through unchanged, so a round trip only holds if parseQuery accepts the written
 * text.
 */
package com.bradato.util.serialization.jaxb;

import com.bradato.sdk.search.query.Query;
import com.bradato.util.parser.QueryParsers;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Adapter to write queries as strings (xs:string).
 */
public class QueryAdapter extends XmlAdapter<String, Query> {

    /**
     * Created once per adapter and reused by every unmarshal call.
     */
    private final QueryParsers parser = new QueryParsers();

    @Override
    public String marshal(final Query value) {
        if( value != null ) {
            return value.toString();
        } else {
            return null;
        }
    }

    @Override
    public Query unmarshal(final String value) {
        if( value != null ) {
            // Parsing failures surface from parseQuery itself.
            return parser.parseQuery(value);
        } else {
            return null;
        }
    }

}
