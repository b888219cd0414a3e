package com.bradato.sdk.util;

import javax.xml.bind.annotation.XmlEnum;

/**
 * XML mapped enum to support durations used for spans of time.
 */
@XmlEnum
public enum TimeResolution {
  /** Time span / resolution in milliseconds.*/
  MILLISECONDS {
    @Override
    public long toMillis(final long value) {
      return value;
    }
  },

  /** Time span / resolution in seconds. */
  SECONDS {
    @Override
    public long toMillis(final long value) {
      // The multiplication is done in long and wraps silently on overflow.
      return value * 1000L;
    }
  },

  /** Time span / resolution in minutes. */
  MINUTES {
    @Override
    public long toMillis(final long value) {
      return value * 60 * 1000L;
    }
  },

  /** Time span / resolution in hours. */
  HOURS {
    @Override
    public long toMillis(final long value) {
      return value * 60 * 60 * 1000L;
    }
  },

  /** Time span / resolution in days. */
  DAYS {
    @Override
    public long toMillis(final long value) {
      // For example, 2 days gives 2 * 86,400,000 = 172,800,000 ms. A value above about 106.7
      // billion days overflows a long.
      return value * 24 * 60 * 60 * 1000L;
    }
  };

  /**
   * Convert the passed in value to milliseconds using the current enumeration.
   * @param value the value to convert.
   * @return the value in milliseconds.
   */
  public abstract long toMillis(long value);


  /**
   * Used by model consumers when they want override an enum value.
   * @param value the value to parse.  If this is null, this is returned
   * @return this if value is null, otherwise the discrete value.
   */
  public TimeResolution parseTimeResolution(final String value) {
    // The name is upper-cased, so matching ignores case. An unknown name throws
    // IllegalArgumentException from valueOf. Null gives this constant, never null.
    return (value != null) ? TimeResolution.valueOf(value.toUpperCase()) : this;
  }
}
