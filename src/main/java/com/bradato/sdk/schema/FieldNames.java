package com.bradato.sdk.schema;

/**
 * Constants for common field names
 */
public class FieldNames {
	// Private fields start with a '.'.  These should not be serialized to clients
	/** Universal ID */
	public static final String ID = ".id";
	/** Index zone */
	public static final String ZONE = ".zone";
	/** Numerical search score */
	public static final String SCORE = ".score";
	/** Used to add a random value to each document at index time */
	public static final String RANDOM_SORT = ".random";
	/** The number of times fetching the document has been tried. */
	public static final String FT_RETRY_COUNT = ".ftRetryCount";

	/**
	 * Same value as CONTENT. Schema starts each instance with this as its default search field,
	 * which a null, "*" or full-width asterisk field name resolves to. It has no leading '.', so
	 * it is not private even though it sits in this group. Schema.addField rejects any name
	 * starting with '.', so the private names here can never be declared as schema fields.
	 * Schema.getField answers only ID and FIELD_NAMES with built-in definitions and returns null
	 * for the rest.
	 */
	public static final String DEFAULT_SEARCH_FIELD = "content";

	// Not private
	/** Document title */
	public static final String TITLE = "title";
	/** Document language */
	public static final String LANGUAGE = "language";
	/** Document languages (may be multi-valued) */
	public static final String LANGUAGES = "languages";
	/** Document date */
	public static final String DATE = "date";
	/** Document source URI (before retrieval) */
	public static final String SOURCEURI = "sourceuri";
	/** Document text content */
	public static final String TEXT = "text";
	/** Document content */
	public static final String CONTENT = "content";
	/** Document XML DOM */
	public static final String XML_DOM = "xmldom";
	/** Path in retrieval */
	public static final String SOURCEPATH = "sourcepath";
	/** Filename (without path) */
	public static final String FILENAME = "filename";
	/** Document type (word document, page of a word document, slide of a powerpoint presentation...) */
	public static final String DOCTYPE = "doctype";
	/** Document type of parent document */
	public static final String PARENT_DOCTYPE = "parentdoctype";
	/** Document categories and confidences */
	public static final String CATEGORY = "cat";
	/** Document sentiment (is it good or bad)*/
	public static final String SENTIMENT = "sentiment";
	/** Document concepts and confidences */
	public static final String CONCEPTS = "concepts";
	/** People named in the document */
	public static final String PEOPLE = "people";
	/** Organizations named in the document */
	public static final String ORGANIZATIONS = "orgs";
	/** MIME type */
	public static final String MIME_TYPE = "mimetype";
	/** MIME type of parent document */
	public static final String PARENT_MIME_TYPE = "parentmimetype";
	/** Retrieval specific content data pointer */
	public static final String CONTENT_POINTER = "bytes";

	/** Document uri */
	public static final String URI = "uri";
	/** Document hostname */
	public static final String HOSTNAME = "hostname";
	/** Document encoding */
	public static final String ENCODING = "encoding";
	/** Score explain for search result */
	public static final String SCORE_EXPLAIN = "score.explain";
	/** Document size */
	public static final String SIZE = "size";

	/** ID of parent document */
	public static final String PARENT_ID = "parentid";
	/** ID of progenator document */
	public static final String PROGENATOR_ID = "progenatortid";
	/** ID's of all ancestor documents */
	public static final String ANCESTOR_IDS = "ancestorids";
	/** ID's of this document, all ancestors and all references to this and ancestors */
	public static final String LINEAGE_IDS = "lineageids";

	/** Generic position field for anything */
	public static final String POSITION = "position";
	/** Generic latitude field for geo locations */
	public static final String LATITUDE = "latitude";
	/** Generic longitude field for geo locations */
	public static final String LONGITUDE = "longitude";

	/** Path to matching child documents */
	public static final String CHILD_PATH = "childpath";

    /** The field names contained in a document. */
    public static final String FIELD_NAMES = ".fields";

    /** The number of subqueries a join query has */
    @Deprecated
	public static final String JOIN_CHILDREN_COUNT = ".joinChildrenCount";

    /** The clause name assigned to the subquery */
    public static final String JOIN_CLAUSE_NAME = ".joinClauseName";

    /** The engine the document came from */
    public static final String SOURCE_ENGINE="engine";
    /** The connector which processed this document */
    public static final String CONNECTOR_TYPE="connectortype";

	/** Status of the document in the source engine */
	public static final String DOC_STATUS = "docstatus";

  /** Error message logged while converting the document */
  public static final String CONVERSION_ERROR = "conversionError";

  /** Error code returned while converting the document */
  public static final String CONVERSION_ERROR_CODE = "conversionErrorCode";

	/** Used to log the path of the converted document file */
	public static final String CONVERTED_FILE_PATH = "convertedfilepath";

	/** Number of child documents contained in a parent doc */
	public static final String CHILD_COUNT = "childcount";

	/** 0 based position in the childcount of the document */
	public static final String CHILD_INDEX = "childindex";

	/** Field used to represent entire tables */
	public static final String TABLE = "table";

	/** Optional search result teaser */
	public static final String TEASER = "teaser";

	/** Anchor text */
	public static final String ANCHOR_TEXT = "anchortext";

	/** How many links to a doc */
	public static final String LINK_COUNT = "linkcount";

	/** Link score multiplier */
	public static final String LINK_FACTOR = "linkfactor";

	/** Fields which may be candidates for duplicates */
	public static final String DUPLICATES = "duplicates";

	/** Hash of the content. */
	public static final String CHECKSUM = "checksum";

	/** Object content, stored as JSON */
	public static final String JSON = "json";

	// Stage progress
	public static final String PROCESSING_FEEDBACK_LEVEL = "processing.feedback.level";
	/**
	 * These names contain dots but do not start with one, so they are ordinary, non-private fields
	 * and Schema.addField accepts them. They are sent to clients like any other field.
	 */
	public static final String PROCESSING_FEEDBACK_MESSAGE = "processing.feedback.message";
	public static final String PROCESSING_FEEDBACK_COMPONENT = "processing.feedback.component";
	/**
	 * The stored name ends in "code", not "error.code", so readers must match on this value rather
	 * than on the constant's name.
	 */
	public static final String PROCESSING_FEEDBACK_ERROR_CODE = "processing.feedback.code";

	/**
	 * Names of the static fields of a document.
	 */
	public static final String STATIC_FIELD_NAME = ".staticfields";

 }
