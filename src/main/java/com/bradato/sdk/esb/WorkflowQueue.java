package com.bradato.sdk.esb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The routing queue of a {@link PlatformMessage}: the URIs of the endpoints the message still has
 * to visit, in order.
 */
public class WorkflowQueue implements Cloneable, Serializable {
  private static final long serialVersionUID = 2416297466531582706L;

  /**
   * Never null; the next endpoint comes first.
   */
  private ArrayList<String> uris;

  /**
   * Creates an empty queue.
   */
  public WorkflowQueue() {
    this.uris = new ArrayList<>();
  }

  /**
   * Creates a queue holding the given endpoint URIs, the first one being the next to visit.
   * @param uris the endpoint URIs.
   */
  public WorkflowQueue(final String ... uris) {
    // Arrays.asList is fixed-size and backed by the caller's array, so it is copied into a list
    // the queue owns. A null array throws NullPointerException, and null elements are kept.
    this.uris = new ArrayList<>(Arrays.asList(uris));
  }

  @Override
  public int hashCode() {
    return uris.hashCode();
  }

  @Override
  public boolean equals(final Object other) {
    // Same URIs in the same order.
    return (other instanceof WorkflowQueue) && uris.equals(((WorkflowQueue)other).uris);
  }

  @Override
  public String toString() {
    // For example [a, b].
    return uris.toString();
  }

  @Override
  public WorkflowQueue clone() {
    try {
      final WorkflowQueue clone = (WorkflowQueue)super.clone();
      // Strings are immutable, so a new list is enough to make the copy independent.
      clone.uris = new ArrayList<>(uris);
      return clone;
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }
}
