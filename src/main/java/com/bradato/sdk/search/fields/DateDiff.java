package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.util.CalendarField;
import com.bradato.util.ObjectUtils;

/**
 * A {@link FieldExpression} that subtracts two dates, returning the difference in the given {@link CalendarField}.
 * 
 *  
 */
public final class DateDiff extends BinaryFieldExpression {
	
	// Data
	private CalendarField field = CalendarField.SECOND;
	
	/**
	 * Returns an expression representing the diffeence between the two given {@link SchemaField.Type#DATE} expressions, e1 - e2,
	 * in terms of the given {@link CalendarField} units.
	 * 
	 * @param calendarField
	 *            the {@link CalendarField} to perform the date_diff relative to
	 * @param e1
	 *            the first expression
	 * @param e2
	 *            the second expression
	 */
	public DateDiff(CalendarField calendarField, FieldExpression e1, FieldExpression e2) {
		// As in DateAdd, super must run first and the null check follows it.
		super(e1, e2);
		if(calendarField == null) {
			throw new IllegalArgumentException("field cannot be null");
		}
		this.field = calendarField;
	}
	
	@Override
	public SchemaField.Type getType(Schema schema) {
		// The result is a count of calendar units, so LONG rather than DATE.
		return SchemaField.Type.LONG;
	}
	
	public CalendarField getCalendarField() {
		return this.field;
	}
	
	@Override
	protected void toString(StringBuilder buffer, StringMode mode) {
		buffer.append("DATEDIFF(");
		buffer.append(this.field.toString()).append(',');
		// arg0 is rendered before arg1, giving e1 - e2; swapping the constructor arguments flips
		// the sign of the result.
		mode.toString(buffer, this.arg0);
		buffer.append(',');
		mode.toString(buffer, this.arg1);
		buffer.append(')');
	}
	
	@Override
	protected boolean parametersEqual(FieldExpression other) {
		return other instanceof DateDiff && this.field == ((DateDiff)other).field;
	}
	
	// Override to include our own data
	@Override
	public int hashCode() {
		return ObjectUtils.hashCode(super.hashCode(), this.field);
	}
	
	@Override
	public DateDiff clone() {
		return (DateDiff)super.clone();
	}
	
	@Override
	protected FieldExpression clone(FieldExpression x, FieldExpression y) {
		// Keeps the unit and the alias when the children are replaced.
		return new DateDiff(this.field, x, y).as(this.alias);
	}
		
}
