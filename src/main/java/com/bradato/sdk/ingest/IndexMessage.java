package com.bradato.sdk.ingest;

import com.bradato.sdk.esb.PlatformMessage;

/**
 * This class defines interfaces shared by messages which include an index message. 
 *
 */
public interface IndexMessage extends PlatformMessage {

    /**
     * Creates an identical duplicate of this IndexMessage.
     */
    @Override
    public IndexMessage clone();
}
