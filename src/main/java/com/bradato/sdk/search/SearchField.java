package com.bradato.sdk.search;

import com.bradato.sdk.geo.Point;
import com.bradato.sdk.geo.Shape;
import com.bradato.sdk.util.BaseTypesMap;
import com.bradato.util.BradatoDateFormat;
import com.bradato.util.ObjectUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A collection of values for a given field within a document.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class SearchField implements Iterable<SearchFieldValue>, Externalizable, Cloneable {
  /**
   * Never null: setName maps null to "", and the default is also "", so writeExternal always has a
   * name to write.
   */
  @XmlAttribute
  private String name = "";

  /**
   * The list is hidden from XML as a list; getValues_jaxb and setValues_jaxb carry the values as
   * raw objects instead.
   */
  @XmlTransient
  private List<SearchFieldValue> values = new ArrayList<>(2);

  /**
   * Empty SearchField constructor
   */
  public SearchField() {
  }

  /**
   * SearchField constructor with name assignment
   * 
   * @param name the name of the search field to create
   */
  public SearchField(String name) {
    setName(name);
  }

  /**
   * Retrieves the name of the search field.
   * 
   * @return the name of the search field
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the name of the search field.
   * 
   * @param value the name of the search field
   */
  void setName(String value) {
    this.name = value != null ? value : "";
  }

  /**
   * Retrieves the number of values in this field.
   * 
   * @return the number of values in this field
   */
  public int size() {
    return values.size();
  }

  /**
   * Retrieves the first SearchFieldValue contained in this SearchField
   * 
   * @return the first SearchFieldValue contained in this SearchField or null if no values are
   *         present
   */
  public SearchFieldValue getFirstValue() {
    // Returns null for an empty field rather than throwing, unlike getValue(0).
    return values.size() != 0 ? values.get(0) : null;
  }

  /**
   * Retrieves the value at the given index.
   * 
   * @param index index of the value to retrieve
   * @return the value at the given index.
   */
  public SearchFieldValue getValue(int index) {
    return values.get(index);
  }

  /**
   * Iterates through all of the values of this field.
   */
  @Override
  public ListIterator<SearchFieldValue> iterator() {
    // The iterator runs over the live list, so its remove, set and add change this field directly.
    return values.listIterator();
  }

  /**
   * Removes all the values from this field.
   */
  public void clear() {
    values.clear();
  }

  /**
   * Removes all instances the passed in value from this field.
   * 
   * @param value The raw java value for the {@link SearchFieldValue} you wish to remove.
   */
  public void removeValue(Object value) {
    Iterator<SearchFieldValue> iter = values.iterator();
    while (iter.hasNext()) {
      if (ObjectUtils.equals(value, iter.next().getValue())) {
        iter.remove();
      }
    }
  }

  /**
   * Appends values to this field.
   * 
   * @param values values to be added
   */
  public void addValues(String... values) {
    // Null elements are skipped by addValue; a null array itself throws NullPointerException in
    // the loop.
    for (String value : values) {
      addValue(value);
    }
  }

  /**
   * Appends values to this field.
   * 
   * @param values values to be added
   */
  public void addValues(Number... values) {
    for (Number value : values) {
      addValue(value);
    }
  }

  /**
   * Appends values to this field.
   * 
   * @param values values to be added
   */
  public void addValues(Date... values) {
    for (Date value : values) {
      addValue(value);
    }
  }

  /**
   * Appends values to this field.
   * 
   * @param values values to be added
   */
  public void addValues(Boolean... values) {
    for (Boolean value : values) {
      addValue(value);
    }
  }

  /**
   * Appends values to this field.
   * 
   * @param values values to be added
   */
  public void addValues(Point... values) {
    for (Point value : values) {
      addValue(value);
    }
  }

  /**
   * Appends values to this field.
   * 
   * @param values values to be added
   */
  public void addValues(Shape... values) {
    for (Shape value : values) {
      addValue(value);
    }
  }

  /**
   * Appends a new value to this field.
   * 
   * @param value value to be added
   */
  public void addValue(SearchFieldValue value) {
    // Null is silently ignored here and in every addValue overload, whereas SearchFieldValue
    // itself rejects null.
    if (value != null) {
      this.values.add(value);
    }
  }

  /**
   * Appends a new value to this field.
   * 
   * @param value value to be added
   */
  public void addValue(String value) {
    if (value != null) {
      this.values.add(new SearchFieldValue(value));
    }
  }

  /**
   * Appends a new value to this field.
   * 
   * @param value value to be added
   */
  public void addValue(Number value) {
    if (value != null) {
      this.values.add(new SearchFieldValue(value));
    }
  }

  /**
   * Appends a new value to this field.
   * 
   * @param value value to be added
   */
  public void addValue(Date value) {
    if (value != null) {
      this.values.add(new SearchFieldValue(value));
    }
  }

  /**
   * Appends a new value to this field.
   * 
   * @param value value to be added
   */
  public void addValue(Boolean value) {
    if (value != null) {
      this.values.add(new SearchFieldValue(value));
    }
  }

  /**
   * Appends a new value to this field.
   * 
   * @param value value to be added
   */
  public void addValue(Point value) {
    if (value != null) {
      this.values.add(new SearchFieldValue(value));
    }
  }

  /**
   * Appends a new value to this field.
   * 
   * @param value value to be added
   */
  public void addValue(Shape value) {
    if (value != null) {
      this.values.add(new SearchFieldValue(value));
    }
  }

  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    buffer.append('"').append(this.name).append('"');
    // Three output shapes. No values gives "f":[]. One value gives "f":"a" without brackets.
    // Several give "f":["a", "b"].
    if (values.size() == 0) {
      buffer.append(":[]");
    } else if (values.size() == 1) {
      buffer.append(':');
      toString(buffer, values.get(0).getValue());
    } else {
      String prefix = ":[";
      for (SearchFieldValue value : values) {
        buffer.append(prefix);
        toString(buffer, value.getValue());
        prefix = ", ";
      }
      buffer.append("]");
    }

    return buffer.toString();
  }

  private void toString(StringBuilder buffer, Object value) {
    if (value instanceof Number) {
      buffer.append(value);
    } else if (value instanceof Boolean) {
      buffer.append(value);
    } else if (value instanceof Date) {
      Date time = (Date)value;
      buffer.append('"');
      // Whole-second dates use the shorter format. A getTime() of 1500 leaves remainder 500 and
      // takes the millisecond format.
      if (time.getTime() % 1000 == 0) {
        buffer.append(BradatoDateFormat.format(time));
      } else {
        buffer.append(BradatoDateFormat.formatMilliseconds(time));
      }
      buffer.append('"');
    } else {
      String str = value.toString();

      buffer.append('"');
      // Only double quotes and backslashes are escaped, each prefixed with a backslash, so a"b\c
      // becomes "a\"b\\c".
      if (str.indexOf('"') == -1 && str.indexOf('\\') == -1) {
        // No quotes or escaped characters just emit the string
        buffer.append(str);
      } else {
        // Escape quotes and backslashes
        for (int i = 0; i < str.length(); i++) {
          char c = str.charAt(i);

          if (c == '"' || c == '\\') {
            buffer.append('\\');
          }

          buffer.append(c);
        }
      }
      buffer.append('"');
    }
  }

  @Override
  public int hashCode() {
    // Hashes the values only. equals also compares the name, so fields that are equal still hash
    // alike.
    return values.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof SearchField) {
      SearchField o = (SearchField)other;
      return ObjectUtils.equals(name, o.name) && ObjectUtils.equals((Object)values, (Object)o.values);
    } else {
      return false;
    }
  }

  @Override
  public SearchField clone() {
    try {
      SearchField clone = (SearchField)super.clone();
      // Each value is cloned, so edits to the clone's values or to their dates and geo values
      // leave this field untouched.
      clone.values = new ArrayList<>(values.size());
      for (SearchFieldValue value : values) {
        clone.values.add(value.clone());
      }
      return clone;
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException {
    // Read order mirrors writeExternal: name, then value count, then each value. Any existing
    // values are discarded first.
    name = in.readUTF();
    int count = in.readInt();
    values.clear();
    for (int i = 0; i < count; i++) {
      SearchFieldValue value = new SearchFieldValue();
      value.readExternal(in);
      values.add(value);
    }
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // writeUTF throws UTFDataFormatException when the encoded name exceeds 65535 bytes.
    out.writeUTF(name);
    out.writeInt(values.size());
    for (SearchFieldValue value : values) {
      value.writeExternal(out);
    }
  }

  @XmlElement(name = "value")
  private Object[] getValues_jaxb() {
    // Returning null for an empty field emits no value elements at all.
    if (values.size() != 0) {
      Object[] result = new Object[values.size()];
      for (int i = 0; i < result.length; i++) {
        result[i] = values.get(i).getValue();
      }
      return result;
    } else {
      return null;
    }
  }

  /**
   * Replaces the list wholesale. SearchFieldValue.valueOf throws IllegalArgumentException for
   * unsupported element types.
   */
  private void setValues_jaxb(Object[] value) {
    List<SearchFieldValue> newValues = new ArrayList<SearchFieldValue>();
    if (value != null) {
      for (Object v : value) {
        newValues.add(SearchFieldValue.valueOf(BaseTypesMap.fromXml(v)));
      }
    }
    this.values = newValues;
  }

}
