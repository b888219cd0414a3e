package com.bradato.util;

import com.bradato.sdk.util.TimeResolution;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class for date operations. 
 * 
 */
public class DateUtils {
  /**
   * Date format that matches ISO 8601: 'yyyy-MM-dd'T'HH:mm:ss' (DateTime without milliseconds).
   */
  public static final String ISO_8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
  
  /**
   * Date format that matches ISO 8601: 'yyyy-MM-dd'T'HH:mm:ss.SSS' (DateTime with milliseconds)
   */
  public static final String ISO_8601_DATE_FORMAT_WITH_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSS";
  
  /**
   * Date format that matches ISO 8601: 'yyyy-MM-dd' (Date only, without time).
   */
  public static final String ISO_8601_DATE_FORMAT_DAY_ONLY = "yyyy-MM-dd";
  
  /**
   * Date format that is ISO8601 without the 'T' in the middle: 'yyyy-MM-dd HH:mm:ss'.
   */
  public static final String ISO_8601_DATE_FORMAT_NO_T = "yyyy-MM-dd HH:mm:ss";
  
  /**
   * Date format that matches xml gregorian dates in the form: 2010-10-15T19:17:20-05:00
   */
  public static final String XML_GREGORIAN_NO_MILLIS = "yyyy-MM-dd'T'HH:mm:ssXXX";
  
  /**
   * Date format that matches xml gregorian dates in the form: 2010-10-15T19:17:20.407-05:00
   */
  public static final String XML_GREGORIAN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
  
  
  /**
   * Same pattern BradatoDateFormat.format produces.
   */
  public static final String BRADATO_DATE_FORMAT = ISO_8601_DATE_FORMAT;
  
  /**
   * The "magic" time zone defined as UTC.
   */
  public static final TimeZone UTC    = TimeZone.getTimeZone("UTC");
  
  /**
   * The "magic" time zone defined as GMT.
   */
  public static final TimeZone GMT    = TimeZone.getTimeZone("GMT");
  
  /** 
   * The "magic" local timezone. 
   */
  public static final TimeZone LOCAL  = TimeZone.getDefault();
  
  /**
   * We can re-use formatters rather than creating them every time we need
   * them.  Creating them is slow and adds up at high volume and for large data sets.
   * They are not thread safe though, so each thread keeps its own cache.
   * 
   * The key String is the format, for example 'yyyy-MM-dd', and the value is the
   * formatter for that format.
   *  
   */
  private static ThreadLocal<HashMap<String, SimpleDateFormat>> threadLocalFormatters = new ThreadLocal<HashMap<String, SimpleDateFormat>>() {
    protected HashMap<String, SimpleDateFormat> initialValue() {
      return new HashMap<String, SimpleDateFormat>();
    }
  };
  
  /**
   * Empty constructor to prevent building an instance of this util class.
   */
  protected DateUtils() {
  }

    /**
     * Converts a java.util.Date to a java.util.Calendar.  The calendar will be in the default
     * time zone.
     *
     * @param date The java.util.Date object
     *
     * @return Calendar the java.util.Calendar version of 'date'
     */
    public static Calendar toCalendar(Date date) {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      return cal;
    }

    /**
     * Converts a java.util.Date to a java.util.Calendar using the TimeZone provided.
     * 
     * 
     * @param date The date to convert.
     * @param zone The time zone.
     * @return The calendar representation of the date. 
     */
    public static Calendar toCalendar(Date date, TimeZone zone) {
      Calendar cal = Calendar.getInstance(zone);
      cal.setTime(date);
      return cal;
    }
    
    /**
     * Pulls an instance of a SimpleDateFormat from the cache, or creates a new one for
     * the given format.  The formatter is cached by format only; its time zone is set
     * on every retrieval.
     * 
     * Also recall that the Map cached is a ThreadLocal object so each retrieval shows the Map
     * for this thread only.
     * 
     * @param format The format of the formatter as described by {@link SimpleDateFormat}.  This can vary from yyyy to 
     * EEE dd MMMM yyyy hh:mm:ss Z 
     * @param zone the timezone e.g. UTC, GMT, EST etc.
     * @return A SimpleDateFormat object for the given format/zone combination.
     */
    private static SimpleDateFormat getFormatter(String format, String zone) {
      // TimeZone.getTimeZone maps an unknown name to GMT rather than failing.
      TimeZone z = zone == null ? null : TimeZone.getTimeZone(zone);
      return getFormatter(format, z);
    }
    
    /**
     * Retrieve a formatter based on the format and the time zone.
     *  
     * @see #getFormatter(String, String)
     */
    private static SimpleDateFormat getFormatter(String format, TimeZone zone) {
      // Use our default format if one wasn't provided.
      if(format == null || format.length() == 0) {
        format = ISO_8601_DATE_FORMAT;
      }
      
      // Cached per format only, so the zone set below overwrites the previous caller's zone on the
      // shared instance.
      SimpleDateFormat formatter = threadLocalFormatters.get().get(format);
      if(formatter == null) {
        formatter = new SimpleDateFormat(format, Locale.ROOT);
        threadLocalFormatters.get().put(format, formatter);
      }
      
      if(zone != null) {
        formatter.setTimeZone(zone);
      } else {
        // A null zone means the JVM default at call time, not LOCAL captured at load.
        formatter.setTimeZone(TimeZone.getDefault());
      }
      
      return formatter;
    } 

    
    /**
     * An all in one method for formatting.
     * 
     * @param d  : the Date instance to be formatted into a String
     * @param format : the format of the Date, for example yyyy-MM-dd
     * @param timeZone : the timezone, for example GMT
     * @return the formatted date
     */
    public static String formatDate(Date d, String format, String timeZone) {
      //can throw IAE
      return getFormatter(format, timeZone).format(d);
    }
    
    /**
     * An all in one method for formatting.
     * 
     * @param d  : the Date instance to be formatted into a String
     * @param format : the format of the Date, for example yyyy-MM-dd
     * @param timeZone : the timezone, for example GMT
     * @return the formatted date
     */
    public static String formatDate(Date d, String format, TimeZone timeZone) {
      //can throw IAE
      return getFormatter(format, timeZone).format(d);
    }
    
    
    
    /**
     * Parses an ISO8601 date string into a date.
     * 
     * @param dateStr: the data string to be converted.  Should be in ISO8601 format.
     * @return A Date object corresponding to the string.
     */
    public static Date parseDate(String dateStr) {
      return BradatoDateFormat.parse(dateStr, UTC);
    }
    
    /**
     * Parses an ISO8601 date string into a date.
     * 
     * @param dateStr: the data string to be converted.  Should be in ISO8601 format.
     * @return A Date object corresponding to the string.
     */
    public static Date parseDate(String dateStr, TimeZone timeZone) {
      return BradatoDateFormat.parse(dateStr, timeZone);
    }
    
    /**
     * Parses an date string into a date given the formats and timezone
     * 
     * @param dateStr: the data string to be converted.
     * @returns A Date object corresponding to the string.
     * @throws ParseException When the string cannot be parsed with the format.
     */
    public static Date parseDate(String dateStr, String format, TimeZone timeZone) throws ParseException {
      
      // Supported patterns ignore the exact pattern and use the lenient parser, so "yyyy" also
      // accepts full timestamps.
      if(BradatoDateFormat.supportsFormat(format)) {
        return BradatoDateFormat.parse(dateStr, timeZone);
      } 
      
      final SimpleDateFormat formatter = getFormatter(format, timeZone);
      // SimpleDateFormat is lenient by default and may accept out-of-range fields or ignore
      // trailing text.
      return formatter.parse(dateStr);
    }
    
    
    /**
     * Retrieves the formatted date in the ISO8601 format.  
     * 
     * @param d
     * @return The iso8601 version of the date in a string.  Will be contained in 'normal'
     *         characters.  That is, a '/' will remain a '/' and not be turned into %2F.
     */
    public static String formatDate(Date d) {
      return BradatoDateFormat.format(d);
    }
    
    /**
     * Retrieves the formatted date in the ISO8601 format.  
     * 
     * @param d
     * @param timezone The desired time zone for the formatted date.
     * @return The iso8601 version of the date in a string.  Will be contained in 'normal'
     *         characters.  That is, a '/' will remain a '/' and not be turned into %2F.
     */
    public static String formatDate(Date d, TimeZone timezone) {
      return getFormatter(ISO_8601_DATE_FORMAT, timezone).format(d);
    }

    /**
     * Util method which converts a millisecond duration into a string containing x day, y hr, z min, s sec
     * @param time time in milliseconds
     * @return A duration string with up to 2 resolutions. eg. 3 day, 5 hr
     */
    public static String formatDuration(long time) {
      final long s = 1000;
      final long m = 60 * s;
      final long hr = 60 * m;
      final long day = 24 * hr;
      
      final long[] units = {day,hr,m,s};
      final String[] format = {"day","hr","min","sec"};

      StringBuilder timeStr = new StringBuilder();
      int count = 0; // don't display more than 2 time units
      for (int i=0; i < units.length && count < 2; i++) {
        // Units below one second are dropped; 999 ms gives an empty string.
        if(time >= units[i]) {
          if (timeStr.length() > 0) {
            timeStr.append(", ");
          }
          // Only the two largest nonzero units appear, and they need not be adjacent: 1 day plus 5
          // seconds gives "1 day, 5 sec".
          timeStr.append(time / units[i]).append(" ").append(format[i]);
          time = time % units[i];
          count++;
        }
      }
      
      return timeStr.toString();
    }
    
    /**
     * Retrieves the date in the String d in the ISO8601 format 
     * and converts it to a Date object.
     * 
     * @param o the serialized date.
     * @param formatString the format string (ie ISO8601)
     * @return Date the date representation of the String.
     */
    public static Date toDate(Object o, String formatString) {
      return toDate(o, formatString, UTC);
    }

    /**
     * Converts the serialized date to a Date object.
     * 
     * 
     * @param o The object (typically a serialized Date) to be parsed to a date.
     * @param formatString The parse format
     * @param defaultTimezone The timezone to use as default, formats may come with there own TZ.
     * @return The date object created using the provided format.  If no format was provided, the
     *         default of ISO8601 will be used.
     * @throws IllegalArgumentException The date or timezone could not be parsed.
     */
    public static Date toDate(Object o, String formatString, TimeZone defaultTimezone) {
      if(o == null) {
        return null;
      }
      if(o instanceof Date) {
        return (Date)o;
      }
      if(o instanceof Number) {
        Number n = (Number)o;
        // Numbers are treated as milliseconds since the epoch.
        return new Date(n.longValue());
      }
      String s = o.toString();

      try {
        return parseDate(s, formatString, defaultTimezone);
      } catch(ParseException e) {
        throw new IllegalArgumentException(e);
      } catch(RuntimeException e) {
        // Runtime failures are wrapped too, so callers see one exception type for bad strings and
        // zones.
        throw new IllegalArgumentException(e);
      }
    }
    
    /**
     * Gets a Date object from a serialized date, parses with the default
     * format.
     * 
     * @param o the Object to parse.
     * @return A Date object
     * @throws IllegalArgumentException      
     */
    public static Date toDate(Object o) {
      
      return toDate(o, ISO_8601_DATE_FORMAT);
    }


    
    /**
     * Gets a java TimeZone object for the name provided.  Unlike other implementations, if we 
     * do not recognize a name, we *DON'T* default to GMT.  Instead we will return null.
     * 
     * @param tzString The timezone name like GMT or EST.
     * @return the identified TimeZone object or null if none was found.
     */
    public static TimeZone getTimeZone(String tzString) {
      TimeZone tz = TimeZone.getTimeZone(tzString);

      // A GMT result from a non-GMT name means the name was unknown, so null is returned instead.
      if(tz.equals(GMT) && !isGmtTimezone(tzString)) {
        return null;
      }

      return tz;
    }
    
    /**
     * Determines whether the passed in string can be used to determine 
     * if this instance is GMT time.
     * @param tzString
     * @return true if this is a GMT time zone
     */
    private static final boolean isGmtTimezone(String tzString) {
      if(tzString.startsWith("GMT")) {
        // Only "GMT" itself or a signed zero offset counts as GMT; "GMTfoo" or "GMT+" does not.
        if(tzString.length() > 3 && (tzString.charAt(3) == '+' || tzString.charAt(3) == '-')) {
          //handle silly variants of GMT
          if(tzString.length() > 4) {
            String offset = tzString.substring(4);

            //Ugly array mash just to be sure we missed no combinations of variants.
            if(offset.equals("0000")) {
              return true;
            }
            if(offset.equals("00:00")) {
              return true;
            }
            if(offset.equals("000")) {
              return true;
            }
            if(offset.equals("00")) {
              return true;
            }
            if(offset.equals("0")) {
              return true;
            }

            // Non-zero offsets like "GMT+05" return false here; getTimeZone returns null only if
            // the JDK resolved them to plain GMT.
            return false;
          } 

          return false;
        }
        return tzString.length() == 3;
      }
      return false;
    }
    
    
    /**
     * Translate this value to the next highest integral value of the given units.
     * 
     * @param units The units to return the value ceiling of.
     * @param value The value to get the ceiling of.
     * @return The next highest integral value of units from value. 
     */
    public static final Date ceil(TimeResolution units, Date value) {
      long factor = units.toMillis(1);
      long time = value.getTime();
      long millis = time % factor;
      if(millis != 0) {
        // floorDiv rounds down for times before 1970 too, where the plain quotient rounds toward zero.
        long periods = Math.floorDiv(time, factor);
        // With an hour factor, 01:30 gives (1 + 1) * 3600000, which is 02:00.
        return new Date((periods + 1) * factor);
      }
      
      return value;
    }
    
    /**
     * Gets the difference between two times, returning a string describing the number of hours,
     * minutes, seconds and milliseconds between start and stop.
     * 
     * @param start The start time in milliseconds since the epoch.
     * @param stop The stop time in milliseconds since the epoch.
     * @return A string describing the time difference.
     */
    public static String timeDifference(long start, long stop) {
      long millis = (stop - start);
      // Hours are not capped at 24, so two days shows as 48h.
      long hours = millis / (60 * 60 * 1000);
      long minutes = (millis / (60 * 1000)) % 60;
      long seconds = (millis / 1000) % 60;
      millis = millis % 1000;
      
      StringBuilder sb = new StringBuilder();
      if(hours > 0 ) {
        sb.append(hours).append("h ");
      }
      
      // Once a larger unit is printed, smaller ones always print, even when zero: 3600000 ms gives
      // "1h 0m 0s".
      if(minutes > 0 || sb.length() > 0) {
        sb.append(minutes).append("m ");
      }
      
      if(seconds > 0 || sb.length() > 0) {
        sb.append(seconds).append("s ");
      }
      
      // Milliseconds show only when the gap is under a second.
      if(millis > 0 && sb.length() == 0) {
        sb.append(millis).append("ms");
      }

      // Equal times give "0s"; a negative gap also ends up as "0s" because every part is negative.
      if (sb.length() == 0) {
        sb.append("0s");
      }
      
      return sb.toString().trim();
    }
}
