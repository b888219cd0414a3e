package com.bradato.sdk.util;

import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A class designed to allow XML serialization of arbitrary properties.
 * Keys are stored in lower case.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class PropertyMap extends BaseTypesMap<String, Object> implements Cloneable, Serializable {

  /** Construct a PropertyMap. */
  public PropertyMap() {
    // Nothing to do
  }

  /**
   * Construct a PropertyMap with the given initial capacity.
   * @param initialCapacity the expected number of elements in the map
   */
  public PropertyMap(final int initialCapacity) {
    super(initialCapacity);
  }

  /**
   * Construct a PropertyMap with the given values.
   * @param m the initial values for the map
   */
  public PropertyMap(final Map<? extends String, ? extends Object> m) {
    super(m);
  }

  /**
   * Gets the value of the boolean property.
   * @param key the key for the property
   * @param defaultValue the default value to return if no value exists
   * @return  the property value
   */
  public boolean get(final String key, final boolean defaultValue) {
    // These delegate to the static getters, and those call this map's get, so lookups ignore key
    // case.
    return get(this, key, defaultValue);
  }

  /**
   * Gets the value of the int property.
   * @param key the key for the property
   * @param defaultValue the default value to return if no value exists
   * @return  the property value
   */
  public int get(final String key, final int defaultValue) {
    return get(this, key, defaultValue);
  }

  /**
   * Gets the value of the long property.
   * @param key the key for the property
   * @param defaultValue the default value to return if no value exists
   * @return  the property value
   */
  public long get(final String key, final long defaultValue) {
    return get(this, key, defaultValue);
  }

  /**
   * Gets the value of the float property.
   * @param key the key for the property
   * @param defaultValue the default value to return if no value exists
   * @return  the property value
   */
  public float get(final String key, final float defaultValue) {
    return get(this, key, defaultValue);
  }

  /**
   * Gets the value of the double property.
   * @param key the key for the property
   * @param defaultValue the default value to return if no value exists
   * @return  the property value
   */
  public double get(final String key, final double defaultValue) {
    return get(this, key, defaultValue);
  }

  /**
   * Gets the value of the String property.
   * @param key the key for the property
   * @param defaultValue the default value to return if no value exists
   * @return  the property value
   */
  public String get(final String key, final String defaultValue) {
    return get(this, key, defaultValue);
  }

  /**
   * Gets the value of the Object property.
   * @param key the key for the property
   * @param defaultValue the default value to return if no value exists
   * @return  the property value
   */
  public Object get(final String key, final Object defaultValue) {
    return get(this, key, defaultValue);
  }

  /**
   * Gets the value of the boolean property with the given key.
   * @param map the map containing the property
   * @param key the key for the property
   * @param defaultValue the default value to return if no value exists
   * @return  the property value
   */
  public static boolean get(final Map<String, ?> map, final String key, final boolean defaultValue) {
    return ObjectUtils.toBooleanValue(map.get(key), defaultValue);
  }

  /**
   * Gets the value of the int property with the given key.
   * @param map the map containing the property
   * @param key the key for the property
   * @param defaultValue the default value to return if no value exists
   * @return  the property value
   */
  public static int get(final Map<String, ?> map, final String key, final int defaultValue) {
    return ObjectUtils.toIntValue(map.get(key), defaultValue);
  }

  /**
   * Gets the value of the long property with the given key.
   * @param map the map containing the property
   * @param key the key for the property
   * @param defaultValue the default value to return if no value exists
   * @return  the property value
   */
  public static long get(final Map<String, ?> map, final String key, final long defaultValue) {
    return ObjectUtils.toLongValue(map.get(key), defaultValue);
  }

  /**
   * Gets the value of the float property with the given key.
   * @param map the map containing the property
   * @param key the key for the property
   * @param defaultValue the default value to return if no value exists
   * @return  the property value
   */
  public static float get(final Map<String, ?> map, final String key, final float defaultValue) {
    return ObjectUtils.toFloatValue(map.get(key), defaultValue);
  }

  /**
   * Gets the value of the double property with the given key.
   * @param map the map containing the property
   * @param key the key for the property
   * @param defaultValue the default value to return if no value exists
   * @return  the property value
   */
  public static double get(final Map<String, ?> map, final String key, final double defaultValue) {
    return ObjectUtils.toDoubleValue(map.get(key), defaultValue);
  }

  /**
   * Gets the value of the String property with the given key.
   * @param map the map containing the property
   * @param key the key for the property
   * @param defaultValue the default value to return if no value exists
   * @return  the property value
   */
  public static String get(final Map<String, ?> map, final String key, final String defaultValue) {
    final Object value = map.get(key);
    // Any non-null value is converted with toString. For example, Integer 5 gives "5".
    return (value == null) ? defaultValue : value.toString();
  }

  /**
   * Gets the value of the Object property with the given key.
   * @param map the map containing the property
   * @param key the key for the property
   * @param defaultValue the default value to return if no value exists
   * @return  the property value
   */
  public static Object get(final Map<String, ?> map, final String key, final Object defaultValue) {
    final Object value = map.get(key);
    // A stored null and a missing key both produce the default.
    return (value == null) ? defaultValue : value;
  }

  /**
   * Returns a string summary of the property map suitable for console output.
   * @return the string
   */
  public String prettyFormat() {
    final StringBuilder buffer = new StringBuilder();
    this.prettyFormat(buffer, 0);
    return buffer.toString();
  }

  /**
   * Appends a string summary of the property map suitable for console output.
   * @param buffer the StringBuilder to which the string data should be appended
   * @param indent the indentation level of this summary
   */
  public void prettyFormat(final StringBuilder buffer, final int indent) {
    this.prettyFormat(buffer, indent, null);
  }

  /**
   * Appends a string summary of the property map suitable for console output.
   * @param buffer the StringBuilder to which the string data should be appended
   * @param indent the indentation level of this summary
   * @param exclude the property keys to exclude from the output
   */
  public void prettyFormat(final StringBuilder buffer, final int indent, final Set<String> exclude) {
    // Keys are stored in lower case, so the exclude set must hold lower-case names to match.
    // Output follows insertion order.
    for (final Map.Entry<String, Object> entry : entrySet()) {
      if (exclude != null && exclude.contains(entry.getKey())) {
        continue;
      }

      prettyFormat(buffer, indent, entry.getKey(), entry.getValue());
    }
  }

  @com.bradato.util.SuppressWarnings("RC_REF_COMPARISON_BAD_PRACTICE_BOOLEAN")
  private void prettyFormat(final StringBuilder buffer, final Object value) {
    if (Boolean.TRUE.equals(value)) {
      buffer.append("true");
    } else if (Boolean.FALSE.equals(value)) {
      buffer.append("false");
    } else if (value instanceof Number) {
      buffer.append(value.toString());
    } else if (value.getClass().isArray()) {
      buffer.append('[');
      final int length = Array.getLength(value);
      if (length > 0) {
        for (int i = 0; i < length; i++) {
          prettyFormat(buffer, Array.get(value, i));
          buffer.append(',');
        }
        // Each element is followed by a comma, and the last comma is then replaced. For example,
        // {1, 2} becomes "1,2," and then "[1,2]".
        buffer.setCharAt(buffer.length() - 1, ']');
      } else {
        buffer.append(']');
      }
    } else {
      ModelStringUtils.quote(buffer, value.toString());
    }
  }

  private void prettyFormat(final StringBuilder buffer, final int indent, final String key, final Object value) {
    // Each indent level adds two spaces, so an indent of 2 gives four spaces.
    ModelStringUtils.repeat(buffer, "  ", indent);
    buffer.append(key).append(" = ");
    prettyFormat(buffer, value);
    buffer.append('\n');
  }

  /**
   * Adds all of the entries in the specified map into this property map.
   * @param map the entries to be added to this property map
   * @param override if true, allows overriding of existing entries with values from the passed in map.
   */
  public void putAll(final Map<String, ?> map, final boolean override) {
    for (final Map.Entry<String, ?> entry : map.entrySet()) {
      // When override is true, put lowercases the key and replaces any existing value. Otherwise
      // the key is lowercased first, so "Foo" is found as an existing "foo".
      if (override) {
        put(entry.getKey(), entry.getValue());
      } else {
        final String key = entry.getKey().toLowerCase(Locale.ROOT);
        if (!this.containsKey(key)) {
          put(key, entry.getValue());
        }
      }
    }
  }

  @Override
  public PropertyMap clone() {
    // BaseTypesMap.clone starts from Object.clone, so the copy keeps the PropertyMap runtime class
    // and the cast holds.
    return (PropertyMap)super.clone();
  }

  @Override
  public Object put(final String key, final Object value) {
    // A null key throws here. Keys are lowered in the root locale, so the default locale does not
    // matter.
    final String lKey = key.toLowerCase(Locale.ROOT);
    // A null value stores nothing and keeps any existing entry, so put cannot remove a key. The
    // current value is returned.
    if (value == null) {
      return super.get(lKey);
    } else {
      // super.put applies the BaseTypesMap type check.
      return super.put(lKey, value);
    }
  }

  @Override
  public void putAll(final Map<? extends String, ? extends Object> m) {
    // Put the entries individually to ensure they are valid.
    for (final Map.Entry<? extends String, ? extends Object> entry : m.entrySet()) {
      // Entries are stored one at a time, so an invalid entry throws after the earlier ones are
      // already stored. A key that is not a String throws ClassCastException.
      this.put(entry.getKey(), entry.getValue());
    }
  }

  @Override
  public boolean containsKey(final Object key) {
    // Null keys can never be stored, so null is never contained. A key that is not a String throws
    // ClassCastException.
    if (key == null) {
      return false;
    }
    return super.containsKey(lower(key));
  }

  @Override
  public Object get(final Object key) {
    // A null key gives the same result as a missing one.
    if (key == null) {
      return null;
    }
    return super.get(lower(key));
  }

  /**
   * Lowers the given key in the root locale; a null key stays null.
   */
  private static String lower(final Object key) {
    return (key == null) ? null : ((String)key).toLowerCase(Locale.ROOT);
  }

  @Override
  public Object getOrDefault(final Object key, final Object defaultValue) {
    return super.getOrDefault(lower(key), defaultValue);
  }

  @Override
  public Object remove(final Object key) {
    return super.remove(lower(key));
  }

  @Override
  public Object putIfAbsent(final String key, final Object value) {
    return super.putIfAbsent(lower(key), value);
  }
}
