package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.util.FieldExpressionHandler;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;
import com.bradato.util.query.QueryHandler;

import java.io.Serializable;

/**
 * A base class representing an expression that defines a value to be calculated from other fields. The actual value is calculated when
 * searching is performed. This is a tree-based structure with the actual expression object specifying the operation or actual fields. 
 * Additionally, each expression can optionally have an alias associated with it which will be used for selecting out the field.
 * All expressions will ultimately be based on {@link StoredField} objects.
 *
 */
public abstract class FieldExpression implements Cloneable, Serializable {
	
	/**
	 * Shared zero-length array for subclasses without arguments; it has no elements to change.
	 */
	protected static final FieldExpression[] EMPTY_ARRAY = new FieldExpression[0];
	
	/** An optional alias for this field when selecting. */
	protected String alias = null;
	
	/**
	 * Create a new expression with no alias.
	 */
	protected FieldExpression() {
		// do nothing
	}
	
	/**
	 * Create an expression with an alias.
	 * @param alias an alias for the field expression
	 */
	public FieldExpression(String alias) {
		this.alias = alias;
	}

	/**
	 * Returns the type evaluated for this field expression
	 * @param schema
	 * @return the return type of this expression.
	 */
	public abstract SchemaField.Type getType(Schema schema);

	/**
	 * Returns whether this is expression is constant.
	 * 
	 * @return {@code true} if this expression is constant, {@code false} otherwise
	 */
	public abstract boolean isConstant();
	
	/**
	 * Returns whether this expression has an alias or not.
	 * @return true if an alias is used, false otherwise
	 */
	public boolean containsAlias()  {
	    // Only an explicit alias counts; getAlias still returns a derived name when this is false.
	    return (this.alias != null);
	}

	/**
	 * Returns the default alias used by this expression, which is the formatting of the expression itself.
	 * 
	 * @return the default alias of this expression
	 */
	public final String getDefaultAlias() {
		// ALIAS mode replaces only children by their aliases; this expression's own alias is not
		// consulted here, so setAlias does not change the default alias.
		StringBuilder buffer = new StringBuilder();
		toString(buffer, StringMode.ALIAS);
		return buffer.toString();
	}
	
	/**
	 * Returns the alias (explicit or implied) for this expression, used for selecting out the field.
	 * @return the result field name.
	 */
	public String getAlias() {
		// An explicit alias wins; otherwise the name is derived from the expression text.
		return (this.alias == null) ? getDefaultAlias() : this.alias;
	}
	
	/**
	 * Specify the alias to use when selecting this field.
	 * @param alias an alias
	 * @see #as(String)
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	/**
	 * Specify the alias to use when selecting this field.
	 * @param alias
	 * @return this field expression
	 * @see #setAlias(String)
	 */
	public FieldExpression as(String alias) {
		// Returns this so construction can chain, as in new DateAdd(...).as(alias).
		this.alias = alias;
		return this;
	}
	
	/**
	 * If this expression represents a field, return the name of the field. Return {@code null} otherwise.
	 * @return the name of the field this expression targets, if any
	 */
	public String getFieldName() {
		return null;
	}
		
	public abstract boolean hasChildren();
	
	/**
	 * Rewrite all children of this object using the given handler. The result may replace the child, may be a clone of an existing child
	 * that has been rewritten, or may even be this. After this call all children of the tree have been rewritten.  If the object
	 * has no children, then this function will effectively have no impact.
	 * 
	 * @param handler
	 *            the handler to use when rewriting children
	 * @return this object after all children have been rewritten
	 */
	public abstract FieldExpression rewriteChildren(FieldExpressionHandler handler);
	
	/**
	 * Rewrites this expression using the given query handler. The default implementation does nothing.
	 * 
	 * @param handler the rewrite handler
	 * @param recursive whether children should be rewritten as well
	 */
	@SuppressWarnings("unused")
	public void rewrite(QueryHandler handler, boolean recursive) {
	    // Do nothing by default.
	}
	
	
    /**
     * A method, similar to {@link Object#hashCode()}, that returns a hash code for this object including the parameters but not the alias.
     */
    @Override
    public int hashCode() {
        // The base hash leaves out the alias, because parents compare their children with
        // equalsIgnoreAlias; subclasses fold in their own data. Anything added to the hash must
        // also be compared by equalsIgnoreAlias, or equal objects could hash differently.
        return 0;
    }

	/**
	 * Returns this expression in SQL query syntax, followed by its alias if one is set.
	 * 
	 * @see #toString(StringBuilder)
	 */
	@Override
	public final String toString() {
		// Final so every subclass renders " AS <quoted alias>" the same way; children are rendered
		// through toString(StringBuilder, StringMode) and never get an AS clause.
		StringBuilder buffer = new StringBuilder();
		toString(buffer, StringMode.DEFAULT);
		if (this.alias != null) {
			buffer.append(" AS ");
			quote(buffer, this.alias);
		}
		return buffer.toString();
	}
	
	/**
	 * Renders the expression into the given buffer without any alias (i.e. it renders the object as it would be in the context of an
	 * expression rather than a selected field) in SQL query syntax.
	 * 
	 * @param buffer
	 *            the target buffer for the rendered expression
	 */
	public final void toString(StringBuilder buffer) {
		toString(buffer, StringMode.DEFAULT);
	}
	
	/**
	 * Renders the expression into the given buffer in SQL query syntax, using the given string mode.
	 * 
	 * @param buffer
	 *            the target buffer for the rendered expression
	 */
	protected abstract void toString(StringBuilder buffer, StringMode mode);
	
	/**
	 * DEFAULT renders every child in full. ALIAS renders a child that has an alias as the bare
	 * alias and recurses into the others; a null child is NULL in both modes.
	 */
	protected enum StringMode {
		DEFAULT, 
		ALIAS {
			@Override
			public void toString(StringBuilder buffer, FieldExpression field) {
				if(field == null) {
					buffer.append("NULL");
				}
				else if(field.alias != null) {
					// The alias is appended unquoted, unlike the AS clause written by toString().
					buffer.append(field.alias);
				}
				else {
					// Passing this keeps ALIAS mode for deeper children.
					field.toString(buffer, this);
				}
			}
		};
		
		public void toString(StringBuilder buffer, FieldExpression field) {
			if(field != null) {
				// Subclasses render each child through this, so a null child prints as NULL
				// instead of throwing.
				field.toString(buffer, this);
			}
			else {
				buffer.append("NULL");
			}
		}
	};

	/**
     * Writes the given value into the buffer as a quoted field name.
     * @param buffer the text buffer into which the quoted value should be written
     * @param value the value to be quoted
     */
    protected static void quote(StringBuilder buffer, String value) {
        // Field names, aliases, date patterns and document ids all go through this one quoting
        // routine.
        ModelStringUtils.quoteFieldName(buffer, value);
    }
	
	/**
	 * Compares the specified object to this expression. Unlike most implementations, this method is declared final so that this object
	 * will test alias equality and delegate to the abstract {@link #equalsIgnoreAlias(FieldExpression)} method in subclasses for 
	 * any other details pertinent to the field expression class.
	 * <p>
	 * For example:
	 * 
	 * <pre>
	 * public boolean equalsIgnoreAlias(FieldExpression other) {
	 * 	return other instanceof SubclassType &amp;&amp; (array == null || Arrays.equals(array, ((SubclassType) other).array));
	 * }
	 * </pre>
	 * 
	 * @param other
	 */
	@Override
	public final boolean equals(Object other) {
		// Final so the alias check cannot be bypassed; subclasses only supply equalsIgnoreAlias.
		// Objects that are not field expressions are never equal.
		if(other instanceof FieldExpression) {
			FieldExpression o = (FieldExpression)other;
			return ObjectUtils.equals(this.alias, o.alias) && equalsIgnoreAlias(o);
		}
		return false;
	}
	
	/**
	 * Implement equals on any field expression specific data; this does not need to compare alias as that is handled by
	 * {@link #equals(Object)}.
	 * 
	 * @param other the object to compare to
	 * @return if other is an identical field expression.
	 */
	public abstract boolean equalsIgnoreAlias(FieldExpression other);
	
	/**
	 * A utility function that will check for equality between two field expressions, the first of which may be {@code null}.
	 * @param e1 the first expression
	 * @param e2 the second expression
	 * @return {@code e1.equalsIgnoreAlias(e2)}, {@code true} if {@code e1} and {@code e2} are both null, {@code false} if only one of the
	 * two expressions is null
	 */
	protected static boolean equalsIgnoreAlias(FieldExpression e1, FieldExpression e2) {
		// Two nulls are equal; a null and a non-null never are.
		if(e1 == null) {
			return e2 == null;
		}
		else {
			if(e2 == null) {
				return false;
			}
			else {
				return e1.equalsIgnoreAlias(e2);
			}
		}
	}
	
	/**
	 * Clone this object, only copying those fields that are relevant to the field expression itself.
	 *
     * @see java.lang.Object#clone()
     */
	@Override
    public FieldExpression clone() {
	    try {
	        // Shallow: the alias and children are shared with the copy. The exception cannot occur
	        // because this class implements Cloneable.
	        return (FieldExpression)super.clone();
	    } catch (CloneNotSupportedException e) {
            // Should never happen
            throw new RuntimeException(e);
        }
	}
	
	/**
	 * A utility function to safely test a FieldExpression for constantness; {@code null} values, which are themselves constant, are
	 * evaluated as constant. Otherwise, simply calls {@link #isConstant()} on the value.
	 * 
	 * @param value the value to test
	 * @return whether the value is constant
	 */
	protected static boolean isConstant(FieldExpression value) {
		// A null expression counts as constant.
		return (value == null ? true : value.isConstant());
	}
	/**
	 * A utility function to safely apply a post-order rewrite visitor to a field expression that can handle null inputs. This will return
	 * null if the input is null. Otherwise, it returns the result of calling handleFieldExpression.
	 * 
	 * @param handler
	 * @see FieldExpressionHandler#handleFieldExpression(FieldExpression)
	 */
	protected static FieldExpression handleFieldExpression(FieldExpressionHandler handler, FieldExpression input) {
    	
    	// A null input comes back as null without reaching the handler.
    	return (input != null ? handler.handleFieldExpression(input) : null);
    }
	
	 /**
    * A utility function to safely handle calling rewrite on a null value.
    * 
    * @param handler
    * @param recursive
    * @param input may be null
    */
    protected static void rewrite(QueryHandler handler, boolean recursive, FieldExpression input) {
      
        // A null input is skipped without error.
        if(input != null) {
            input.rewrite(handler, recursive);
        }
    }
	
	/**
	 * Utility method for copying the contents of an array.
	 * 
	 * @param args
	 * @param length the length of the new array
	 * @return a new array containing the same elements
	 */
	public static final FieldExpression[] copyOf(FieldExpression[] args, int length) {
		// The copy is padded with nulls or truncated: three args copied to length 5 leave the last
		// two null, and to length 2 drop the third. A negative length throws
		// NegativeArraySizeException.
		FieldExpression[] copy = new FieldExpression[length];
		System.arraycopy(args, 0, copy, 0, Math.min(args.length, length));
		return copy;
	}
}
