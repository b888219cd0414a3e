package com.bradato.sdk.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * An implementation of {@link ArrayList} that verifies that only valid object
 * types used with {@link BaseTypesMap} are added.
 *
 * @param <E> the component type that will be stored into the list
 */
@XmlType
@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlRootElement
@XmlSeeAlso({ArrayList.class})
public class BaseTypesList<E> extends ArrayList<E> {
  private static final long serialVersionUID = -5599633523960236283L;

  /**
   * Simple constructor.
   */
  public BaseTypesList() {
    // Nothing to do...
  }

  /**
   * @param list the list to be contained in this list.
   */
  public BaseTypesList(final Collection<E> list) {
    addAll(list);
  }

  /**
   * Create a list containing the given values.
   * @param values dynamically typed values
   */
  @SuppressWarnings("unchecked")
  public BaseTypesList(final E... values) {
    // Each value goes through add, so it is type-checked. The first unsupported value throws and
    // the construction fails.
    for (final E e : values) {
      add(e);
    }
  }

  /**
   * Adds a value.
   * @param e a value
   * @return true
   * @throws IllegalArgumentException if the type is invalid
   */
  @Override
  public boolean add(final E e) {
    BaseTypesMap.checkType(e);
    return super.add(e);
  }

  /**
   * Adds a value at the given position.
   * @param index position to insert the value
   * @param element value to insert
   * @throws IllegalArgumentException if the type is invalid
   */
  @Override
  public void add(final int index, final E element) {
     BaseTypesMap.checkType(element);
     super.add(index, element);
  }

  /**
   * Adds all of the values in the given collection.
   * @param c collection to add
   * @return true
   * @throws IllegalArgumentException if the type of any element in the collection is invalid
   */
  @Override
  public boolean addAll(final Collection<? extends E> c) {
    // Every element is checked before any is added, so one invalid element leaves the list
    // unchanged.
    checkTypes(c);
    return super.addAll(c);
  }

  /**
   * Adds all of the values in the given collection at the given position.
   * @param index position to insert values
   * @param c collection to add
   * @return true
   * @throws IllegalArgumentException if the type of any element in the collection is invalid
   */
  @Override
  public boolean addAll(final int index, final Collection<? extends E> c) {
    checkTypes(c);
    return super.addAll(index, c);
  }

  private void checkTypes(final Collection<? extends E> c) {
    for (final E e : c) {
      BaseTypesMap.checkType(e);
    }
  }

  @Override
  public E set(final int index, final E element) {
    BaseTypesMap.checkType(element);
    return super.set(index, element);
  }

  /**
   * Gets the array of element values for XML serialization.
   * @return the array of element values
   */
  @SuppressWarnings("unchecked")
  public E[] getValues() {
    // The returned array's runtime type is Object[] whatever E is. The cast only satisfies the
    // compiler.
    return (E[]) toArray(new Object[0]);
  }

  /**
   * Sets the array of element values for XML serialization.
   * @param values the array of values to be in the list
   */
  @SuppressWarnings("unchecked")
  public void setValues(final E[] values) {
    for (int i = 0; i < values.length; i++) {
      values[i] = (E)BaseTypesMap.fromXml(values[i]);
    }
    // Note this will also do type checking...
    addAll(Arrays.asList(values));
  }

  @Override
  public Object clone() {
    @SuppressWarnings("unchecked")
    final BaseTypesList<E> list = (BaseTypesList<E>)super.clone();
    // super.clone copies only the element references. Clearing and re-adding stores deep copies of
    // nested lists, maps, dates and references, and runs the type check again.
    list.clear();
    for (final Object entry : this) {
      list.add((E)BaseTypesMap.clone(entry));
    }
    return list;
  }
}
