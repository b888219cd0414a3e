package com.bradato.sdk.esb;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.UUID;

/**
 * A grouping of {@link PlatformMessage}s that allows them to be atomically processed.
 * When an atomic operation is needed, the objects should be placed in a single 
 * MessageList and delivered to the appropriate endpoint.  The purpose of 
 * a MessageList is therefore to allow sending and acknowledging of multiple 
 * messages as a single unit.
 * <p>
 */
public class MessageList extends AbstractListMessage<PlatformMessage> implements PlatformMessage {
  
  /**
   * Creates a new empty MessageList.
   */
  MessageList() {
  }

  /**
   * Creates a new empty MessageList for the specified client.
   * @param clientId The clientId associated with the MessageList.
   */
  public MessageList(UUID clientId) {
    setClientId(clientId);
  }
  
  /**
   * Creates a new MessageList for the specified client using the 
   * specified initial size.
   * @param clientId The clientId associated with the MessageList.
   * @param size Initial size of the MessageList.
   */
  public MessageList(UUID clientId, final int size) {
    super(size);
    setClientId(clientId);
  }
  
  /**
   * Creates a new MessageList for the specified client containing 0
   * or more messages.
   * @param clientId The clientId associated with the MessageList.
   * @param msgs An array of messages to add to the new MessageList.
   */
  public MessageList(UUID clientId, final PlatformMessage ... msgs) {
    // Presized to the message count. Each message goes through add, so a null element throws.
    this(clientId,msgs.length);
    for (PlatformMessage msg : msgs) {
      add(msg);
    }
  }

  /**
   * Examines the MessageList to determine if it contains a message of 
   * the specified class.
   * @param clazz {@link PlatformMessage} class to test for.
   * @return {@code true} if there is at least one message in the list that
   *         matches the specified class.
   */
  public boolean containsMessage(final Class<? extends PlatformMessage> clazz) {

    // Subclasses match too. Nested MessageLists are not searched, unlike getMessage.
    for (PlatformMessage msg : this) {
      if (clazz.isAssignableFrom(msg.getClass())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Examines the MessageList for the specified message type, returning
   * the first instance found.
   * @param <T> The type of message being requested.
   * @param clazz The class object representing the type of the message
   *              being requested.
   *              
   * @return The first instance of the specified {@link PlatformMessage} 
   *         or {@code null} if no message of that type is found.
   */
  @SuppressWarnings("unchecked")
  public <T extends PlatformMessage> T getMessage(final Class<T> clazz) {
    for (PlatformMessage msg : this) {
      // The first match is returned, searching depth-first in list order.
      if (clazz.isAssignableFrom(msg.getClass())) {
        return (T)msg;
      } else if (MessageList.class.isAssignableFrom(msg.getClass())) {
        T ret = ((MessageList)msg).getMessage(clazz);
        if (ret != null) {
          return ret;
        }
      }
    }
    return null;
  }
  
  /**
   * Implementation of MessageList iterator that goes through the list of {@link PlatformMessage}s in the message list 
   * filtering out only the messages that match <T>.  This also recurses through any embedded MessageList(s) that it finds.  
   * This iterator is read only and write operations are not supported.
   * @param messageClass the message to fetch out of the message list
   */
  public <T extends PlatformMessage> Iterator<T> iterator(Class<T> messageClass) {
    // Unlike getMessage, nested lists are always descended into and never returned themselves.
    return new MessageIterator<T>(iterator(), messageClass);
  }

  /**
   * Read only iterator implementation for MessageList. 
  */
  private static class MessageIterator<T extends PlatformMessage> implements Iterator<T> {

    // this is the message that is being targeted
    private final Class<T> messageClass;
    
    // this is the base iterator from message list that would have returned all messages
    private final Iterator<PlatformMessage> iter;
    
    //this is the iterator used when embedded MessageList(s) is being traversed.
    private Iterator<T> mi = null;
    
    /**
     * One-element look-ahead; null means exhausted. This relies on add refusing null messages.
     */
    private T next = null;

    public MessageIterator(final Iterator<PlatformMessage> iter, final Class<T> messageClass) {
      this.messageClass = messageClass;
      this.iter = iter;

      // Primed here so that hasNext is correct before the first call to next.
      next = seek();
    }

    /**
     * Method gets the next message regardless of the level of MessageList embedded.  
     * It traverses all embedded MessageLists and then moves onto the next element in the list
     * when each List has been exhausted.
     * @return the next message T in the message list.
     */
    @SuppressWarnings("unchecked")
    private T seek() {
      // Drain the current nested list before moving on to the outer one.
      if ((mi != null) && mi.hasNext()) {
        //grab the next element in the embedded MessageList
        return mi.next();
      } else {
        //mi is done as well (if it was set).  
        mi = null;
      }

      while (iter.hasNext()) {
        PlatformMessage m = iter.next();

        if (m instanceof MessageList) {
          
          MessageList ml = (MessageList)m;
          // Recursive: each nesting level gets its own filtering iterator.
          mi = ml.iterator(messageClass);
          // A nested list with no matching message is skipped entirely.
          if (mi.hasNext()) {
            //there is an embedded list.
            return mi.next();
          } 
          
          //the message list had no message.  
          mi = null; 
          continue;
        }

        if (messageClass.isAssignableFrom(m.getClass())) {
          return (T)m;
        }
      }
      return null;
    }

    @Override
    public boolean hasNext() {
      return next != null;
    }

    @Override
    public T next() {
      T ret = next;

      if (ret == null) {
        throw new NoSuchElementException();
      }

      // Advance after taking the current element, so that hasNext reflects what remains.
      next = seek();
      return ret;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException("remove not supported");
    }
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
  
  @Override
  public boolean equals(final Object other) {
    // Only another MessageList can be equal, even when the contents match.
    return (other instanceof MessageList) && super.equals(other);
  }

  @Override
  protected PlatformMessage clone(PlatformMessage tmp) {
    // Each element is copied through its own clone, so nested lists copy through MessageList's
    // clone.
    return tmp.clone();
  }
  
  /**
   * Adds a message to the message list. Provides a fail-fast so that any code
   * that tries to add a null message to a message list will not have to wait
   * for an NPE at a point in the code that is hard to figure out.
   * @see AbstractListMessage#add(Object)
   * @param message the message to add.
   * @throws IllegalArgumentException if the message is null.
   */
  @Override
  public boolean add(final PlatformMessage message) {
    if (message == null) {
      throw new IllegalArgumentException("null message not allowed on MessageList!");
    }
    return super.add(message);
  }
}
