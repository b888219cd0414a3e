package com.bradato.sdk.util;

import java.util.Calendar;

/**
 * A wrapper class to represent fields of a calendar.
 */
public enum CalendarField {
  /**
   * Field representing hour of day (0 to 23) in a Calendar.
   */
  HOUR(Calendar.HOUR_OF_DAY),

  /**
   * Field representing minute of hour in a Calendar.
   */
  MINUTE(Calendar.MINUTE),

  /**
   * Field representing second of minute in a Calendar.
   */
  SECOND(Calendar.SECOND),

  /**
   * Field representing millisecond of second in a Calendar.
   */
  MILLISECOND(Calendar.MILLISECOND),

  /**
   * Field representing the numeric year in a Calendar.
   */
  YEAR(Calendar.YEAR),

  /**
   * Field representing quarter of year (1 to 4) in a Calendar.
   */
  QUARTER(Calendar.MONTH) {
    @Override
    public int get(final Calendar value) {
      // Calendar.MONTH is zero-based (0 to 11). For example, month index 7 gives 7 / 3 + 1 = 3.
      return value.get(this.field) / 3 + 1;
    }

    @Override
    public void add(final Calendar calendar, final int amount) {
      // One quarter is three months, so an amount of -1 moves the calendar back three months.
      calendar.add(this.field, amount * 3);
    }
  },
  /**
   * Field representing month, where January is 1, in a Calendar.
   */
  MONTH(Calendar.MONTH) {
    @Override
    public int get(final Calendar value) {
      // Calendar.MONTH counts January as 0. add is not overridden, because a relative month count
      // needs no shift.
      return value.get(this.field) + 1;
    }
  },
  /**
   * Field representing week of year in a Calendar.
   */
  WEEK(Calendar.WEEK_OF_YEAR),

  /**
   * Field representing day of month (1 to 31) in a Calendar.
   */
  DAYOFMONTH(Calendar.DAY_OF_MONTH),

  /**
   * Field representing day of week (1 to 7) in a Calendar.
   */
  DAYOFWEEK(Calendar.DAY_OF_WEEK),

  /**
   * Field representing day of year (1 to 366) in a Calendar.
   */
  DAYOFYEAR(Calendar.DAY_OF_YEAR);

  /** The main index used to do all the calendar computations. */
  protected final int field;

  /**
   * Construct a CalendarField.
   * @param field the calendar index used to access and compute values
   */
  CalendarField(final int field) {
    this.field = field;
  }

  /**
   * Returns the value from the calendar.
   * @param calendar the calendar to query.
   * @return the relevant field value
   */
  public int get(final Calendar calendar) {
    // All fields except QUARTER and MONTH use the Calendar's own numbering unchanged.
    return calendar.get(this.field);
  }

  /**
   * Adds the given amount of this field to the calendar.
   * @param calendar the calendar to modify
   * @param amount the value to add to the calendar field.
   */
  public void add(final Calendar calendar, final int amount) {
    calendar.add(this.field, amount);
  }
}
