package com.bradato.sdk.util;

import java.util.Locale;

/**
 * Interface for items that can have a default language set for them.
 */
public interface LocaleAware {
  /**
   * Gets the default language for the item.
   * @return the default language
   */
  public Locale getLocale();

  /**
   * Sets the default language for the item.
   * @param locale the default language to be used
   */
  public void setLocale(Locale locale);
}
