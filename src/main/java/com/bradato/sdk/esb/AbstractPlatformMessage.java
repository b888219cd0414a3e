package com.bradato.sdk.esb;

import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Base implementation of {@link PlatformMessage}: properties, client and message ids, metadata,
 * history and workflow queue.
 * <p>
 * Subclasses add their own state to {@link #equals(Object)}, {@link #hashCode()} and
 * {@link #toString(StringBuilder)}, calling the superclass version, and copy it in
 * {@link #clone()} after calling the superclass version.
 */
public abstract class AbstractPlatformMessage implements PlatformMessage {
  private static final long serialVersionUID = -2617703722716478398L;

  /** This object's memory usage, without the contents of its collections. */
  private static final long SHALLOW_SIZE = 64;

  /**
   * Never null; iteration follows the order in which properties were first set.
   */
  private LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
  /**
   * A transport flag, so equals and hashCode ignore it: a redelivered message is the same message.
   */
  private boolean redelivered = false;
  /**
   * Both ids may be null, and toString leaves a null id out.
   */
  private UUID clientId = null;
  private MessageId messageId = null;
  /**
   * Never null.
   */
  private MessageMetadata metadata = new MessageMetadata();
  /**
   * Never null.
   */
  private ArrayList<MessageHistory> history = new ArrayList<>();
  private WorkflowQueue workflowQueue = null;

  /**
   * Creates a message with no client id and no workflow queue.
   */
  protected AbstractPlatformMessage() {
  }

  /**
   * Creates a message for a client, routed through a workflow queue.
   * @param clientId the id of the client, or null.
   * @param workflowQueue the workflow queue, or null.
   */
  protected AbstractPlatformMessage(final UUID clientId, final WorkflowQueue workflowQueue) {
    this.clientId = clientId;
    this.workflowQueue = workflowQueue;
  }

  @Override
  public void setProperty(final String key, final Object value) {
    // Replacing a value keeps the key at its first position in iteration. A null value is stored
    // as a mapping, not treated as a removal.
    properties.put(key, value);
  }

  @Override
  public Object getProperty(final String key) {
    // Null both when the key is missing and when it maps to null.
    return properties.get(key);
  }

  /**
   * Fetches a message property as a long.
   * @param key the key of the property.
   * @param defaultValue returned when the property is not set or is not a number.
   * @return the property value, or the default.
   */
  public long getProperty(final String key, final long defaultValue) {
    return ObjectUtils.toLongValue(properties.get(key), defaultValue);
  }

  @Override
  public void removeProperty(final String key) {
    properties.remove(key);
  }

  @Override
  public boolean isRedelivered() {
    return redelivered;
  }

  @Override
  public void setRedelivered(final boolean redelivered) {
    this.redelivered = redelivered;
  }

  @Override
  public UUID getClientId() {
    return clientId;
  }

  @Override
  public void setClientId(final UUID clientId) {
    this.clientId = clientId;
  }

  @Override
  public MessageId getMessageId() {
    return messageId;
  }

  @Override
  public void setMessageId(final MessageId messageId) {
    this.messageId = messageId;
  }

  @Override
  public MessageMetadata getMetadata() {
    return metadata;
  }

  /**
   * The live list, so changes made to it change this message.
   */
  @Override
  public List<MessageHistory> getMessageHistory() {
    return history;
  }

  @Override
  public void addMessageHistory(final MessageHistory messageHistory) {
    history.add(messageHistory);
  }

  @Override
  public void addMessageHistory(final List<MessageHistory> history) {
    // The entries are appended in list order. A null list throws NullPointerException.
    this.history.addAll(history);
  }

  @Override
  public WorkflowQueue getWorkflowQueue() {
    return workflowQueue;
  }

  @Override
  public WorkflowQueue getWorkflowQueue(final boolean create) {
    // Only a call that asks for creation allocates, so a message without routing keeps a null
    // queue.
    if (workflowQueue == null && create) {
      workflowQueue = new WorkflowQueue();
    }
    return workflowQueue;
  }

  @Override
  public void setWorkflowQueue(final WorkflowQueue workflowQueue) {
    this.workflowQueue = workflowQueue;
  }

  @Override
  public void setWorkflowQueue(final String ... uris) {
    // A null array clears the queue.
    this.workflowQueue = (uris != null) ? new WorkflowQueue(uris) : null;
  }

  /**
   * Gives {@link #toString()}, cut to the length of the "log.platformMessage.length.max" system
   * property (1024 by default) and then ended with "...".
   */
  @Override
  public String toMessageString() {
    final String text = toString();
    // The property is read on every call, so a change applies to the next message. A missing or
    // non-numeric value gives the default, and a negative one turns the cut off. With a maximum of
    // 10, a 15-character text gives its first 10 characters plus "...", 13 in all. The cast cannot
    // overflow because max is below the text length, which is an int.
    final long max = Long.getLong(PROP_MAX_LOG_LENGTH, DEFAULT_MAX_LOG_LENGTH);
    if (max >= 0 && text.length() > max) {
      return text.substring(0, (int)max) + "...";
    }
    return text;
  }

  /**
   * An estimate from the sizes of the properties, the history and the ids; subclasses holding
   * large content add their own.
   */
  @Override
  public long getEstimatedSize() {
    // Take two properties with non-string values, three history entries and a client id. They give
    // 64 + 2 × 32 plus the key sizes, then + 48 + 32. Values other than strings count only the 32
    // bytes of their entry.
    long bytes = SHALLOW_SIZE;
    for (final Map.Entry<String, Object> entry : properties.entrySet()) {
      bytes += 32L + ModelStringUtils.getMemoryUsage(entry.getKey());
      if (entry.getValue() instanceof String) {
        bytes += ModelStringUtils.getMemoryUsage((String)entry.getValue());
      }
    }
    bytes += 16L * history.size();
    if (messageId != null) {
      // 16 bytes for the id, plus 4 for each of its parts.
      bytes += 16L + 4L * messageId.getNumberOfParts();
    }
    if (clientId != null) {
      bytes += 32L;
    }
    return bytes;
  }

  @Override
  public String toString() {
    // For example "QueryResponse: messageId:1.2 clientId:... searchTime:5".
    final StringBuilder buffer = new StringBuilder();
    // Uses the runtime class name, so each subclass labels its own output.
    buffer.append(getClass().getSimpleName()).append(':');
    return toString(buffer).toString();
  }

  /**
   * Appends the state of this message, each item as " name:value". Overrides call the helpers
   * below and usually this version first.
   * @param buffer the buffer to append to.
   * @return the buffer.
   */
  protected StringBuilder toString(final StringBuilder buffer) {
    // Empty properties, metadata and history are skipped here. Null ids and a null queue are
    // skipped by the helper.
    toString(buffer, " messageId:", messageId);
    toString(buffer, " clientId:", clientId);
    if (redelivered) {
      buffer.append(" redelivered");
    }
    if (properties.size() != 0) {
      toString(buffer, " properties:", properties);
    }
    if (!metadata.isEmpty()) {
      toString(buffer, " metadata:", metadata);
    }
    if (history.size() != 0) {
      toString(buffer, " history:", history);
    }
    toString(buffer, " workflowQueue:", workflowQueue);
    return buffer;
  }

  /**
   * Appends the label and the value, unless the value is null.
   * @param buffer the buffer to append to.
   * @param label the label, with its leading space and trailing colon.
   * @param value the value.
   * @return the buffer.
   */
  protected static StringBuilder toString(final StringBuilder buffer, final String label, final Object value) {
    if (value != null) {
      buffer.append(label).append(value);
    }
    return buffer;
  }

  /**
   * Appends the label and the value, unless the value is the default.
   * @param buffer the buffer to append to.
   * @param label the label, with its leading space and trailing colon.
   * @param value the value.
   * @param defaultValue the value that is left out.
   * @return the buffer.
   */
  protected static StringBuilder toString(final StringBuilder buffer, final String label, final long value,
      final long defaultValue) {
    // A value equal to its default prints nothing, such as a search time of 0 against a default of
    // 0.
    if (value != defaultValue) {
      buffer.append(label).append(value);
    }
    return buffer;
  }

  /**
   * Messages that are equal share their ids, so this hash agrees with equals. Changing an id while
   * the message is held in a hash set or used as a map key makes it unfindable there.
   */
  @Override
  public int hashCode() {
    // The ids only, a subset of what equals compares.
    return ObjectUtils.hashCode(ObjectUtils.hashCode(clientId), messageId);
  }

  /**
   * Compares the ids, properties, metadata, history and workflow queue. Subclasses check their
   * own type before calling this.
   */
  @Override
  public boolean equals(final Object other) {
    if (other instanceof AbstractPlatformMessage) {
      final AbstractPlatformMessage o = (AbstractPlatformMessage)other;
      return ObjectUtils.equals(clientId, o.clientId)
          && ObjectUtils.equals(messageId, o.messageId)
          && properties.equals(o.properties)
          && metadata.equals(o.metadata)
          && history.equals(o.history)
          && ObjectUtils.equals(workflowQueue, o.workflowQueue);
    }
    return false;
  }

  /**
   * Copies the properties map, metadata, history list, message id and workflow queue, so that
   * changing the copy leaves this message alone. Property values and history elements are shared.
   */
  @Override
  public AbstractPlatformMessage clone() {
    try {
      // super.clone copies references, so each mutable container is replaced below. The UUID
      // client id and the redelivered flag carry over as they are.
      final AbstractPlatformMessage clone = (AbstractPlatformMessage)super.clone();
      clone.properties = new LinkedHashMap<>(properties);
      clone.metadata = metadata.clone();
      clone.history = new ArrayList<>(history);
      clone.messageId = (messageId != null) ? messageId.clone() : null;
      clone.workflowQueue = (workflowQueue != null) ? workflowQueue.clone() : null;
      return clone;
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }
}
