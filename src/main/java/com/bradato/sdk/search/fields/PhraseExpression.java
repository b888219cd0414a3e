/*
 * Holds a field name and a phrase for expressions that test a field against a phrase, while
 * subclasses supply the result type and any extra parameters. rewrite wraps the pair in a
 * PhraseQuery and passes it to a query handler. It then reads the field and phrase back from the
 * result, and drops the phrase when the handler returns null. toString writes the uppercased
 * simple class name, the field, the phrase and whatever appendParameters adds. Equality compares
 * field name and phrase and ignores the alias.
 */
package com.bradato.sdk.search.fields;

import com.bradato.sdk.search.query.PhraseQuery;
import com.bradato.sdk.search.query.Query;
import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.util.FieldExpressionHandler;
import com.bradato.util.ObjectUtils;
import com.bradato.util.query.QueryHandler;

/**
 * Base class for field expressions that compare a field to a phrase.
 *
 */
abstract class PhraseExpression extends FieldExpression {
    private String fieldName = "*";
    private Phrase phrase = null;

    public PhraseExpression(String field, Phrase phrase) {
        super();
        this.setFieldName(field);
        this.setPhrase(phrase);
    }

    @Override
    public String getFieldName() {
        return(this.fieldName);
    }

    /**
     * @param value  The name of an index field (<code>null</code> is replaced by "*", the
     * all-zones field).
     */
    public void setFieldName(String value) {
        // A null name becomes "*", so fieldName is never null and toString can call equals on it
        // without a check.
        this.fieldName = (value != null) ? value : "*";
    }

    public Phrase getPhrase() {
        return(this.phrase);
    }

    public void setPhrase(Phrase value) {
        this.phrase = value;
    }

    @Override
    public boolean hasChildren() {
        return(false);
    }

    @Override
    public boolean isConstant() {
        return(false);
    }

    @Override
    public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
        return(this);
    }

    @Override
    public void rewrite(QueryHandler handler, boolean recursive) {
        // With no phrase nothing is rewritten, and a null result from the handler clears the
        // phrase, so a later rewrite call does nothing.
        if (this.phrase != null) {
            Query rewrite;
            PhraseQuery query = new PhraseQuery(this.fieldName, this.phrase);

            rewrite = handler.handleQuery(query);
            if (rewrite instanceof PhraseQuery) {
                PhraseQuery r = (PhraseQuery)rewrite;
                this.fieldName = r.getField();
                this.phrase = r.getPhrase();
            } else if (rewrite != null) {
                this.fieldName = query.getField();
                this.phrase = query.getPhrase();
            } else {
                this.phrase = null;
            }
        }
    }

    @Override
    protected void toString(StringBuilder buffer, StringMode mode) {
        buffer.append(this.getClass().getSimpleName().toUpperCase()).append('(');
        if (this.fieldName.equals("*")) {
            buffer.append('*');
        } else {
            quote(buffer, this.fieldName);
        }
        buffer.append(':');
        if (this.phrase != null) {
            this.phrase.toString(buffer, mode == StringMode.ALIAS);
        } else {
            buffer.append("NULL()");
        }
        this.appendParameters(buffer);
        buffer.append(')');
    }

    /**
     * Hook that subclasses override to add text before the closing parenthesis; the base adds
     * nothing.
     */
    protected void appendParameters(StringBuilder buffer) {
        return;
    }

    @Override
    public boolean equalsIgnoreAlias(FieldExpression other) {
        if (other instanceof PhraseExpression) {
            PhraseExpression o = (PhraseExpression)other;

            return(ObjectUtils.equals(this.fieldName, o.fieldName)
                    &&
                            ObjectUtils.equals(this.phrase, o.phrase));
        } else {
            return(false);
        }
    }

    @Override
    public int hashCode() {
        return(ObjectUtils.hashCode(super.hashCode(), this.phrase));
    }

}
