package com.bradato.sdk.search;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A simple list that is filled with SearchDocument instances and that carries some additional information about the size of the overall result set.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class SearchDocumentList implements Iterable<SearchDocument>, Externalizable {
	/**
	 * Externalizable extends Serializable, so this id still governs class compatibility in object
	 * streams.
	 */
	private static final long serialVersionUID = 5475366035012296883L;

	@XmlElement(name="document")
    private List<SearchDocument> documents;

    /**
     * numFound may exceed size(); for example 1200 found while 10 documents are held.
     */
    @XmlAttribute
	private long numFound = 0;
    /**
     * The index of the first document in the list.  For example, if offset=5 and there are 15 documents returned, these documents would be the 6th-20th documents.
     */
    @XmlAttribute
	private long offset = 0;
    @XmlAttribute
	private float maxScore = 0.0f;
	
	/**
	 * Creates a new instance with an initial size of 10.
	 */
	public SearchDocumentList() {
		// Externalizable needs this public no-arg constructor to create an instance before
		// readExternal fills it.
		this(10);
	}
	
	/**
	 * Creates a new instance with an initial size corresponding to the parameter {@code initialSize}.
	 */
	public SearchDocumentList(int initialSize) {
		this.documents = new ArrayList<>(initialSize);
	}
	
	/**
	 * get the offset
	 * @return The offset of the first document in the list.
	 */
    public long getOffset() {
        return this.offset;
    }
    /**
     * Set the offset for this result list.
     * 
     * @param value the new offset value.
     */
    public void setOffset(long value) {
    	this.offset = value;
    }
    
    /**
     * Returns the total number of documents found.  This value may be larger than the number of documents returned.
     * @return The total number of documents found.
     */
    public long getNumberFound() {
    	return this.numFound;
    }

    /**
     * Set the total number of documents that are found.
     * @param nf the total number of documents found, not just the number requested.
     */
    public void setNumberFound(long nf) {
    	this.numFound = nf;
    }

    /**
     * Set the maximum score of all documents
     * @param value the max score
     */
    public void setMaxScore(float value) {
    	this.maxScore = value;
    }
    
    /**
     * Returns the number of documents contained in this list.
     * @return The number of documents contained in this list.
     */
    public int size() {
        return this.documents.size();
    }
    
    /**
     * Returns the SearchDocument at the given {@code index} in this list.
     * @param index The index of the document
     * @return The requested document
     */
    public SearchDocument get(int index) {
    	return this.documents.get(index);
    }
    /**
     * Convenience method to allow this class to be sequentially iterated.  For random access, {@code get(int)} can be used.
     *
     * @return an iterator that returns the documents one at a time.
     */
    @Override
    public Iterator<SearchDocument> iterator() {
    	return this.documents.iterator();
    }
    
    /**
     * Adds a document to the list.
     * @param value The document to add
     */
    public void add(SearchDocument value) {
    	// Null documents are dropped, so every element is non-null and getDocument can call getId
    	// on each without checks.
    	if (value != null) {
    		this.documents.add(value);
    	}
    }
    
    /**
     * Clears all the documents from the list.
     */
    public void clear() {
    	this.documents.clear();
    }
    
	public float getMaxScore() {
		return this.maxScore;
	}
	
	public boolean containsDocument(String docID) {
		return getDocument(docID) != null;
	}

	public SearchDocument getDocument(String id) {
		// Linear scan that returns the first match. A document without a single .id reports "", so
		// an empty id matches the first such document.
		if (id == null || this.documents.size() == 0) {
			return null;
		} else {
			for (SearchDocument d : this) {
				if (id.equals(d.getId())) {
					return d;
				}
			}
			return null;
		}
	}

	@Override
	public int hashCode() {
		// Only documents are hashed; equals also compares numFound and offset, and neither method
		// looks at maxScore.
		return this.documents.hashCode();
	}
	
	@Override
	public boolean equals(Object other) {
		if (other instanceof SearchDocumentList) {
			SearchDocumentList o = (SearchDocumentList)other;
			return this.numFound == o.numFound &&
					this.offset == o.offset &&
					this.documents.equals(o.documents);
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
	    StringBuilder buffer = new StringBuilder();
	    buffer.append("{\"numberFound\":").append(this.numFound);
        buffer.append(", \"offset\":").append(this.offset);
        buffer.append(", \"maxScore\":").append(this.maxScore);
        buffer.append(", \"documents\":[");
	    String prefix = "";
	    for (SearchDocument doc : this.documents) {
	        buffer.append(prefix);
	        buffer.append(doc);
	        prefix = ", ";
	    }
        buffer.append("]}");
        return buffer.toString();
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException {
		// Field order must match writeExternal: numFound, offset, maxScore, document count, then
		// each document. Documents are appended to whatever the list already holds.
		this.numFound = in.readLong();
		this.offset = in.readLong();
		this.maxScore = in.readFloat();
		
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
		    SearchDocument doc = new SearchDocument();
		    doc.readExternal(in);
		    add(doc);
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(this.numFound);
		out.writeLong(this.offset);
		out.writeFloat(this.maxScore);

		out.writeInt(this.documents.size());
		for (int i = 0; i < this.documents.size(); i++) {
			this.documents.get(i).writeExternal(out);
		}
	}
}
