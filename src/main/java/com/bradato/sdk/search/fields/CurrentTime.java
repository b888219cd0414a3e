package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.FieldExpressionHandler;

/**
 * A {@link FieldExpression} that defines a constant value of the current time.
 * 
 *
 */
public final class CurrentTime extends FieldExpression {

	/* implement abstract methods */
	
	/**
	 * There are no children, always returns false.
	 */
	@Override
	public boolean hasChildren() {
		return false;
	}
	
	/**
	 * Always returns true since this is a constant value
	 */
	@Override
	public boolean isConstant() {
		return true;
	}
	
	/**
	 * Always returns the {@link SchemaField.Type#DATE} type.
	 */
	@Override
	public SchemaField.Type getType(Schema schema) {
		return SchemaField.Type.DATE;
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
		// The mode is ignored because there are no children to render by alias.
		buffer.append("NOW()");
	}
	
	/**
	 * Returns true if other is a CurrentTime object.
	 */
	@Override
	public boolean equalsIgnoreAlias(FieldExpression other) {
		return other instanceof CurrentTime;
	}
	
	/**
	 * Returns the base hash code, which leaves out the alias.
	 */
	@Override
	public int hashCode() {
		// Only the base hash is kept; equals compares the alias plus the type, so all instances
		// share a hash.
		return super.hashCode();
	}
}
