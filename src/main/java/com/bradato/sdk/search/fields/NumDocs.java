package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.FieldExpressionHandler;

/**
 * A {@link FieldExpression} that defines a constant value of the number of documents in the index.
 * 
 *
 */
public final class NumDocs extends FieldExpression {

	/* implement abstract methods */
	
	/**
	 * There are no children, always returns false.
	 */
	@Override
	public boolean hasChildren() {
		return false;
	}
	
	/**
	 * Always returns true since the value is the same for every document.
	 */
	@Override
	public boolean isConstant() {
		// The value is the same for every document, but it depends on the index, so it is not a
		// literal fixed when the expression is built.
		return true;
	}
	
	/**
	 * Always returns the {@link SchemaField.Type#LONG} type.
	 */
	@Override
	public SchemaField.Type getType(Schema schema) {
		return SchemaField.Type.LONG;
	}
	
	/**
	 * There are no children, always returns this.
	 */
	@Override
	public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
		return this;
	}
	
	/**
	 * Returns the SQL-syntax string.
	 */
	@Override
	protected void toString(StringBuilder buffer, StringMode mode) {
		buffer.append("NumDocs()");
	}
	
	/**
	 * Returns true if other is a NumDocs object.
	 */
	@Override
	public boolean equalsIgnoreAlias(FieldExpression other) {
		// There are no parameters or children to compare, so any two NumDocs are equal once
		// aliases are ignored.
		return other instanceof NumDocs;
	}
	
	/**
	 * Returns the base hash code, which leaves out the alias.
	 */
	@Override
	public int hashCode() {
		// Adds nothing to the base hash, because there is no state beyond it.
		return super.hashCode();
	}
}
