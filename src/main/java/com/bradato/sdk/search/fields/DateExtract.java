package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.util.CalendarField;
import com.bradato.util.ObjectUtils;

/**
 * A {@link FieldExpression} that extracts a subfield of a {@link SchemaField.Type#DATE}.
 * 
 *  
 */
public final class DateExtract extends UnaryFieldExpression {

	// Data
	private CalendarField field = CalendarField.SECOND;

	/**
	 * Returns an expression representing the extraction of underlying field
	 * defined by the arguments from the given {@link SchemaField.Type#DATE} field.
	 * 
	 * @param calendarField
	 *            the {@link CalendarField} to extract
	 * @param fieldName
	 *            the field from which the field should be extracted
	 */
	public DateExtract(CalendarField calendarField, String fieldName) {
		// A plain name is wrapped in a StoredField.
		this(calendarField, new StoredField(fieldName));
	}
	
	/**
	 * Returns an expression representing the extraction of the given underlying field. The {@code calendarField} parameter
	 * specifies which subfield to extract from the underlying {@link SchemaField.Type#DATE} field.
	 * 
	 * @param calendarField
	 *            the {@link CalendarField} to extract
	 * @param e
	 *            the expression representing the {@link SchemaField.Type#DATE} field from
	 *            which the subfield should be extracted
	 */
	public DateExtract(CalendarField calendarField, FieldExpression e) {
		super(e);
		// Checked after super(e) because the superclass call must come first; a null unit would
		// otherwise only fail later, in toString.
		if(calendarField == null) {
			throw new IllegalArgumentException("field cannot be null");
		}
		this.field = calendarField;
	}

	@Override
	public SchemaField.Type getType(Schema schema) {
		// The extracted subfield is reported as INTEGER whatever the type of the input expression.
		return SchemaField.Type.INTEGER;
	}
	
	public CalendarField getCalendarField() {
		return this.field;
	}
	
	@Override
	protected void toString(StringBuilder buffer, StringMode mode) {
		// There is no separate keyword: the unit's own text acts as the function name, followed by
		// the expression in parentheses.
		buffer.append(this.field.toString()).append('(');
		mode.toString(buffer, this.expression);
		buffer.append(')');
	}
		
	@Override
	protected boolean parametersEqual(FieldExpression other) {
		return other instanceof DateExtract && this.field == ((DateExtract)other).field;
	}
	
	// Override to include a CalenarField object
	@Override
	public int hashCode() {
		return ObjectUtils.hashCode(super.hashCode(), this.field);
	}
	
	@Override
	public DateExtract clone() {
		return (DateExtract)super.clone();
	}
	
	@Override
	protected FieldExpression clone(FieldExpression e) {
		// Keeps the unit and the alias on the rebuilt copy.
		return new DateExtract(this.field, e).as(this.alias);
	}
	
}
