package com.bradato.sdk.esb;

import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import java.io.Serializable;

/**
 * A message id identifies a message in the platform. It is a series
 * of integers, with the most significant dotted part (the first) being
 * a document number assigned by the aggregator for all message chains
 * it creates. To track all the message chains going through a workflow,
 * this is repeated recursively as a message follows a chain through 
 * multiple workflows, with each having their unique document number. 
 * 
 *
 */
public class MessageId implements Comparable<MessageId>, Cloneable, Serializable {
  private static final long serialVersionUID = -5050212977917598492L;
  protected int[] id;
  protected int numChildren = 0;
  
  // special "not set" type value, useful for initialization. The string
  // value of this identifier is an empty string.
  private static MessageId invalidId = new MessageId();
  
  private MessageId() {
    // No parts, so stringValue gives "" and parseMessageId maps "" back to this instance.
    this(new int[] {});
  }
  
  public static MessageId invalidMessageId() {
    return invalidId;
  }
  
  /**
   * Every part must be at least 1; zero parts are allowed.
   */
  public MessageId(final int ... id) {
    for (final int i : id) {
      if (i < 1) {
        throw new IllegalArgumentException("MessageId part values must be >= 1");
      }
    }
    // Copied so that later writes to the caller's array do not change this id.
    this.id = id.clone();
  }
  
  public MessageId(final int[] parentParts, final int childId) {
    // Parent parts plus one child part: [1,2] with 3 gives 1.2.3.
    id = new int[parentParts.length + 1];
    for (int i = 0; i < parentParts.length; i++) {
      if (parentParts[i] < 1) {
        throw new IllegalArgumentException("MessageId part values must be >= 1");
      }
      id[i] = parentParts[i];
    }
    if (childId < 1) {
      throw new IllegalArgumentException("MessageId part values must be >= 1");
    }
    id[parentParts.length] = childId;
  }
  
  /**
   * The number of children of this message id. This is used when creating a new child id.
   */
  public int getNumberOfChildren() {
    return numChildren;
  }
  
  public void setNumberOfChildren(final int numChildren) {
    // invalidId is one shared instance, so changing it would affect every holder.
    if (this == invalidId) {
      throw new IllegalStateException("Attempted to manipulate the invalid ID");
    }
    this.numChildren = numChildren;
  }
  
  public int getNumberOfParts() {
    return id.length;
  }
  
  /** 
   * Determines if this message id is the parent of the other message id.  
   * @param child to evaluate as to whether it was created on a message with this id.
   * @return true if it is a child, false otherwise.
   */
  public boolean isParentOf(MessageId child) {
    if (child.id.length != id.length + 1) {
      return false;
    }
    for (int i = 0; i < id.length; i++) {
      if (child.id[i] != id[i]) {
        return false;
      }
    }
    return true;
  }
  
  /** 
   * Gets the parts of this id.
   * @return the internal array.
   */
  public int[] getParts() {
    return id;
  }
  
  /**
   * Gets an individual part of this id. Allows for an unbounded number of parts.
   * @param idx index of the part.
   * @return the part.
   */
  public int getPart(final int idx) {
    if (idx < 0 || idx >= id.length) {
      throw new IllegalArgumentException(
              String.format("Part index must be in the range 0-%d",id.length - 1));
    }
    return id[idx];
  }
  
  /**
   * Creates a MessageId object for the next sibling of this message id. Note that this will
   * <em>not</em> alter the child count (number of parts) of the id, and it will just increment 
   * the value of the last part of the id. The number of children increments as each new child
   * is created through the {@link #addChild()} method.
   * @return the next sibling id.
   */
  public MessageId createNextSibling() {
    if (this == invalidId) {
      throw new IllegalStateException("Attempted to manipulate the invalid ID");
    }
    // Copy, then bump the last part: 1.2.3 gives 1.2.4. Needs at least one part.
    final MessageId res = new MessageId(id);
    res.id[id.length - 1]++;
    return res;
  }
  
  public MessageId addChild() {
    if (this == invalidId) {
      throw new IllegalStateException("Attempted to manipulate the invalid ID");
    }
    // Pre-increment keeps the child part at least 1. Each call advances this id's counter, so 1.2
    // yields 1.2.1 and then 1.2.2.
    return new MessageId(id, ++numChildren);
  }
  
  @Override
  public int hashCode() {
    return ObjectUtils.hashCode(id, 0, id.length);
  }
  
  @Override
  public boolean equals(final Object obj) {
    if (obj != null && obj.getClass() == getClass()) {
      // Equal means the same class and the same parts in the same order; numChildren is not
      // compared.
      return compareTo((MessageId) obj) == 0;
    }
    else {
      return false;
    }
  }
  
  
  @Override
  public int compareTo(final MessageId o) {
    // A null id or null parts sorts before any id that has parts.
    if (id == null && (o == null || o.id == null)) {
      return 0;
    }
    else if (o == null || o.id == null) {
      return 1;
    }
    else if (id == null) {
      return -1;
    }
    // Parts compare numerically, left to right: 1.9 < 1.10, and a prefix sorts first, 1.2 < 1.2.1
    // < 1.3.
    final int minIdx = (id.length < o.id.length) ? id.length : o.id.length;
    for (int i = 0; i < minIdx; i++) {
      if (id[i] < o.id[i]) {
        return -1;
      }
      else if (id[i] > o.id[i]) {
        return 1;
      }
    }
    
    if (id.length < o.id.length) {
      return -1;
    }
    else if (id.length > o.id.length) {
      return 1;
    }
    else {
      return 0;
    }
  }
  
  @Override
  public String toString() {
    return stringValue();
  }
  
  /**
   * Gets a string version of this message id. This cannot be overriden in subclasses,
   * so this is the standard way to get a string version of the instance.
   * @return the string value.
   */
  public final String stringValue() {
    return ModelStringUtils.join(id, ".");
  }
  
  public static MessageId valueOf(final String value) {
    final int[] parts = parseMessageId(value);
    // Null or "" gives the shared invalid id. Otherwise the constructor rejects zero parts, so
    // "1..2" or "1.0" throws IllegalArgumentException.
    return (parts != null) ? new MessageId(parts) : invalidId;
  }
  
  public static String toString(final int[] value) {
    // The inverse of parseMessageId: {1,2,3} gives "1.2.3".
    if (value == null || value.length == 0) {
      return "";
    }
    else {
      final StringBuilder buffer = new StringBuilder();
      buffer.append(value[0]);
      for (int i = 1; i < value.length; i++) {
        buffer.append('.').append(value[i]);
      }
      return buffer.toString();
    }
  }
  
  public static int[] parseMessageId(final String value) {
    if (value == null || value.length() == 0) {
      return null;
    }
    else {
      // Determine size, don't bother with string splits
      int size = 1;
      // One part more than the number of dots: "1.2.3" has 3 parts.
      for (int  i = 0; i < value.length(); i++) {
        if (value.charAt(i) == '.') {
          size ++;
        }
      }
      
      final int result[] = new int[size];
      
      int index = 0;
      for (int  i = 0; i < value.length(); i++) {
        final char c = value.charAt(i);
        if (c == '.') {
          index ++;
        }
        else {
          // '-' and other non-digits are rejected here.
          int digit = Character.digit(c, 10);
          if (digit < 0) {
            throw new IllegalArgumentException("Not a valid message id: " + value);
          }
          // Decimal accumulation: "12" gives 1, then 12.
          result[index] = result[index] * 10 + digit;
        }
      }
      return result;
    }
  }

  @Override
  public MessageId clone() {
    // The invalid id is never copied, so identity checks against it keep working.
    if (this == invalidId) {
      return invalidId;
    }
    try {
      final MessageId res = (MessageId) super.clone();
      // Separate parts, so edits through getParts on the copy leave the original alone.
      // numChildren is carried over by super.clone.
      res.id = id.clone();
      return res;
    }
    catch (CloneNotSupportedException e) {
      // Should never happen. But...
    }
    return null;
  }
}
