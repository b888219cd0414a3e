package com.bradato.sdk.esb;

import java.io.Serializable;

/**
 * An element of the history of a {@link PlatformMessage}, recording a step the message has been
 * through. History elements travel with the message, so they must be Serializable.
 */
public interface MessageHistory extends Serializable {
}
