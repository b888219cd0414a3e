package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.HighlightMode;
import com.bradato.sdk.search.query.Query;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;
import com.bradato.util.query.QueryHandler;

import java.util.Arrays;
import java.util.Collection;

/**
 * This special field expression is used to convert the textual content of a field (or the result of
 * an arbitrary field expression) into a content teaser for display to the user.  A content teaser
 * is extracted for each value if the field is multi-valued and only field expressions of type
 * {@link SchemaField.Type#STRING} are supported.
 */
public class Teaser extends UnaryFieldExpression {

    /**
     * Every option starts null, meaning it is unset. toString omits unset options and equality
     * compares them null-to-null.
     */
    private String fallbackField = null;
    private Boolean fragment = null;
    private Boolean mergeFragments = null;
    private Integer numFragments = null;
    private Integer fragmentSize = null;
    private String highlightScope = null;
    private String separator = null;
    private String tokenizer = null;
    private String fragmentScope = null;
    private HighlightMode highlightMode = null;
    private String matchScope = null;
    private String[] whitelist = null;
    private Query query = null;

    /**
     * Constructor.
     * 
     * @param fieldName the name of a stored field
     */
    public Teaser(String fieldName) {
        this(fieldName, null);
    }

    /**
     * Constructor.
     * 
     * @param fieldName the name of a stored field
     * @param alias the output name
     */
    public Teaser(String fieldName, String alias) {
        this(new StoredField(fieldName), alias);
    }

    /**
     * Constructor.
     * 
     * @param expression the field expression whose content to generate a fragment
     * @param alias the alias for the result field
     */
    public Teaser(FieldExpression expression, String alias) {
        super(expression, alias);
    }

    @Override
    public boolean isConstant() {
        // A teaser is never constant, even over a constant input. This replaces the input-based
        // rule in UnaryFieldExpression.
        return false;
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        return SchemaField.Type.STRING;
    }

    /**
     * Retrieves the query for this field expression.
     * 
     * @return The query for this field expression
     */
    public Query getQuery() {
        return this.query;
    }

    /**
     * Retrieves the query for this field expression
     * 
     * @param defaultQuery The query to return if this field expression does not have a query (may
     *            be null)
     * @return The query for this Teaser field, or {@code defaultQuery} if this Teaser has no query
     */
    public Query getQuery(Query defaultQuery) {
        // The default is returned only when no query is set. A query set here always takes
        // precedence.
        return this.query == null ? defaultQuery : this.query;
    }

    /**
     * Sets the query for this query field expression. Used to generate a query-biased summary.
     * 
     * @param value The query to apply to this field expression (use {@code null} to remove an
     *            assigned query)
     */
    public void setQuery(Query value) {
        this.query = value;
    }

    public void setTokenizer(String tokenizer) {
        this.tokenizer = tokenizer;
    }

    public String getTokenizer() {
        return this.tokenizer;
    }

    /**
     * @return the highlightScope
     */
    public String getHighlightScope() {
        return this.highlightScope;
    }

    /**
     * @param value the highlightScope to set
     */
    public void setHighlightScope(String value) {
        this.highlightScope = value;
    }

    /**
     * @return the matchScope
     */
    public String getMatchScope() {
        return this.matchScope;
    }

    /**
     * @param value the matchScope to set
     */
    public void setMatchScope(String value) {
        this.matchScope = value;
    }

    public void setHighlightMode(HighlightMode value) {
        this.highlightMode = value;
    }

    /**
     * @return the highlightMode field of this field expression, or {@code null} if the mode has not
     *         been explicitly set.
     */
    public HighlightMode getHighlightMode() {
        return this.highlightMode;
    }

    public void setFallbackField(String field) {
        this.fallbackField = field;
    }

    /**
     * @return the fallbackField field of this field expression, or {@code null} if the fallbackField
     *         has not been explicitly set.
     */
    public String getFallbackField() {
        return this.fallbackField;
    }

    public void setFragment(Boolean value) {
        this.fragment = value;
    }

    /**
     * @return the fragment field of this field expression, or {@code null} if it has not been
     *         explicitly assigned.
     */
    public Boolean isFragment() {
        return this.fragment;
    }

    public void setMergeFragments(Boolean value) {
        this.mergeFragments = value;
    }

    public Boolean isMergeFragments() {
        return this.mergeFragments;
    }

    public void setNumFragments(Integer value) {
        this.numFragments = value;
    }

    public Integer getNumFragments() {
        return this.numFragments;
    }

    public void setFragmentSize(Integer value) {
        this.fragmentSize = value;
    }

    public Integer getFragmentSize() {
        return this.fragmentSize;
    }

    public String getFragmentScope() {
        return this.fragmentScope;
    }

    public void setFragmentScope(String value) {
        this.fragmentScope = value;
    }

    /**
     * @param value the separator
     */
    public void setSeparator(String value) {
        this.separator = value;
    }

    /**
     * @return the separator for the teaser field, or {@code null}
     */
    public String getSeparator() {
        return this.separator;
    }

    /**
     * @return the set of allowed HTML tags.
     * @see #setWhitelist(String...)
     */
    public String[] getWhitelist() {
        // A copy is returned, so callers cannot modify the stored array. Null means no whitelist
        // is set.
        return (this.whitelist == null) ? null : this.whitelist.clone();
    }

    /**
     * Set the HTML tags that are allowed in summary anchors.
     * 
     * @param whitelist Strings specifying the allowed HTML tags.
     */
    public void setWhitelist(String... whitelist) {
        this.whitelist = whitelist;
    }

    /**
     * @param whitelist the whitelist of tags to retain
     */
    public void setWhitelist(Collection<String> whitelist) {
        // A null collection clears the whitelist. Otherwise the elements are copied into a new
        // array in iteration order.
        this.whitelist = (whitelist == null) ? null : whitelist.toArray(new String[whitelist.size()]);
    }

    @Override
    public void rewrite(QueryHandler handler, boolean recursive) {
        if (this.query != null) {
            // When recursive, the whole query tree is rewritten. Otherwise only the handler is
            // applied to the top query. Only the query is visited here.
            this.query = recursive ? this.query.rewrite(handler) : handler.handleQuery(this.query);
        }
    }

    @Override
    public int hashCode() {
        // The hash comes only from the base class. Teasers that differ only in options share a
        // hash, which equality still tells apart.
        return super.hashCode();
    }

    @Override
    protected boolean parametersEqual(FieldExpression other) {
        if (other instanceof Teaser) {
            Teaser teaser = (Teaser) other;
            // highlightMode is an enum, so identity comparison is enough. The whitelist is
            // compared element by element and in order.
            return ObjectUtils.equals(this.fallbackField, teaser.fallbackField)
                    && ObjectUtils.equals(this.fragment, teaser.fragment)
                    && ObjectUtils.equals(this.mergeFragments, teaser.mergeFragments)
                    && ObjectUtils.equals(this.numFragments, teaser.numFragments)
                    && ObjectUtils.equals(this.fragmentSize, teaser.fragmentSize)
                    && ObjectUtils.equals(this.fragmentScope, teaser.fragmentScope)
                    && this.highlightMode == teaser.highlightMode
                    && ObjectUtils.equals(this.highlightScope, teaser.highlightScope)
                    && ObjectUtils.equals(this.matchScope, teaser.matchScope)
                    && ObjectUtils.equals(this.separator, teaser.separator)
                    && Arrays.equals(this.whitelist, teaser.whitelist)
                    && ObjectUtils.equals(this.tokenizer, teaser.tokenizer)
                    && ObjectUtils.equals(this.query, teaser.query);
        } else {
            return false;
        }
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        buffer.append("TEASER(");
        mode.toString(buffer, this.expression);
        // ALIAS mode prints only the input, so the derived name carries none of the options.
        if (mode != StringMode.ALIAS) {
            if (this.fallbackField != null) {
                buffer.append(", fallback=");
                quote(buffer, this.fallbackField);
            }
            if (this.fragment != null) {
                buffer.append(", fragment=").append(this.fragment);
            }
            if (this.mergeFragments != null) {
                buffer.append(", mergeFragments=").append(this.mergeFragments);
            }
            if (this.numFragments != null) {
                buffer.append(", numFragments=").append(this.numFragments);
            }
            if (this.fragmentSize != null) {
                buffer.append(", fragmentSize=").append(this.fragmentSize);
            }
            if (this.fragmentScope != null) {
                buffer.append(", fragmentScope=");
                quote(buffer, this.fragmentScope);
            }
            if (this.separator != null) {
                buffer.append(", separator=");
                quote(buffer, this.separator);
            }
            if (this.tokenizer != null) {
                buffer.append(", tokenizer=");
                quote(buffer, this.tokenizer);
            }
            if (this.highlightMode != null) {
                buffer.append(", highlightMode=").append(this.highlightMode.toString());
            }
            if (this.highlightScope != null) {
                buffer.append(", highlightScope=");
                quote(buffer, this.highlightScope);
            }
            if (this.matchScope != null) {
                buffer.append(", matchScope=");
                quote(buffer, this.matchScope);
            }
            if (this.whitelist != null) {
                // The whitelist is joined with commas inside single quotes: {"b","i"} gives
                // whitelist='b,i'.
                buffer.append(", whitelist='").append(ModelStringUtils.join(this.whitelist, ",")).append("'");
            }
            if (this.query != null) {
                // The query is appended through its own toString and is not quoted.
                buffer.append(", query=").append(this.query.toString());
            }
        }
        buffer.append(')');
    }

    @Override
    public Teaser clone() {
        // Goes through UnaryFieldExpression.clone, so the input expression is cloned as well.
        return (Teaser) super.clone();
    }
}
