/*
 * Holds a QueryRequest together with streaming settings: connect timeout, buffer size, document
 * streaming mode, facet streaming and keep-alive ping frequency. The single-argument constructor,
 * the mode-only constructor and setQueryRequest derive facet streaming from the request, while the
 * three-argument constructor takes the flag as given. The derivation only ever sets the flag to
 * true, so a later setStreamFacets call is the only way to turn it off.
 */
package com.bradato.sdk.search;

import com.bradato.sdk.search.facet.FacetRequest;

import java.util.List;

/**
 * A query request wrapper with additional fields for streaming query results.
 */

public class StreamingQueryRequest {

  /**
   * Describes the different ways in which documents are streamed
   */
  public enum DocumentStreamingMode {
    /**
     * Streams no documents; this is the field default and the mode used by the constructors that
     * take no mode argument.
     */
    NONE,

    /**
     * Streams just document IDs. Returned documents only have the .id field set.
     */
    DOCUMENT_IDS_ONLY,

    /**
     * Streams back the full documents
     */
    FULL_DOCUMENTS,
  }

  private QueryRequest queryRequest;

  // 1 minute in milliseconds
  private long connectTimeout = 60 * 1000L;
  /**
   * 16 * 1024 = 16384.
   */
  private int bufferSize = 16 * 1024;
  private DocumentStreamingMode documentStreamingMode = DocumentStreamingMode.NONE;
  private boolean streamFacets = false;
  private long keepAlivePingFrequency = 0L;

  public StreamingQueryRequest(QueryRequest queryRequest) {
    this(queryRequest, DocumentStreamingMode.NONE);
  }

  /**
   * Uses streamFacets exactly as passed, with no derivation from the request's facets.
   */
  public StreamingQueryRequest(QueryRequest queryRequest, DocumentStreamingMode documentStreamingMode, boolean streamFacets) {
    this.queryRequest = queryRequest;
    this.documentStreamingMode = documentStreamingMode;
    this.streamFacets = streamFacets;
  }

  public StreamingQueryRequest(QueryRequest queryRequest, boolean streamFacets) {
    this(queryRequest, DocumentStreamingMode.NONE, streamFacets);
  }

  public StreamingQueryRequest(QueryRequest queryRequest, DocumentStreamingMode documentStreamingMode) {
    this.queryRequest = queryRequest;
    this.documentStreamingMode = documentStreamingMode;
    setFacetStreamingModeBasedOnQueryRequest();
  }

  public long getConnectTimeout() {
    return connectTimeout;
  }

  public int getBufferSize() {
    return bufferSize;
  }

  public DocumentStreamingMode getDocumentStreamingMode() {
    return documentStreamingMode;
  }

  public boolean isStreamFacets() {
    return streamFacets;
  }

  public long getKeepAlivePingFrequency() {
    return keepAlivePingFrequency;
  }

  public void setConnectTimeout(long connectTimeout) {
    this.connectTimeout = connectTimeout;
  }

  public void setBufferSize(int bufferSize) {
    this.bufferSize = bufferSize;
  }

  public void setDocumentStreamingMode(DocumentStreamingMode documentStreamingMode) {
    this.documentStreamingMode = documentStreamingMode;
  }

  public void setStreamFacets(boolean streamFacets) {
    this.streamFacets = streamFacets;
  }

  public void setKeepAlivePingFrequency(long keepAlivePingFrequency) {
    this.keepAlivePingFrequency = keepAlivePingFrequency;
  }

  public QueryRequest getQueryRequest() {
    return queryRequest;
  }

  public void setQueryRequest(QueryRequest queryRequest) {
    this.queryRequest = queryRequest;
    setFacetStreamingModeBasedOnQueryRequest();
  }

  private void setFacetStreamingModeBasedOnQueryRequest() {
    // A null request leaves streamFacets as it was.
    if (queryRequest == null) {
      return;
    }

    List<FacetRequest> queryFacets = queryRequest.getFacets();

    // Facet streaming is turned on either by listed facets or by an active facet finder. For
    // example, no facets with finder mode not OFF and a count of 5 gives true. With a count of 0,
    // the flag stays unchanged.
    if ((queryFacets != null) && (queryFacets.size() > 0)) {
      this.streamFacets = true;
    } else if ((queryRequest.getFacetFinderMode() != QueryRequest.FacetFinderMode.OFF) && (queryRequest.getFacetFinderCount() > 0)) {
      this.streamFacets = true;
    }
  }

}
