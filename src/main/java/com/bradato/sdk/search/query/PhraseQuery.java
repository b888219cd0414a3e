package com.bradato.sdk.search.query;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.PhraseNear;
import com.bradato.sdk.search.query.phrase.PhraseNot;
import com.bradato.sdk.search.query.phrase.PhraseOr;
import com.bradato.sdk.search.query.phrase.ScopeBoost;
import com.bradato.sdk.search.query.phrase.ScopeFilter;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.sdk.search.query.phrase.WildcardTerm;
import com.bradato.sdk.search.relevancy.ScoreMode;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import java.util.Map;
import java.util.Set;

/**
 * Query for matching a phrase expression, optionally restricted to a field.
 * <p>
 * PHRASE supports the parameters <b>quoted</b>, <b>wildcard</b> and <b>tokenize</b> (boolean)
 * and <b>score</b> (one of default, tfidf, position, constant, bm11, bm15).
 * 
 * @see Query
 */
public class PhraseQuery extends Query {

    /** Default for the wildcard parameter. */
    public static final boolean DEFAULT_WILDCARD = true;
    
    /**
     * Null means an unfielded match.
     */
    private String field = null;
    private Phrase phrase;

    /** 
     * Construct an empty phrase with parameters.
     */
    public PhraseQuery() {
        this.phrase = null;
    }
    
    /**
     * Build a phrase query for a single term.
     * 
     * @param term term value
     */
    public PhraseQuery(String term) {
        this.phrase = new SearchTerm(term);
    }
    
    /**
     * Build a phrase query for a single field term.
     * 
     * @param field field name or null for an unfielded term
     * @param term term value
     */
    public PhraseQuery(String field, String term) {
        this.field = field;
        this.phrase = new SearchTerm(term);
    }

    /**
     * Build a phrase query for a single expression.
     * 
     * @param phrase expression to test
     */
    public PhraseQuery(Phrase phrase) {
        this(null, phrase);
    }
    
    /**
     * Build a phrase query for a single expression.
     * 
     * @param field field name or null for an unfielded expression
     * @param phrase expression to test
     */
    public PhraseQuery(String field, Phrase phrase) {
        this.field = field;
        this.phrase = phrase;
    }
    
    /**
     * Build a phrase query for one or more expressions.
     * 
     * @param terms expressions to test
     */
    public PhraseQuery(Phrase... terms) {
        this(null, terms);
    }
    
    /**
     * Build a phrase query for one or more expressions.
     * 
     * @param field field name or null for an unfielded expression
     * @param terms expressions to test
     */
    public PhraseQuery(String field, Phrase... terms) {
        this.field = field;
        this.phrase = PhraseNear.phrase(terms);
    }
    
    /**
     * Get the field name.
     * @return field name
     */
    public String getField() {
        return field;
    }
    
    /**
     * Set the field name.
     * @param value field name or null for an unfielded term match
     */
    public void setField(String value) {
        this.field = value;
    }
    
    @Override
    public void setParameter(String key, Object value) {
        if("quoted".equalsIgnoreCase(key)) {
            setBooleanParameter("quoted", value);
        } else if("wildcard".equalsIgnoreCase(key)) {
            setBooleanParameter("wildcard", value);
        } else if("score".equalsIgnoreCase(key)) {
            setEnumParameter("score", value, "default", "tfidf", "position", "constant", "bm11", "bm15");
        } else if("tokenize".equalsIgnoreCase(key)) {
            setBooleanParameter("tokenize", value);
        } else {
            super.setParameter(key, value);
        }
    }

    /**
     * Test if a query is a search all query.
     *
     * @return true if all records will match
     */
    public boolean isMatchAll() {
        // A null phrase is never match-all, whatever the field.
        return Schema.isDefaultSearchField(field) && phrase != null && phrase.isMatchAll();
    }

    /**
     * Get the score mode for this query. By default, TFIDF.
     *
     * @return score mode from the score parameter
     */
    public ScoreMode getScoreMode() {
        // An unset score or "default" gives TFIDF. Other values are upper-cased to a ScoreMode
        // name, e.g. "bm11" becomes BM11. valueOf throws IllegalArgumentException when no constant
        // has that name.
        String mode = getParameter("score", (String) null);
        if(mode == null || mode.equalsIgnoreCase("default")) {
            return ScoreMode.TFIDF;
        }
        return ScoreMode.valueOf(mode.toUpperCase());
    }
    
    /**
     * Set the score mode for this query. When unspecified, TFIDF will be used.
     *
     * @param value score mode
     */
    public void setScoreMode(ScoreMode value) {
        // This goes through setParameter, so the stored string passes the same score check as
        // parsed input. The value must not be null.
        setParameter("score", value.toString());
    }
    
    /**
     * Get the phrase object.
     * @return phrase expression
     */
    public Phrase getPhrase() {
        return phrase;
    }
    
    /**
     * Set the phrase object.
     * @param value phrase expression
     */
    public void setPhrase(Phrase value) {
        this.phrase = value;
    }
    
    @Override
    public int hashCode() {
        // The hash uses only the phrase, with a fixed value when it is null. Equal queries have
        // equal phrases, so this stays consistent with equals.
        return phrase != null ? phrase.hashCode() : 2389421;
    }
    @Override
    protected boolean equals(Object other, Map<String,Object> defaults, Set<String> ignore) {
        if(other instanceof PhraseQuery && super.equals(other, defaults, ignore)) {
            PhraseQuery o = (PhraseQuery) other;
            return ObjectUtils.equals(field, o.field) && ObjectUtils.equals(phrase, o.phrase);
        }
        return false;
    }
    
    @Override
    protected void toString(StringBuilder buffer, boolean compact) {
        if(field != null) {
            // The field prefix comes before either form, as in "title:" followed by the phrase.
            ModelStringUtils.quoteFieldName(buffer, field).append(':');
        }
        if(phrase != null) {
            // when there are parameters, PHRASE() is required even if the expression will default
            // OR, NOT and BOOST cannot be lifted out, even without parameters; requires PHRASE()
            // nor can an unfielded scope filter, whose "scope:" would read back as a field
            if(!containsParameters() && !phrase.containsParameters(compact) && 
               !(phrase instanceof PhraseOr) && !(phrase instanceof PhraseNot) && !(phrase instanceof ScopeBoost) &&
               !(field == null && phrase instanceof ScopeFilter)) {
                phrase.toString(buffer, compact);
            } else {
                buffer.append("PHRASE(");
                phrase.toString(buffer, compact);
                appendParameters(buffer, compact);
                buffer.append(')');
            }
        } else {
            // With no phrase, PHRASE(...) is still written so any parameters are kept.
            buffer.append("PHRASE(");
            addParameters(buffer, compact);
            buffer.append(")");
        }
    }
    
    @Override
    public PhraseQuery clone() {  
        PhraseQuery clone = (PhraseQuery) super.clone();
        // The phrase is deep-copied. The String field is shared.
        if(phrase != null) {
            clone.phrase = phrase.clone();
        }
        return clone;
    }

    /**
     * Access a global query API version of the Phrase wildcard.
     *
     * @return query expression that matches all documents in the index
     */
    public static PhraseQuery matchAll() {
        // The field stays null, so this matches all documents through the unfielded wildcard.
        return new PhraseQuery(WildcardTerm.matchAll());
    }

    /**
     * Access a field specific query API version of the Phrase wildcard.
     *
     * @param field name to test for a match
     * @return query expression that matches the wildcard in the given field
     */
    public static PhraseQuery matchAll(String field) {
        return new PhraseQuery(field, WildcardTerm.matchAll());
    }
}
