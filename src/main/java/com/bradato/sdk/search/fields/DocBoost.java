package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.FieldExpressionHandler;

import java.util.Arrays;
import java.util.List;

/**
 * A {@link FieldExpression} that defines a boost value for a document based on the document
 * ID. During search, if this document appears then the boost will be applied.
 * 
 *
 */
@SuppressWarnings("serial")
public final class DocBoost extends FieldExpression {

    /**
     * A zero-length array has no elements to change, so one instance is shared by every DocBoost
     * without ids.
     */
    private static final String[] DEFAULT_IDS = new String[0];
	private String[] ids = DEFAULT_IDS;

	/**
	 * Creates a new {@link DocBoost} object based on the specified document ids.
	 * 
	 * @param ids the {@link Document} <code>ids</code> to boost
	 */
	public DocBoost(String... ids) {
		// A null array, as from new DocBoost((String[]) null), leaves the ids empty.
		setIds(ids);
	}

	/**
	 * Creates a new {@link DocBoost} object based on the specified document ids.
	 * 
	 * @param ids the {@link Document} <code>ids</code> to boost
	 */
	public DocBoost(List<String> ids) {
		this(ids, null);
	}

	/**
	 * Creates a new {@link DocBoost} object based on the specified document ids.
	 * 
	 * @param ids the {@link Document} <code>ids</code> to boost
	 * @param alias the alias to use for this field
	 */
	public DocBoost(List<String> ids, String alias) {
		super(alias);
		setIds(ids);
	}

	/**
	 * There are no children, always returns false.
	 */
	@Override
	public boolean hasChildren() {
		return false;
	}

	/**
	 * Always returns the {@link SchemaField.Type#DOUBLE} type.
	 */
	@Override
	public SchemaField.Type getType(Schema schema) {
		return SchemaField.Type.DOUBLE;
	}

	/**
	 * Treated as a constant only when there are no document ids.
	 */
	@Override
	public boolean isConstant() {
		// Constant only when empty; any id makes the value depend on the document.
		return (this.ids.length == 0);
	}

	public String[] getIds() {
		// Callers get a copy and cannot change the stored ids through it.
		return this.ids.clone();
	}

	public void setIds(String... value) {
		if (value == null) {
			this.ids = DEFAULT_IDS;
		} else {
			// The array is stored as passed, not copied; changing it afterwards changes this
			// expression and its hash.
			this.ids = value;
		}
	}

	public void setIds(List<String> value) {
		if (value == null) {
			this.ids = DEFAULT_IDS;
		} else {
			// A null list resets to the shared empty array.
			this.ids = value.toArray(new String[value.size()]);
		}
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
		buffer.append("DOCBOOST(");
		// In ALIAS mode the ids are left out, so every DocBoost has the same default alias,
		// "DOCBOOST()".
		if (mode != StringMode.ALIAS) {
			if (this.ids != null && this.ids.length > 0) {
				quote(buffer, this.ids[0]);
				for (int i=1; i < this.ids.length; i++) {
					buffer.append(',');
					quote(buffer, this.ids[i]);
				}
			}
		}
		buffer.append(')');
	}

	/**
	 * Returns true the list of document ids contain the same values.
	 */
	@Override
	public boolean equalsIgnoreAlias(FieldExpression other) {
		return (other instanceof DocBoost) && Arrays.equals(this.ids, ((DocBoost) other).ids);
	}

	/**
	 * Return the hash code for this object.
	 */
	@Override
	public int hashCode() {
		// The alias is left out; equals also requires equal ids, so equal objects still hash
		// alike.
		return Arrays.hashCode(this.ids);
	}
}
