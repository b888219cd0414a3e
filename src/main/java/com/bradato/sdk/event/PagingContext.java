/*
 * Tracks the newest timestamp seen and the ids recorded at exactly that timestamp. Through add, an
 * older timestamp is ignored and a newer one clears the ids. The copy constructor gives the copy
 * its own set, and equals and hashCode compare both fields.
 */
package com.bradato.sdk.event;

import java.io.Serializable;
import java.util.HashSet;

public class PagingContext implements Serializable {

	private long timestamp;
	private HashSet<Long> ids;
	
	public PagingContext() {
		// Starting at -1 means the first add with any timestamp above -1 sets it.
		this.timestamp = -1;
		this.ids = new HashSet<Long>();
	}
	
	public PagingContext(PagingContext copy) {
		this.timestamp = copy.getTimestamp();
		this.ids = new HashSet<Long>(copy.getIds());
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Returns the live set, so changes made by a caller alter this context.
	 */
	public HashSet<Long> getIds() {
		return ids;
	}
	
	public boolean contains(long id) {
		return this.ids.contains(id);
	}
	
	/**
	 * For example, add(10,1) then add(10,2) gives {1,2}, add(12,3) gives {3}, and add(11,4)
	 * changes nothing.
	 */
	public void add(long timestamp, Long id) {
		if(timestamp < this.timestamp) {
			return;
		} else if (timestamp > this.timestamp) {
			this.ids.clear();
			this.timestamp = timestamp;
		}
		if(timestamp == this.timestamp) {
			this.ids.add(id);	
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ids == null) ? 0 : ids.hashCode());
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PagingContext other = (PagingContext) obj;
		if (ids == null) {
			if (other.ids != null)
				return false;
		} else if (!ids.equals(other.ids))
			return false;
		if (timestamp != other.timestamp)
			return false;
		return true;
	}

}
