package com.bradato.sdk.search.fields;

import com.bradato.sdk.search.HighlightMode;

/**
 * A field expression that returns a segment of a structured field. The segment is represented by
 * an enclosing scope (such as an XML tag such as &lt;title&gt;) or scope stack.
 *
 */
public class ScopeTeaser extends Teaser {

    public ScopeTeaser(String fieldName, String scope) {
        // With no alias given, the scope name also serves as the alias. The mode is null here.
        this(null, new StoredField(fieldName), scope, scope);
    }

    public ScopeTeaser(HighlightMode mode, String fieldName, String scope) {
        this(mode, new StoredField(fieldName), scope, scope);
    }

    public ScopeTeaser(HighlightMode mode, String fieldName, String scope, String alias) {
        this(mode, new StoredField(fieldName), scope, alias);
    }

    public ScopeTeaser(HighlightMode mode, FieldExpression field, String scope, String alias) {
        super(field, alias);
        // The field name of the input is the fallback, so field must not be null.
        this.setFallbackField(field.getFieldName());
        // The teaser is cut to a fragment bounded by the given scope.
        this.setFragment(true);
        this.setFragmentScope(scope);
        this.setHighlightMode(mode);
    }
}
