package com.bradato.sdk.search.facet;

import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A scope facet request. A scope facet extracts all unique values from the specified
 * field with the designated scope value.
 * <p>
 * {@link #getField() field} is the search field containing the values whose scope will be enumerated.
 * {@link #getScope() scope} is the scope of the field indicated with {@link #getField() field}.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class ScopeFacetRequest extends FacetRequest {

    /**
     * Options for setting the case of the scope value.
     * 
     * @see #getCaseMode()
     */
    @XmlType(name = "scopeFacetCaseMode")
    public enum CaseMode {
        /**
         * Word-capitalize category values. The first letter of each word is upper-cased, and the
         * remaining characters are lower-cased.
         */
        TITLE,

        /**
         * Make category values exclusively lower-case.
         */
        LOWER,

        /**
         * Make category values exclusively upper-case.
         */
        UPPER,

        /**
         * Do not change the case of group values.
         */
        NONE
    }

    /**
     * Scope value paired with the field; it is part of the default name "field:scope" built by the
     * constructors and checked in addName.
     */
    @XmlAttribute
    private String scope;

    /**
     * TITLE is the default, so addParameters writes a "case" parameter only when some other mode
     * is set.
     */
    @XmlAttribute
    private CaseMode caseMode = CaseMode.TITLE;

    /**
     * Constructs an empty instance to be configured as needed.
     */
    public ScopeFacetRequest() {
        // Facet finding is always off for this type; isFacetFinder and setFacetFinder are final
        // and fixed to match.
        super(false);
    }

    /**
     * Constructs an instance to search for values in the specified field which will be paired with
     * the specified scope.
     *
     * @param field  Field name.
     * @param scope  Scope field; see class description.
     */
    public ScopeFacetRequest(FieldExpression field, String scope) {
        super(field, false);
        setScope(scope);
        // With a null field no default name is set, since there is no alias to build it from.
        if (field != null) {
            // The default name is alias plus scope, e.g. alias "title" and scope "en" give
            // "title:en". addName treats this form as the default.
            setName(field.getAlias() + ":" + scope);
        }
    }

    /**
     * Constructs an instance to search for values in the specified field which will be paired with
     * the specified scope.
     *
     * @param field
     *            Field name.
     * @param scope
     *            Scope field; see class description.
     */
    public ScopeFacetRequest(String field, String scope) {
        super(field, false);
        setScope(scope);
        // No null check here: a null field gives the name "null:" followed by the scope.
        setName(field + ":" + scope);
    }

    /**
     * @return Always false.
     */
    @Override
    public final boolean isFacetFinder() {
        return false;
    }

    /**
     * @param value
     *            Ignored.
     */
    @Override
    public final void setFacetFinder(boolean value) {
    }

    /**
     * @return Scope field.
     */
    public String getScope() {
        return scope;
    }

    /**
     * Sets the scope field.
     * 
     * @see #getScope()
     *
     * @param value
     *            Scope field.
     */
    public void setScope(String value) {
        scope = value;
    }

    /**
     * @return Case mode for category values.
     */
    public CaseMode getCaseMode() {
        return caseMode;
    }

    /**
     * Sets the case mode for scope values.
     *
     * @param value
     *            The case mode for scope values.
     */
    public void setCaseMode(CaseMode value) {
        caseMode = value;
    }

    // docs inherited from parent
    @Override
    protected int addName(StringBuilder buffer) {
        // Writes the facet name. The returned value is the next parameter index, so 0 means
        // nothing was added.
        String name = getName();
        String field = getField();
        String defaultName = field + ":" + scope;
        // If the name is still the default "field:scope" of a stored field, writing field and scope
        // is enough to rebuild it, and no extra parameter is needed. Any other expression would
        // read back as a stored field of that name.
        if (defaultName.equals(name) && getFieldExpression() instanceof StoredField) {
            ModelStringUtils.quoteFieldName(buffer, field);
            buffer.append(':');
            ModelStringUtils.quoteFieldName(buffer, scope);
            return 0;
        }
        // Otherwise the name is written in the prefix, and the field goes out as an explicit
        // "field" parameter at index 0.
        ModelStringUtils.quoteFieldName(buffer, name);
        buffer.append(':');
        ModelStringUtils.quoteFieldName(buffer, scope);
        return addParameter(buffer, 0, "field", field);
    }

    @Override
    protected int addParameters(StringBuilder buffer, int index) {
        index = super.addParameters(buffer, index);
        // Leaving out the default keeps the output short and matches the initial value, so a
        // reader gets TITLE back.
        if (caseMode != CaseMode.TITLE) {
            index = addParameter(buffer, index, "case", caseMode);
        }
        return index;
    }

    @Override
    public int hashCode() {
        // Uses only the parent hash. Objects that are equal here are also equal in the parent, so
        // they still hash the same.
        return super.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if ((other instanceof ScopeFacetRequest) && super.equals(other)) {
            ScopeFacetRequest o = (ScopeFacetRequest) other;
            // Case mode and scope both count toward equality; ObjectUtils.equals allows either
            // scope to be null.
            return (caseMode == o.caseMode) && ObjectUtils.equals(scope, o.scope);
        }
        return false;
    }
}
