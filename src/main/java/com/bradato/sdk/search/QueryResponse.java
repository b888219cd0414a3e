package com.bradato.sdk.search;

import com.bradato.sdk.esb.AbstractPlatformMessage;
import com.bradato.sdk.esb.WorkflowQueue;
import com.bradato.sdk.search.facet.FacetResponse;
import com.bradato.util.ObjectUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The response to a query.  QueryResponse contains the matching documents, facets, feedback messages
 * and placements, along with timing information for the query.
 */
public class QueryResponse extends AbstractPlatformMessage implements Serializable {

    /**
     * The feedback name where spelling suggestions will be placed.
     */
    public static final String SPELLCHECK_SUGGESTED = "spellcheck.suggested";
    /**
     * The feedback name where search spell check suggestions with markup will be placed.
     */
    public static final String SPELLCHECK_SUGGESTED_MARKEDUP = "spellcheck.suggested.markedup";
    /**
     * The feedback name where the term count suggestion report will be placed.
     */
    public static final String TERMCOUNTCHECK_REPORT = "termcountcheck.report";

    /**
     * The feedback name where the query statistics information will be placed.
     */
    public static final String STATISTICS_QUERY_INFO = "statistics.query";
    /**
     * The feedback name where the linguistics information will be placed.
     */
    public static final String STATISTICS_LINGUISTICS_INFO = "statistics.linguistics";

    private QueryRequest request;

    private long searchTime = 0;
    private long facetTime = 0;
    private long resultTime = 0;
    private long highlightTime = 0;
    private long workflowTime = 0;


    /**
     * The list fields and documents are never null: they start empty and every setter replaces
     * null with an empty value. Methods below call size() on them without checks.
     */
    private ArrayList<FacetResponse> facets = new ArrayList<>();
    private ArrayList<QueryFeedback> feedback = new ArrayList<>();
    private ArrayList<QueryPlacement> placements = new ArrayList<>();
    private SearchDocumentList documents = new SearchDocumentList();
    private long queryTimestamp = 0;

    protected QueryResponse() {
    }

    public QueryResponse(QueryRequest request) {
        // Static helpers are needed because the call to super must come first, so the null check
        // on request cannot be written as statements before it. A null request gives a null client
        // id and a null workflow queue.
        super(getClientId(request), removeWorkflowQueue(request));
        this.request = request;
    }

    /**
     * This constructor leaves request null, so getSchemaName returns null until setQueryRequest is
     * called.
     */
    public QueryResponse(UUID clientId, WorkflowQueue workflows) {
        super(clientId, workflows);
    }

    /**
     * Gets the name of the schema.
     */
    public String getSchemaName() {
        return request == null ? null : request.getSchemaName();
    }

    /**
     * Convenience method to get the total number of rows that were found in the repository.  This may be different
     * from the number of documents returned.
     */
    public long getTotalRows() {
        // Counts all matches, not the returned page; for example 1200 found while 10 documents
        // come back.
        return documents.getNumberFound();
    }

    public SearchDocumentList getDocuments() {
        return documents;
    }

    public void setDocuments(SearchDocumentList value) {
        this.documents = value != null ? value : new SearchDocumentList();
    }

    public QueryRequest getQueryRequest() {
        return this.request;
    }

    public void setQueryRequest(QueryRequest value) {
        this.request = value;
    }

    public long getWorkflowTime() {
        return this.workflowTime;
    }

    public void setWorkflowTime(long time) {
        this.workflowTime = time;
    }

    /**
     * Returns the value of the message send time property, or -1 if it is not set.
     */
    public long getResponseTime() {
        // Read from the "msgSendTime" message property, with -1 as the default when it is absent.
        return getProperty("msgSendTime", -1);
    }

    public long getSearchTime() {
        return this.searchTime;
    }

    public void setSearchTime(long time) {
        this.searchTime = time;
    }

    public long getFacetTime() {
        return this.facetTime;
    }

    public void setFacetTime(long time) {
        this.facetTime = time;
    }

    public long getResultTime() {
        return this.resultTime;
    }

    public void setResultTime(long time) {
        this.resultTime = time;
    }

    public long getHighlightTime() {
        return this.highlightTime;
    }

    public void setHighlightTime(long time) {
        this.highlightTime = time;
    }

    public long getQueryTimestamp() {
        return this.queryTimestamp;
    }

    public void setQueryTimestamp(long queryTime) {
        this.queryTimestamp = queryTime;
    }

    /**
     * Get a list of the requested facets.
     *
     */
    public List<FacetResponse> getFacets() {
        // The live list is returned, so changes made by the caller affect this response.
        return facets;
    }

    /**
     * Returns the facet with the given name.
     * @param name The name of the facet to return
     * @return The specified facet, or null if the given facet was not in the response
     */
    public FacetResponse getFacet(String name) {
        if (facets.size() == 0 || name == null) {
            return null;
        }

        for (FacetResponse facet : facets) {
            if (name.equals(facet.getName())) {
                return facet;
            }
        }

        return null;
    }

    /**
     * Sets the facets.
     * @param value A List of FacetResponses
     */
    public void setFacets(List<FacetResponse> value) {
        // The given list is copied, so later changes to it do not reach this response; null gives
        // an empty list.
        facets = value != null ? new ArrayList<FacetResponse>(value) : new ArrayList<FacetResponse>();
    }

    /**
     * Sets the facets.
     * @param value A list of FacetResponses
     */
    public void setFacets(FacetResponse... value) {
        // Null elements in the array are kept; only a null array becomes an empty list.
        if (value != null) {
            ArrayList<FacetResponse> newFacets = new ArrayList<>(value.length);
            for (FacetResponse facet : value) {
                newFacets.add(facet);
            }
            facets = newFacets;
        } else {
            facets = new ArrayList<FacetResponse>();
        }
    }

    /**
     * Gets a list of the placements requested in the query.
     */
    public List<QueryPlacement> getPlacements() {
        return this.placements;
    }

    public void setPlacements(List<QueryPlacement> value) {
        this.placements = value != null ? new ArrayList<QueryPlacement>(value) : new ArrayList<QueryPlacement>();
    }

    public void addPlacement(QueryPlacement value)
    {
        this.placements.add(value);
    }

    /**
     * Gets a list of the feedback messages from the query processor or the query stages.
     *
     * @return A list of feedback messages
     */
    public List<QueryFeedback> getFeedback() {
        return this.feedback;
    }

    public void setFeedback(List<QueryFeedback> value) {
        this.feedback = value != null ? new ArrayList<QueryFeedback>(value) : new ArrayList<QueryFeedback>();
    }

    /**
     * Gets the feedback messages with given message name.
     * @param messageName The name of feedback messages to get.
     * @return  The list of `QueryFeedback` objects with `QueryFeedback.messageName` equals <code>messageName</code>
     */
    public List<QueryFeedback> getFeedbackByMessageName(String messageName) {
        // A new list is always returned, empty when nothing matches, and adding to it does not
        // change this response.
        List<QueryFeedback> messages = new ArrayList<>();
        if (this.feedback.size() == 0) {
            return messages;
        }
        // messageName must not be null once any feedback exists, since equals is called on it.
        for (QueryFeedback message : this.feedback) {
            if (messageName.equals(message.getMessageName())) {
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * Adds a feedback message.
     * @param message A new feedback message.
     * @return <code>message</code> itself, or null if <code>message</code> is null.
     */
    public QueryFeedback addFeedback(QueryFeedback message) {
        // A null message is not stored; it is handed back as is.
        if (message != null) feedback.add(message);
        return message;
    }

    /**
     * Adds a list of feedback messages.
     * @param feedbackMessages A list of feedback messages.
     */
    public void addFeedback(List<QueryFeedback> feedbackMessages) {
        if (feedbackMessages == null || feedbackMessages.size() == 0)
            return;
        for (QueryFeedback message : feedbackMessages)
            addFeedback(message);
    }

    /**
     * Adds a list of feedback messages.
     * @param feedbacks A list of feedback messages.
     */
    public void addFeedback(QueryFeedback ... feedbacks) {
        if (feedbacks == null || feedbacks.length == 0)
            return;
        for (QueryFeedback message : feedbacks)
            addFeedback(message);
    }

    /**
     * Adds a feedback message to this response with given name and text.
     * @param stageName      The name of stage created the feedback message.
     * @param messageName    The name of the feedback message.
     * @param messageText    The feedback message.
     * @return The created feedback message.
     */
    public QueryFeedback addFeedback(String stageName, String messageName, String messageText) {
        return (addFeedback(stageName, messageName, messageText, null));
    }

    /**
     * Adds a feedback message to this response with given name, text and property map
     * @param stageName      The name of stage created the feedback message.
     * @param messageName    The name of the feedback message.
     * @param messageText    The feedback message.
     * @param messageColProperties   The collection properties map for the feedback message.
     * @return The created feedback message.
     */
    public QueryFeedback addFeedback(String stageName, String messageName, String messageText, Map<String, Object> messageColProperties) {
        // The three-argument form reaches here with null properties.
        return addFeedback(new QueryFeedback(stageName, messageName, messageText, messageColProperties));
    }

    @Override
    public int hashCode() {
        // Only request and documents are hashed, a subset of what equals compares, so responses
        // that are equal still get the same hash. Timing fields take part in neither.
        int hash = super.hashCode();
        hash = ObjectUtils.hashCode(hash, request);
        hash = ObjectUtils.hashCode(hash, documents);
        return hash;
    }

    @Override
    public boolean equals(Object other) {
        if ((other instanceof QueryResponse) && super.equals(other)) {
            QueryResponse o = (QueryResponse) other;
            // The casts pick the Object overload of ObjectUtils.equals for the lists.
            return ObjectUtils.equals(this.request, o.request) &&
                    ObjectUtils.equals((Object) this.facets, (Object) o.facets) &&
                    ObjectUtils.equals((Object) this.feedback, (Object) o.feedback) &&
                    ObjectUtils.equals((Object) this.placements, (Object) o.placements) &&
                    ObjectUtils.equals(this.documents, o.documents);
        }
        return false;
    }

    @Override
    protected StringBuilder toString(StringBuilder buffer) {
        buffer = super.toString(buffer);
        toString(buffer, " searchTime:", searchTime, 0L);
        toString(buffer, " facetTime:", facetTime, 0L);
        toString(buffer, " resultTime:", resultTime, 0L);
        toString(buffer, " highlightTime:", highlightTime, 0L);
        toString(buffer, " workflowTime:", workflowTime, 0L);
        toString(buffer, " queryTimestamp:", queryTimestamp, 0L);
        toString(buffer, " request:", request);
        // Empty lists are left out of the text, while timings, request and documents are always
        // passed to the helpers.
        if (feedback.size() !=0 )           toString(buffer, " feedback:", feedback);
        if (placements.size() != 0)         toString(buffer, " placements:", placements);
        if (facets.size() != 0)             toString(buffer, " facets:", facets);
        toString(buffer, " documents:", documents);

        return buffer;
    }

    @Override
    public QueryResponse clone() {
        // Request, facets, feedback and placements are replaced with the results of clone calls
        // rather than shared with this response.
        QueryResponse clone = (QueryResponse) super.clone();
        clone.request = this.request != null ? this.request.clone() : null;
        // The new list is sized to the source so it does not grow while copying.
        clone.facets = new ArrayList<FacetResponse>(facets.size());
        if (facets.size() != 0) {
            for (FacetResponse f : this.facets) {
                clone.facets.add(f.clone());
            }
        }
        clone.feedback = QueryFeedback.clone(this.feedback);
        clone.placements = QueryPlacement.clone(this.placements);
        return clone;
    }

    private static UUID getClientId(QueryRequest request) {
        return request == null ? null : request.getClientId();
    }

    private static WorkflowQueue removeWorkflowQueue(QueryRequest request) {
        return request == null ? null : request.removeWorkflowQueue();
    }
}
