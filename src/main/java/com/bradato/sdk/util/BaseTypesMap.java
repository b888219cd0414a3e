package com.bradato.sdk.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A HashMap subclass that restricts the object types that can be stored in the
 * map to ensure all data is reconstructable through simple serialization.
 * 
 * This map will allow storage of nested collections to any depth, as well as
 * numbers, Dates and Strings.
 *
 * @param <K> the Key type
 * @param <V> the Value type
 */
@XmlType
@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlRootElement
public class BaseTypesMap <K, V> extends LinkedHashMap<K, V> implements Serializable {
  private static final long serialVersionUID = -8255820696447235048L;

  /**
   * checkType accepts instances of these classes and their subclasses, so Number admits Integer or
   * BigDecimal. A boxed value never has a primitive class, so the primitive entries only match
   * primitive arrays such as int[].
   */
  static final Class<?>[] VALID_CLASSES = new Class<?>[]{
    String.class, int.class, long.class, float.class, double.class, boolean.class, Boolean.class, Number.class, Date.class,  // Values
    BaseTypesMap.class, BaseTypesList.class, // Nested base type containers
    ContainerPropertyReference.class, // property references that will be resolved later
  };

  /** Construct a BaseTypesMap. */
  public BaseTypesMap() {
    // Nothing to do...
  }

  /**
   * Construct a BaseTypesMap with the given initial capacity.
   * @param initialCapacity the expected number of elements in the map
   */
  public BaseTypesMap(final int initialCapacity) {
    super(initialCapacity);
  }

  /**
   * Construct a BaseTypesMap with the given values.
   * @param m the initial values for the map
   */
  public BaseTypesMap(final Map<? extends K, ? extends V> m) {
    // putAll can be overridden, so a subclass's own putAll rules also apply when it is built from
    // a map.
    super(m.size());
    putAll(m);
  }

  @Override
  public V put(final K key, final V value) {
    checkType(key);
    checkType(value);
    return super.put(key, value);
  }

  /**
   * All keys and values are checked before anything is stored, so one invalid entry leaves the map
   * unchanged.
   */
  @Override
  public void putAll(final Map<? extends K, ? extends V> m) {
    // Check every entry before adding them.
    for (final Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
      checkType(entry.getKey());
      checkType(entry.getValue());
    }
    super.putAll(m);
  }

  /**
   * Verify that the given object is of an allowed type.
   * @param obj the object to check
   * @throws IllegalArgumentException if type is not supported
   */
  public static final void checkType(final Object obj) {
    // Null is allowed both as a key and as a value.
    if (obj == null) {
      return; // All nulls are allowed
    }

    Class<?> dest = obj.getClass();
    // Only the component type is checked. String[] passes, and Object[] fails even when it holds
    // only strings. String[][] fails because its component type, String[], matches no entry.
    if (dest.isArray()) {
      // We're just checking for assignability, so we can check the array type instead of every element.
      dest = obj.getClass().getComponentType();
    }

    for (final Class<?> clazz : VALID_CLASSES) {
      if (clazz.isAssignableFrom(dest)) {
        return;
      }
    }

    throw new IllegalArgumentException("Invalid type: " + obj.getClass().getName());
  }

  /**
   * Utility {@link XmlAccessType#FIELD PROPERTY} class for {@link Map.Entry}.
   */
  @XmlType
  @XmlAccessorType(XmlAccessType.FIELD)
  public static final class BaseTypesEntry {
    private Object key;
    private Object value;

    /** Construct a BaseTypesEntry. */
    public BaseTypesEntry() {
      // Nothing to do
    }

    /**
     * Construct a BaseTypesEntry with the given key and value.
     * @param key the BaseTypesEntry key
     * @param value the BaseTypesEntry value
     */
    public BaseTypesEntry(final Object key, final Object value) {
      this.key = key;
      this.value = value;
    }

    /**
     * @return the key
     */
    public Object getKey() {
      return key;
    }

    /**
     * @param key the key to set
     */
    public void setKey(final Object key) {
      this.key = key;
    }

    /**
     * @return the value
     */
    public Object getValue() {
      return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(final Object value) {
      this.value = value;
    }
  }

  /**
   * Gets the entries as an array of {@link BaseTypesEntry} for XML serialization.
   * @return the array of entries.
   */
  @SuppressWarnings("unchecked")
  public BaseTypesEntry[] getEntries() {
    // The snapshot follows the map's insertion order.
    final ArrayList<BaseTypesEntry> res = new ArrayList<BaseTypesMap.BaseTypesEntry>();
    for (final Map.Entry<K, V> e : entrySet()) {
      res.add(new BaseTypesEntry(e.getKey(), e.getValue()));
    }

    return res.toArray(new BaseTypesEntry[0]);
  }

  /**
   * Sets the entries for XML serialization. This is meant for use by serialization frameworks.
   * @param entries the entries to set
   */
  @SuppressWarnings("unchecked")
  public void setEntries(final BaseTypesEntry[] entries) {
    // Note this will implicitly check types
    for (final BaseTypesEntry entry : entries) {
      // Entries are added to any already present and do not replace the map's contents. Each one
      // passes the type check in put.
      put((K)entry.getKey(), (V)fromXml(entry.getValue()));
    }
  }

  /**
   * JAXB reads an xs:dateTime that was written from a Date back as an XMLGregorianCalendar; this
   * turns it into a Date again and passes any other value through.
   * @param value a value read from XML
   * @return the value as a base type
   */
  public static Object fromXml(final Object value) {
    return (value instanceof XMLGregorianCalendar) ? ((XMLGregorianCalendar)value).toGregorianCalendar().getTime() : value;
  }

  @Override
  public BaseTypesMap<K, V> clone() {
    @SuppressWarnings("unchecked")
    final BaseTypesMap<K, V> map = (BaseTypesMap<K, V>)super.clone();
    // Keys and values are both deep-copied, for the same reason as in BaseTypesList.clone.
    map.clear();
    for (final Map.Entry<K, V> entry : entrySet()) {
      map.put((K)clone(entry.getKey()), (V)clone(entry.getValue()));
    }
    return map;
  }

  /**
   * Clones the given object if needed.
   */
  static final Object clone(final Object o) {
   // Nested containers, dates and references are copied. Every other value is shared between the
   // original and the copy, and that includes arrays.
   if (o instanceof BaseTypesList) {
	   return ((BaseTypesList<?>)o).clone();
   } else if (o instanceof BaseTypesMap) {
	   return ((BaseTypesMap<?, ?>)o).clone();
   } else if (o instanceof Date) {
	  return ((Date)o).clone();
   } else if (o instanceof ContainerPropertyReference) {
      return ((ContainerPropertyReference)o).clone();
    } else {
      return o;
	}
  }
}
