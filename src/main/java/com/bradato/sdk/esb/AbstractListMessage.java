package com.bradato.sdk.esb;

import com.bradato.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A {@link PlatformMessage} holding an ordered list of elements, which travel and are processed
 * together with the message.
 * <p>
 * Subclasses say how an element is copied through {@link #clone(Object)}, which {@link #clone()}
 * uses to copy the list deeply.
 *
 * @param <T> the type of the elements.
 */
public abstract class AbstractListMessage<T> extends AbstractPlatformMessage implements Iterable<T> {
  private static final long serialVersionUID = 6167447700913839473L;

  /** Estimated size of an element that is not itself a {@link PlatformMessage}. */
  private static final long ELEMENT_SIZE = 64;

  /**
   * Never null; elements keep the order in which they were added.
   */
  private ArrayList<T> elements;

  /**
   * Creates an empty list.
   */
  protected AbstractListMessage() {
    this.elements = new ArrayList<>();
  }

  /**
   * Creates an empty list with room for the given number of elements.
   * @param size the initial capacity.
   */
  protected AbstractListMessage(final int size) {
    // This is a capacity, not a length: the list still starts empty. A negative size throws
    // IllegalArgumentException.
    this.elements = new ArrayList<>(size);
  }

  /**
   * Appends an element to the end of the list.
   * @param element the element to add.
   * @return true, as the list always changes.
   */
  public boolean add(final T element) {
    return elements.add(element);
  }

  /**
   * Iterates over the elements in list order. The iterator's remove takes the element out of this
   * list.
   */
  @Override
  public Iterator<T> iterator() {
    return elements.iterator();
  }

  /**
   * Copies one element for {@link #clone()}.
   * @param element the element to copy.
   * @return an independent copy of the element.
   */
  protected abstract T clone(T element);

  @Override
  public long getEstimatedSize() {
    // Each element adds its 8-byte reference plus either 64 or, for a message, its own estimate.
    // Two plain elements add 2 × (8 + 64) = 144 bytes.
    long bytes = super.getEstimatedSize();
    for (final T element : elements) {
      // 8 bytes for the reference held by the list.
      bytes += 8L + ((element instanceof PlatformMessage) ? ((PlatformMessage)element).getEstimatedSize() : ELEMENT_SIZE);
    }
    return bytes;
  }

  @Override
  protected StringBuilder toString(final StringBuilder buffer) {
    super.toString(buffer);
    toString(buffer, " elements:", elements);
    return buffer;
  }

  @Override
  public int hashCode() {
    // Hashes the elements in list order, matching equals.
    return ObjectUtils.hashCode(super.hashCode(), elements);
  }

  /**
   * Equal when the message state is equal and both lists hold equal elements in the same order.
   */
  @Override
  public boolean equals(final Object other) {
    // The element lists are compared only after the base message state matches, and element order
    // counts.
    if ((other instanceof AbstractListMessage) && super.equals(other)) {
      return elements.equals(((AbstractListMessage<?>)other).elements);
    }
    return false;
  }

  /**
   * Copies the message state and each element through {@link #clone(Object)}.
   */
  @Override
  public AbstractListMessage<T> clone() {
    @SuppressWarnings("unchecked")
    final AbstractListMessage<T> clone = (AbstractListMessage<T>)super.clone();
    // super.clone leaves the copy holding this same list. A new list is needed before adding the
    // copies, or both messages would change together.
    clone.elements = new ArrayList<>(elements.size());
    for (final T element : elements) {
      clone.elements.add(clone(element));
    }
    return clone;
  }
}
