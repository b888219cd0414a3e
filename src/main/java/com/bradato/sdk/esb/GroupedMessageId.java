/*
 * Extends MessageId with a group string: constructors hand the parts to the superclass and store
 * the group, and hashing, equality and ordering combine the parts with the group.
 */
package com.bradato.sdk.esb;

/**
 * A message id implementation that also includes a {@link #getGroupId() group id}.
 *
 */
public class GroupedMessageId extends MessageId implements Cloneable {
  /**
   * The same parts in two groups are different ids; groupId orders ids whose parts are equal.
   */
  private static final long serialVersionUID = 1L;
  private String groupId;

  private GroupedMessageId() {
    super();
  }

  public GroupedMessageId(final String groupId) {
    // Passes one part of value 1, so the id's parts are [1].
    super(1);
    this.groupId = groupId;
  }

  public GroupedMessageId(final String groupId, final int[] id) {
    super(id);
    this.groupId = groupId;
  }

  public GroupedMessageId(final String groupId, final int[] parentParts, final int childId) {
    super(parentParts, childId);
    this.groupId = groupId;
  }

  public String getGroupId() {
    return groupId;
  }

  @Override
  public String toString() {
    return groupId + "," + super.toString();
  }

  public void setGroupId(final String groupId) {
    this.groupId = groupId;
  }

  @Override
  public GroupedMessageId addChild() {
    // Increments this id's own child counter before building the child, so for parts [3] in group
    // "g" the first call gives g,3.1 and the next gives g,3.2.
    return new GroupedMessageId(groupId, id, ++numChildren);
  }

  @Override
  public int hashCode() {
    // This, equals and compareTo dereference groupId, so it must be non-null.
    return (groupId.hashCode() * 31) + super.hashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj instanceof GroupedMessageId) {
      if (groupId.equals(((GroupedMessageId)obj).groupId)) {
        return super.equals(obj);
      }
      else {
        return false;
      }
    }
    else {
      return false;
    }
  }

  @Override
  public int compareTo(final MessageId o) {
    final int result = super.compareTo(o);
    if (result == 0 && o instanceof GroupedMessageId) {
      // The group is compared only when parts tie; a plain MessageId with equal parts compares as
      // 0.
      return groupId.compareTo(((GroupedMessageId)o).groupId);
    }
    return result;
  }

  @Override
  public GroupedMessageId clone() {
    // The superclass clone copies the parts array.
    return (GroupedMessageId) super.clone();
  }
}
