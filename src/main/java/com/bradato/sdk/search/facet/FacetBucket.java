package com.bradato.sdk.search.facet;

import com.bradato.sdk.search.Sort;
import com.bradato.sdk.search.query.Query;

import java.io.Serializable;
import java.util.Comparator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The <code>FacetBucket</code> object represents a value and
 * associated count for a facet.
 * 
 *
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({
    // FacetBucket is abstract, so JAXB has to be told which concrete bucket types can appear in
    // its place.
    QueryFacetBucket.class,
    TermFacetBucket.class,
    RangeFacetBucket.class,
    SchemaFieldBucket.class
})
public abstract class FacetBucket implements Cloneable, Serializable {

    /** The serialVersionUID */
    private static final long serialVersionUID = -2463403687371520118L;

    /**
     * The number of entries matched.
     */
    @XmlAttribute
    protected long count = 0;

    /**
     * Create an empty <code>FacetBucket</code>.
     */
    protected FacetBucket() {
    }

    /**
     * Create an <code>FacetBucket</code> object.
     *
     * @param count
     *     The <code>count</code> initial value.
     */
    protected FacetBucket(long count) {
        // No range check is made here, so any long, including a negative one, is stored as given.
        this.count = count;
    }

    /**
     * Get the display version of the value for this facet.
     *
     * @return <code>String</code>
     */
    abstract public String getDisplayValue();

    /**
     * Get the number of entries matched.
     *
     * @return <code>long</code>
     */
    public long getCount() {
        return count;
    }

    /**
     * Set the  number of entries matched.
     *
     * @param count
     *     The new count value.
     */
    public void setCount(long count) {
        this.count = count;
    }

    /**
     * Returns an autoboxed Object as the representation of the actual value of the Bucket.  In many cases, this will be the same as {@link #getDisplayValue()}, but it will not for
     * instance in the case of the {@link SchemaFieldBucket} class.
     *
     * @return <code>Comparable</code>
     */
    abstract public Comparable<?> getSortValue();

    /**
     * Create a filter to only match entries in this facet bucket.
     *
     * @param facet
     *     The fully populated facet information.
     *
     * @return <code>Query</code>
     */
    abstract public Query getQueryFilter(FacetResponse facet);

    /**
     * Compare the value of two <code>FacetBucket</code> objects.
     *
     * @param other
     *     The other key item to compare to.
     *
     * @return
     *     <code>-1</code> if this request is &lt; other request.
     *     <code>0</code> if this request is == other request.
     *     <code>1</code> if this request is &gt; other request.
     */
    abstract public int compareValue(FacetBucket other);

    @Override
    public int hashCode() {
        // Only count takes part in equals, so hashing on the truncated count keeps equal buckets
        // on equal hashes.
        return (int)count;
    }

    @Override
    public boolean equals(Object other) {
        // Only the count is compared. Buckets of any subclass with the same count are equal unless
        // the subclass overrides this.
        if (other instanceof FacetBucket) {
            FacetBucket b = (FacetBucket)other;
            return this.count == b.count;
        } else {
            return false;
        }
    }

    @Override
    public FacetBucket clone() {
        try {
            // This is a field-by-field copy. Count is a primitive, so it is independent; object
            // fields a subclass holds are shared unless the subclass's clone copies them.
            return (FacetBucket)super.clone();
        } catch (CloneNotSupportedException e) {
            // This class implements Cloneable, so this branch is not reached through this class.
            throw new RuntimeException(e);
        }
    }

    /**
     * Compare based on count.
     * The comparator takes and optional value and count sort so that they
     * can be configured independently.
     * 
     *
     */
    static class CountComparator implements Comparator<FacetBucket>, Serializable {


        /** The serialVersionUID */
        private static final long serialVersionUID = -4039092968496463446L;

        /** The sort factor calculated based on sort order. */
        private int countFactor;

        /** The value sort factor calculated based on sort order. */
        private int valueFactor;

        /**
         * Create an empty <code>CountComparator</code>.
         */
        @SuppressWarnings("unused")
        private CountComparator() {
            super();
        }

        /**
         * Create an <code>CountComparator</code> object.
         *
         * @param countOrder count sort order
         * @param valueOrder value sort order
         */
        CountComparator(Sort.SortOrder countOrder, Sort.SortOrder valueOrder) {
            // Any order other than ASCENDING, including null, counts as descending: the factor is
            // -1.
            this.countFactor = countOrder == Sort.SortOrder.ASCENDING ? 1 : -1;
            this.valueFactor = valueOrder == Sort.SortOrder.ASCENDING ? 1 : -1;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(FacetBucket a, FacetBucket b) {
            long diff = a.count - b.count;
            if (diff == 0) {
                // Buckets with equal counts are ordered by value, using the separately configured
                // value order.
                return a.compareValue(b) * valueFactor;
            } else {
                return ((int)diff) * countFactor;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // The result is derived only from the two factors that equals compares, so equal
            // comparators hash alike.
            return countFactor + valueFactor;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof CountComparator) {
                CountComparator c = (CountComparator)o;
                return this.countFactor == c.countFactor && this.valueFactor == c.valueFactor;
            } else {
                return false;
            }
        }

    }

    /**
     * Compare based on value.
     * The comparator takes and optional value and count sort so that they
     * can be configured independently.
     * 
     *
     */
    static class ValueComparator implements Comparator<FacetBucket>, Serializable {


        /** The serialVersionUID */
        private static final long serialVersionUID = -5239666863649049318L;

        /** The sort factor calculated based on sort order. */
        private int countFactor;

        /** The value sort factor calculated based on sort order. */
        private int valueFactor;

        /**
         * Create an empty <code>ValueComparator</code>.
         */
        @SuppressWarnings("unused")
        private ValueComparator() {
            super();
        }

        /**
         * Create an <code>ValueComparator</code> object.
         *
         * @param valueOrder value sort order
         * @param countOrder count sort order
         */
        ValueComparator(Sort.SortOrder valueOrder, Sort.SortOrder countOrder) {
            // As in CountComparator, any order other than ASCENDING, null included, gives -1.
            this.valueFactor = valueOrder == Sort.SortOrder.ASCENDING ? 1 : -1;
            this.countFactor = countOrder == Sort.SortOrder.ASCENDING ? 1 : -1;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int compare(FacetBucket a, FacetBucket b) {
            // Value decides first. Count is only consulted when compareValue reports a tie.
            int diff = a.compareValue(b);
            if (diff == 0) {
                return (int)((a.count - b.count) * countFactor);
            } else {
                return diff * valueFactor;
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            return countFactor + valueFactor;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof ValueComparator) {
                ValueComparator c = (ValueComparator)o;
                return this.countFactor == c.countFactor && this.valueFactor == c.valueFactor;
            } else {
                return false;
            }
        }

    }

}
