package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.HighlightMode;
import com.bradato.util.FieldExpressionHandler;
import com.bradato.util.ObjectUtils;

/**
 * A field expression that returns a segment of a structured field. The segment is represented by
 * an enclosing scope (such as an XML tag such as &lt;title&gt;) or scope stack.
 *
 */
public class ScopeField extends FieldExpression {
    private String fieldName;
    private String scope;
    /**
     * The default is TEXT, which prints as plain SCOPE(.
     */
    private HighlightMode mode = HighlightMode.TEXT;

    /**
     * Constructs a new scope expression.
     */
    public ScopeField(String fieldName, String scope) {
        this(HighlightMode.TEXT, fieldName, scope, null);
    }

    /**
     * Constructs a new scope expression with the given format mode.
     */
    public ScopeField(HighlightMode mode, String fieldName, String scope) {
        this(mode, fieldName, scope, null);
    }

    /**
     * Constructs a new scope expression with the given alias.
     * @param alias
     */
    public ScopeField(String fieldName, String scope, String alias) {
        this(HighlightMode.TEXT, fieldName, scope, alias);
    }

    /**
     * Constructs a new scope expression with the given format mode and alias.
     * @param mode
     * @param fieldName
     * @param scope
     * @param alias
     */
    public ScopeField(HighlightMode mode, String fieldName, String scope, String alias) {
        super(alias);
        // A null mode falls back to TEXT. Constructors without a mode also pass TEXT.
        this.mode = (mode == null) ? HighlightMode.TEXT : mode;
        this.fieldName = fieldName;
        this.scope = scope;
    }

    @Override
    public boolean isConstant() {
        return(false);
    }

    @Override
    public boolean hasChildren() {
        return(false);
    }

    @Override
    public SchemaField.Type getType(Schema schema) {
        return(SchemaField.Type.STRING);
    }

    @Override
    public String getFieldName() {
        return this.fieldName;
    }

    public void setFieldName(String value) {
        this.fieldName = value;
    }

    public String getScope(){
        return this.scope;
    }

    public void setScope(String value){
        this.scope = value;
    }

    /**
     * Gets the format mode for this expression.
     */
    public HighlightMode getMode() {
        return this.mode;
    }

    /**
     * Sets the format mode for this expression.
     * @param value
     */
    public void setMode(HighlightMode value) {
        // A null mode falls back to TEXT, as in the constructor.
        this.mode = (value == null) ? HighlightMode.TEXT : value;
    }

    @Override
    public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
        return(this);
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode stringmode) {
        // In alias form the field and scope are joined unquoted. For example, field "body" and
        // scope "title" give body:title.
        if (stringmode == StringMode.ALIAS) {
            buffer.append(this.fieldName).append(':').append(this.scope);
        } else {
            // The function name follows the mode. TEXT, and any mode not listed, produce SCOPE(.
            if (this.mode == HighlightMode.RAW) {
                buffer.append("RAWSCOPE(");
            } else if (this.mode == HighlightMode.XML) {
                buffer.append("XMLSCOPE(");
            } else if (this.mode == HighlightMode.HTML) {
                buffer.append("HTMLSCOPE(");
            } else {
                buffer.append("SCOPE(");
            }

            quote(buffer, this.fieldName);
            buffer.append(':');
            quote(buffer, this.scope);
            buffer.append(')');
        }
    }

    @Override
    public boolean equalsIgnoreAlias(FieldExpression other) {
        if (other instanceof ScopeField) {
            ScopeField o = (ScopeField)other;

            // The mode is part of equality, so RAWSCOPE and SCOPE over the same field and scope
            // differ.
            return(ObjectUtils.equals(this.fieldName, o.fieldName)
                    &&
                            ObjectUtils.equals(this.scope, o.scope)
                            &&
                            this.mode == o.mode);
        } else {
            return(false);
        }
    }

    @Override
    public int hashCode() {
        // The mode is left out of the hash. Equal objects still hash alike because equality checks
        // more than the hash does.
        return(ObjectUtils.hashCode(ObjectUtils.hashCode(super.hashCode(), this.fieldName), this.scope));
    }

}
