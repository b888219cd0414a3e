package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.util.CalendarField;
import com.bradato.util.ObjectUtils;

/**
 * A {@link FieldExpression} that adds two values, where the first is assumed to be a {@link SchemaField.Type#DATE} value or
 * {@link SchemaField.Type#STRING} that can be parsed in to a date.
 * 
 * 
 */
public final class DateAdd extends BinaryFieldExpression {

	// Data
	private CalendarField field = CalendarField.SECOND;

	/**
	 * Returns an expression representing the sum of the given field and constant
	 * value. The provided field is assumed to be a {@link SchemaField.Type#STRING} or {@link SchemaField.Type#DATE}, while the
	 * second is expected to be a numeric value.
	 * 
	 * @param calendarField
	 *            the {@link CalendarField} to perform the date_add relative to
	 * @param fieldName
	 *            the name of the field to which the amount is to be added
	 * @param constant
	 *            the constant amount to add to the field
	 */
	public DateAdd(CalendarField calendarField, String fieldName, int constant) {
		this(calendarField, new StoredField(fieldName), new Constant(constant));
	}

	/**
	 * Returns an expression representing the summ of the two expressions. The first expression , {@code e1}, must represent a
	 * {@link SchemaField.Type#DATE} or {@link SchemaField.Type#STRING}, while the second, {@code e2}, must represent a numeric value.
	 * 
	 * @param calendarField
	 *            the {@link CalendarField} to perform the date_add relative to
	 * @param e1
	 *            the first expression
	 * @param e2
	 *            the second expression
	 */
	public DateAdd(CalendarField calendarField, FieldExpression e1, FieldExpression e2) {
		// The superclass call must come first, so the null check runs after the children are set;
		// a null unit still throws before the object is returned.
		super(e1, e2);
		if (calendarField == null) {
			throw new IllegalArgumentException("field cannot be null");
		}
		this.field = calendarField;
	}

	@Override
	public SchemaField.Type getType(Schema schema) {
		return SchemaField.Type.DATE;
	}
	
	public CalendarField getCalendarField() {
		return this.field;
	}

	@Override
	protected void toString(StringBuilder buffer, StringMode mode) {
		buffer.append("DATEADD(");
		// Renders as DATEADD(unit,arg0,arg1): the calendar unit first, then the date, then the
		// amount to add.
		buffer.append(this.field.toString()).append(',');
		mode.toString(buffer, this.arg0);
		buffer.append(',');
		mode.toString(buffer, this.arg1);
		buffer.append(')');
	}

	@Override
	protected boolean parametersEqual(FieldExpression other) {
		// Enum values compare by identity; the children are not compared here.
		return other instanceof DateAdd && this.field == ((DateAdd) other).field;
	}
	
	// Override to include the CalendarField object
	@Override
	public int hashCode() {
		// The unit is mixed in so expressions differing only in unit hash differently, matching
		// parametersEqual.
		return ObjectUtils.hashCode(super.hashCode(), this.field);
	}

	@Override
	public DateAdd clone() {
		return (DateAdd) super.clone();
	}

	@Override
	protected FieldExpression clone(FieldExpression x, FieldExpression y) {
		// Rebuilds with the new children through the checking constructor, keeping the unit and
		// the alias.
		return new DateAdd(this.field, x, y).as(this.alias);
	}
}
