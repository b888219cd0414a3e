package com.bradato.sdk.esb;

import java.io.Serializable;
import java.util.List;
import java.util.UUID;

/**
 * Interface implemented by classes that must be Serializable so that they can be
 * transmitted over the ESB.
 * <p>
 *
 */
public interface PlatformMessage extends Cloneable, Serializable {

  /**
   * Config property for the maximum length of a message to log
   */
  public final String PROP_MAX_LOG_LENGTH = "log.platformMessage.length.max";
  /**
   * Default maximum length of a message to log
   */
  public final long DEFAULT_MAX_LOG_LENGTH = 1024L;

  /**
   * Message property containing the sent time.
   */
  public final String MESSAGE_SEND_TIME_PROP = "msgSendTime";
  /**
   * Property key set on the {@link PlatformMessage} that was dropped.
   */
  public static final String MESSAGE_DROPPED = "msgDropped";

  /**
   * Set a message property.
   * @param key The property key.
   * @param value The property value
   */
  void setProperty(final String key, final Object value);

  /**
   * Fetches a message property by key.
   * @param key The key of the property to be fetched.
   * @return The property value or {@code null} if the
   *         property is not defined.
   */
  Object getProperty(final String key);

  /**
   * Removes a property.
   * @param key The key of the property to be removed.
   */
  void removeProperty(String key);

  /**
   * Gets the redelivered flag
   * @return {@code true} if this message is being redelivered.
   */
  boolean isRedelivered();

  /**
   * Sets the redelivered flag for the message.
   * @param redelivered Set this to {@code true} to indicate that
   *                    the message is being redelivered.
   */
  void setRedelivered(final boolean redelivered);
  
  /**
   * Fetches the client ID for the entity that created this message.
   * @return The ID that uniquely ids the client within the entire network of all brokers. 
   */
  UUID getClientId();
  
  /**
   * Sets the client ID UUID for this message. When a message is created
   * by an ingest endpoint, the client ID of the broker must be set.
   * A message that is already in progress (e.g., being forwarded) should
   * not need to have the client ID set, because it should already be
   * set.
   * @param clientId The UUID that uniquely ids the client within the entire network of all brokers.  
   */
  void setClientId(final UUID clientId);

  /**
   * Gets the unique message id assigned at the ingest agent.
   * @return the {@link MessageId}.
   */
  MessageId getMessageId();

  /**
   * Sets the message ID. This should only be used when a document is first
   * created in the system with the ingest endpoint, and once the ingest
   * endpoint assigns a message id to the document, a new document (including
   * children of the current document) should not have this id set.
   * 
   * @param messageId The message id to set.
   */
  void setMessageId(final MessageId messageId);

  /**
   * Get the metadata for this message as needed.
   * @return a metadata instance.
   */
  MessageMetadata getMetadata();
  
  /**
   * Gets the list of message history elements.
   * @return the list of message history elements.
   */
  List<MessageHistory> getMessageHistory();
  
  /**
   * Adds a message history element to the message.
   * @param messsageHistory the history element to add.
   */
  void addMessageHistory(final MessageHistory messsageHistory);

  /**
   * Adds the list of history elements to the current history
   * on the message.
   * @param history List of history elements to add.
   */
  void addMessageHistory(final List<MessageHistory> history);
  
  /**
   * Gets the workflow routing queue for this message. May return null if
   * the message is being sent directly to an endpoint without
   * routing or if it is already at the end of the routing list.
   * @return the current routing queue, or null.
   */
  WorkflowQueue getWorkflowQueue();
  
  /**
   * Gets the workflow queue, first creating one if one is needed.
   * @param create whether to create one if needed.
   * @return the workflow queue.
   */
  WorkflowQueue getWorkflowQueue(final boolean create);
  
  /**
   * Sets the workflow routing queue used by this message to reach its
   * destination endpoint.
   * @param workflowQueue workflow queue to use for this message.
   */
  void setWorkflowQueue(final WorkflowQueue workflowQueue);
  
  /**
   * Sets the workflow routing queue using String URIs to create the
   * queue.
   * @param uris to construct WorkflowQueueElement instances for the queue
   */
  void setWorkflowQueue(final String ... uris);

  /**
   * Gets a human readable representation of this message. Makes a best effort
   * to only return a reasonably sized string by truncating the value if
   * necessary.
   * @return the loggable version of this message.
   */
  String toMessageString();
  
  /**
   * Produces an independent copy of the message.
   * @return a copy of this message.
   */
  PlatformMessage clone();

  /**
   * Gets an estimate of the number of bytes this message will take up if
   * it is persisted.
   * @return the estimated size.
   */
  long getEstimatedSize();
}
