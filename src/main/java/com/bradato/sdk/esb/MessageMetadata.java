package com.bradato.sdk.esb;

import com.bradato.sdk.util.PropertyMap;

import java.io.Serializable;

/**
 * Metadata carried by a {@link PlatformMessage}. Keys are case-insensitive and values must be of
 * the base types a {@link PropertyMap} accepts (strings, numbers, booleans, dates and nested base
 * type containers), so that the metadata always serializes.
 */
public class MessageMetadata implements Cloneable, Serializable {
  private static final long serialVersionUID = -3650731290127380317L;

  /**
   * Never null. Keys are stored in lower case by the map itself.
   */
  private PropertyMap properties = new PropertyMap();

  /**
   * Creates empty metadata.
   */
  public MessageMetadata() {
  }

  /**
   * Sets a metadata property. A null value leaves the property as it is.
   * @param key the key, in any case.
   * @param value the value.
   * @throws IllegalArgumentException if the value is not of a base type.
   */
  public void setProperty(final String key, final Object value) {
    properties.put(key, value);
  }

  /**
   * Gets a metadata property.
   * @param key the key, in any case.
   * @return the value, or null if the property is not set.
   */
  public Object getProperty(final String key) {
    return properties.get(key);
  }

  /**
   * Gets a metadata property as text.
   * @param key the key, in any case.
   * @param defaultValue returned when the property is not set.
   * @return the value as text, or the default.
   */
  public String getProperty(final String key, final String defaultValue) {
    return properties.get(key, defaultValue);
  }

  /**
   * Gets a metadata property as an int.
   * @param key the key, in any case.
   * @param defaultValue returned when the property is not set or is not a number.
   * @return the value as an int, or the default.
   */
  public int getProperty(final String key, final int defaultValue) {
    return properties.get(key, defaultValue);
  }

  /**
   * @return true if no property is set.
   */
  boolean isEmpty() {
    // Package-private. AbstractPlatformMessage.toString uses it to leave empty metadata out of its
    // text.
    return properties.isEmpty();
  }

  @Override
  public int hashCode() {
    return properties.hashCode();
  }

  @Override
  public boolean equals(final Object other) {
    return (other instanceof MessageMetadata) && properties.equals(((MessageMetadata)other).properties);
  }

  @Override
  public String toString() {
    // For example {lang=en, count=3}, keys in lower case and in insertion order.
    return properties.toString();
  }

  @Override
  public MessageMetadata clone() {
    try {
      // super.clone copies only the reference to the map. Without the map's own clone, the copy
      // and this metadata would change together.
      final MessageMetadata clone = (MessageMetadata)super.clone();
      // PropertyMap.clone copies nested containers and dates too.
      clone.properties = properties.clone();
      return clone;
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }
}
