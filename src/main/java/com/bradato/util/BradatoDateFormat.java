package com.bradato.util;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Provides a formal specification of the Bradato date format. Dates are parsed from and formatted to
 * ISO 8601 style strings such as:
 * <pre>
 *    yyyy-MM-dd'T'HH:mm:ss
 *    yyyy-MM-dd'T'HH:mm:ss.SSS
 * </pre>
 * optionally followed by a time zone section.
 */
public final class BradatoDateFormat {
  /**
   * The set of supported date formats.
   */
  private static final Set<String> FORMATS;
  
  /**
   * The available time zone ids, sorted for binary search.
   */
  private static final String[] timeZoneIds;
  
  static {
    // The ids are sorted once here so getTimeZone can binary search them; an unsorted array would
    // make that search return wrong results.
    timeZoneIds = TimeZone.getAvailableIDs();
    Arrays.sort(timeZoneIds);
    
    Set<String> _formats = new HashSet<String>();
    
    _formats.add("yyyy");
    _formats.add("yyyy-MM");
    _formats.add("yyyy.MM");
    _formats.add("yyyy-MM-dd");
    _formats.add("yyyy.MM.dd");
    _formats.add("yyyy-MM-dd HH");
    _formats.add("yyyy.MM.dd HH");
    _formats.add("yyyy-MM-dd'T'HH");
    _formats.add("yyyy.MM.dd'T'HH");
    _formats.add("yyyy-MM-dd HH:mm");
    _formats.add("yyyy.MM.dd HH:mm");
    _formats.add("yyyy-MM-dd'T'HH:mm");
    _formats.add("yyyy.MM.dd'T'HH:mm");    
    _formats.add("yyyy-MM-dd HH:mm:ss");
    _formats.add("yyyy.MM.dd HH:mm:ss");
    _formats.add("yyyy-MM-dd'T'HH:mm:ss");
    _formats.add("yyyy.MM.dd'T'HH:mm:ss");
    _formats.add("yyyy-MM-dd HH:mm:ss.SSS");
    _formats.add("yyyy.MM.dd HH:mm:ss.SSS");
    _formats.add("yyyy-MM-dd'T'HH:mm:ss.SSS");
    _formats.add("yyyy.MM.dd'T'HH:mm:ss.SSS");
    
    
    // Only exact pattern strings in this set route DateUtils.parseDate to the hand-written parser;
    // any other pattern falls back to SimpleDateFormat.
    FORMATS = _formats;
  }
  
  /**
   * The format used by thread, lazily initialized per thread.
   */
  private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
    @Override protected SimpleDateFormat initialValue() {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
      // Output is always in UTC regardless of the JVM default zone, matching the UTC default used
      // when parsing.
      format.setTimeZone(DateUtils.UTC);
      return format;
    }
  };
  
  
  /**
   * The format used by thread, lazily initialized per thread.
   */
  private static final ThreadLocal<SimpleDateFormat> MS_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
    @Override protected SimpleDateFormat initialValue() {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ROOT);
      format.setTimeZone(DateUtils.UTC);
      return format;
    }
  };
  
  /**
   * @see java.lang.Object#Object()
   */
  private BradatoDateFormat() {
  }
  
  /**
   * Answers if the given date format is supported for parse and format.
   * 
   * @param format The format to check. 
   * @return True if it is supported, false otherwise. 
   */
  public static boolean supportsFormat(String format) {
    return FORMATS.contains(format);
  }
  
  /**
   * Formats the given date. Note that this only formats without the milliseconds. Use
   * {@link #formatMilliseconds(Date)} to format with milliseconds.
   * 
   * @param date The date to format. 
   * @return The formatted date. 
   */
  public static String format(Date date) {
    return DATE_FORMAT.get().format(date);
  }
  
  /**
   * Formats the given date.
   * 
   * @param date The date to format. 
   * @return The formatted date. 
   */
  public static String formatMilliseconds(Date date) {
    return MS_DATE_FORMAT.get().format(date);
  }
  
  /**
   * Formats the given date.
   * 
   * @param date The date to format. 
   * @return The formatted date. 
   */
  public static String formatMillisecondsOptional(Date date) {
    // Whole seconds drop the fraction, so 1500 ms formats as 00:00:01.500 but 2000 ms formats as
    // 00:00:02.
    if (date.getTime() % 1000 == 0) {
      return format(date);
    }
    return formatMilliseconds(date);
  }
  
  /**
   * Parses the given object into a date, handling the case where the object is already a {@link Date}.
   * Otherwise, calls to {@link #parse(String)} to handle the input.
   * 
   * @param object The object to parse. 
   * @return A {@link Date} 
   * @throws IllegalArgumentException If the input is invalid. 
   */
  public static Date parse(Object object) {
    if (object instanceof Date) {
      return (Date)object; 
    }
    // A null object throws NullPointerException here rather than IllegalArgumentException.
    return parse(object.toString());
  }
  
  /**
   * Parses the given string into a date using UTC as the TimeZone.
   * 
   * @see #parse(String, TimeZone)
   * @see #parse(CharSequence, TimeZone)
   */
  public static Date parse(String str) {
    return parse((CharSequence) str, DateUtils.UTC);
  }
  
  /**
   * Parses the given string into a date using UTC as the TimeZone.
   * 
   * @see #parse(String, TimeZone)
   * @see #parse(CharSequence, TimeZone)
   */
  public static Date parse(CharSequence str) {
    return parse(str, DateUtils.UTC);
  }
  
  private static boolean isNow(CharSequence str) {
    if (str.length() == 3) {
      char n = str.charAt(0);
      char o = str.charAt(1);
      char w = str.charAt(2);
      // Matches "now" in any letter case and nothing longer, so "now " with a trailing space falls
      // through to date parsing.
      return (n == 'N' || n == 'n') && (o == 'O' || o == 'o') && (w == 'W' || w == 'w');
    }
    
    return false;
  }
  
  /**
   * Parses the given string into a date.
   * 
   * @see #parseMillis(CharSequence, TimeZone)
   */
  public static Date parse(String str, TimeZone defaultTimeZone) {
    return new Date(parseMillis(str, defaultTimeZone));
  }
  
  /**
   * Parses the given string into a date.
   * 
   * @see #parseMillis(CharSequence, TimeZone)
   */
  public static Date parse(CharSequence str, TimeZone defaultTimeZone) {
    return new Date(parseMillis(str, defaultTimeZone));
  }
  
  /**
   * Parses the given character sequence into a number of milliseconds since the epoch. This method assumes the
   * date is formatted using the BRADATO_DATE_FORMAT.
   * 
   * @param charSequence The character sequence to parse. 
   * @param defaultTimeZone The default time zone, used only the date is given without a <i>time zone</i> section.  
   * @return The milliseconds since the epoch. 
   * @throws IllegalArgumentException If the input is invalid. 
   */
  public static long parseMillis(CharSequence charSequence, TimeZone defaultTimeZone) {
    try {
      int length = charSequence.length();
      if(isNow(charSequence)) {
        return System.currentTimeMillis();
      }
      
      // The leading digit run is the year; offset ends up as the index of the first non-digit, or
      // the length if all are digits.
      int offset = length;      
      for (int i = 0; i < length; i++) {
        char c = charSequence.charAt(i);
        if(c < '0' || c > '9') {
          offset = i;
          break;
        }
      }
      
      if (offset == 0) {
        throw new IllegalArgumentException("Invalid ISO-8601 date '" + charSequence + "'");
      }
      // An all-digit input is accepted only as a four-digit year; "20101015" is rejected, while
      // "10-05" parses as year 10.
      if (offset != length || offset == 4) {
        //
        // If we reach the end but we don't have exactly 4 digits then that's not good
        //
      } else {
        throw new IllegalArgumentException("Invalid ISO-8601 date '" + charSequence + "'");
      }
      
      Calendar calendar = Calendar.getInstance(DateUtils.UTC, Locale.ROOT);
      // Clearing zeroes every field so unspecified parts default to January 1st, midnight, instead
      // of the current time.
      calendar.clear();
      calendar.set(Calendar.YEAR, parseInt(charSequence, 0, offset));
      
      if(length > offset) {
        expect(charSequence, offset, '-', '.');
        // Calendar months are zero-based, so "03" becomes 2.
        calendar.set(Calendar.MONTH, parseInt(charSequence, offset + 1, offset + 3) - 1);
      }
      
      if(length > offset + 3) {
        expect(charSequence, offset + 3, '-', '.');
        calendar.set(Calendar.DAY_OF_MONTH, parseInt(charSequence, offset + 4, offset + 6));
      }
      
      if(length > offset + 6) {
        expect(charSequence, offset + 6, ' ', 'T');
        calendar.set(Calendar.HOUR_OF_DAY, parseInt(charSequence, offset + 7, offset + 9));
      }
      
      if(length > offset + 9) {
        expect(charSequence, offset + 9, ':');
        calendar.set(Calendar.MINUTE, parseInt(charSequence, offset + 10, offset + 12));
      }
      
      // Two characters after the minutes either start seconds or an offset, so "2010-10-15T19:17Z"
      // is accepted.
      if(length > offset + 12) {
        if(charSequence.charAt(offset + 12) != ':') {
          // Calendar time zone is still UTC here, so parseTimeZone shifts the UTC wall time by the
          // offset instead of changing the zone.
          return parseTimeZone(calendar, charSequence, offset + 12, length);
        }
        
        calendar.set(Calendar.SECOND, parseInt(charSequence, offset + 13, offset + 15));
      }
      
      if(length > offset + 15) {
        if(charSequence.charAt(offset + 15) != '.') {
          return parseTimeZone(calendar, charSequence, offset + 15, length);
        }
        
        // Exactly three fraction digits are read; "…:20.4" fails because parseInt reads past the
        // end.
        calendar.set(Calendar.MILLISECOND, parseInt(charSequence, offset + 16, offset + 19));
      }
      
      if(length > offset + 19) {
        return parseTimeZone(calendar, charSequence, offset + 19, length);
      }
      
      calendar.setTimeZone(defaultTimeZone);
      
      return calendar.getTimeInMillis();
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("Invalid ISO-8601 date '" + charSequence + "'", e);
    }
  }
    
  private static TimeZone getTimeZone(String timeZone) {
    int index = Arrays.binarySearch(timeZoneIds, timeZone);
    if (index >= 0) {
      // Checking the id list first matters because TimeZone.getTimeZone silently returns GMT for
      // unknown ids.
      return TimeZone.getTimeZone(timeZone);
    }
    throw new IllegalArgumentException("Time Zone '" + timeZone + "' not found");
  }
  
  /**
   * Parses some segment of the given data string into a time zone.
   */
  private static long parseTimeZone(Calendar cal, CharSequence data, int offset, int end) {
    char c = data.charAt(offset);
    int sign = 0;
    if(c == '+') {
      // The sign is inverted because the calendar holds the local wall time as UTC; for "+05:00"
      // five hours are subtracted to reach UTC.
      sign = -1;
    } else if(c == '-') {
      sign = 1;
    } else {
      if(c == 'Z' && end == offset + 1) {
        // "Z" must be the final character; the calendar is already UTC so nothing is adjusted.
        return cal.getTimeInMillis();
      } else if(c == ' ') {
        // A space introduces a named zone id such as "America/New_York", which must match an id
        // exactly.
        cal.setTimeZone(getTimeZone(data.subSequence(offset + 1, end).toString()));
        return cal.getTimeInMillis();
      }
    }
    
    if(sign != 0 && end > offset + 1) {
      cal.add(Calendar.HOUR_OF_DAY, sign * parseInt(data, offset + 1, offset + 3));
      // A two-digit offset like "+05" is complete on its own.
      if(end <= offset + 3) {
        return cal.getTimeInMillis();
      }
      
      if(data.charAt(offset + 3) == ':') {
        cal.add(Calendar.MINUTE, sign * parseInt(data, offset + 4, offset + 6));
        if(end == offset + 6) {
          return cal.getTimeInMillis();
        }
      } else {
        // The colonless form "+0530" reads the minutes from the next two characters.
        cal.add(Calendar.MINUTE, sign * parseInt(data, offset + 3, offset + 5));
        if(end == offset + 5) {
          return cal.getTimeInMillis();
        }
      }
    }
    
    throw new IllegalArgumentException("Invalid ISO-8601 Time Zone '" + data.subSequence(offset, end) + "'");
  }
  
  /**
   * Parses the given segment of the input string into an integer.
   */
  private static int parseInt(CharSequence data, int start, int end) {
    int value = 0;
    for (int i = start; i < end; i++) {
      // Character.digit accepts non-ASCII decimal digits as well as 0 to 9.
      int digit = Character.digit(data.charAt(i), 10);
      if (digit < 0) {
        throw new NumberFormatException("For input string: \"" + data.subSequence(start, end) + "\"");
      }
      // No overflow check; a very long year digit run wraps silently.
      value = value * 10 + digit;
    }
    return value;
  }
  
  /**
   * Throws an exception if the expected next character does not match the given value.
   */
  private static void expect(CharSequence value, int index, char expected) {
    char c = value.charAt(index);
    if (c != expected) {
      throw new IllegalArgumentException(String.format("Expected '%c' at index %d", expected, index));
    }
  }
  
  /**
   * Throws an exception if the expected next character does not match the given value.
   */
  private static void expect(CharSequence value, int index, char expected1, char expected2) {
    char c = value.charAt(index);
    if (c != expected1 && c != expected2) {
      throw new IllegalArgumentException(String.format("Expected '%c' or '%c' at index %d", expected1, expected2, index));
    }
  }
}
