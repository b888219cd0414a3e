package com.bradato.sdk.esb;

/**
 * Marker interface for platform message classes that should persist from Cycle to Cycle. 
 * 
 *
 */
public interface PersistsThroughCycles extends PlatformMessage {
}
