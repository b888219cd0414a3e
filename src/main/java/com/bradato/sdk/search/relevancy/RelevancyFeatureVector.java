package com.bradato.sdk.search.relevancy;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The relevancy features computed for a search result: named scores in the order they were
 * added. A name may occur more than once.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class RelevancyFeatureVector implements Cloneable {

    /**
     * Never null and always of the same size; entry i of each holds feature i.
     */
    @XmlElement(name = "name")
    private ArrayList<String> names;
    @XmlElement(name = "value")
    private ArrayList<Float> values;

    /**
     * Constructor required for JAXB.
     */
    @SuppressWarnings("unused")
    private RelevancyFeatureVector() {
        // Delegating keeps both lists non-null even before JAXB fills them.
        this(0);
    }

    /**
     * Creates an empty vector.
     *
     * @param capacity the number of features expected.
     */
    public RelevancyFeatureVector(int capacity) {
        this.names = new ArrayList<>(capacity);
        this.values = new ArrayList<>(capacity);
    }

    /**
     * Appends a feature.
     */
    public void addFeature(String name, float value) {
        // Both lists grow together, which keeps entry i of each paired. Neither a repeated name
        // nor a null name is rejected.
        names.add(name);
        values.add(value);
    }

    /**
     * @return the number of features.
     */
    public int size() {
        // The size of names stands for both lists, because they always grow together.
        return names.size();
    }

    public String getFeatureName(int index) {
        return names.get(index);
    }

    public float getFeatureValue(int index) {
        // The index must lie in [0, size()); otherwise ArrayList throws IndexOutOfBoundsException.
        return values.get(index);
    }

    @Override
    public int hashCode() {
        // Float hashes by bit pattern, as Float.equals compares, so vectors that differ only by
        // 0.0 against -0.0 are unequal.
        return names.hashCode() * 31 + values.hashCode();
    }

    /**
     * Equal when both hold the same names and values in the same order. Values compare as Float
     * does, so NaN equals NaN.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof RelevancyFeatureVector) {
            RelevancyFeatureVector o = (RelevancyFeatureVector) other;
            return names.equals(o.names) && values.equals(o.values);
        }
        return false;
    }

    /**
     * For example "bm25=1.5, freshness=0.25".
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i != 0) {
                buffer.append(", ");
            }
            // Values print with Float.toString, so 0.25f gives 0.25 and 1e-5f gives 1.0E-5.
            buffer.append(names.get(i)).append('=').append(values.get(i));
        }
        return buffer.toString();
    }

    @Override
    public RelevancyFeatureVector clone() {
        try {
            RelevancyFeatureVector clone = (RelevancyFeatureVector) super.clone();
            // Strings and Floats are immutable, so new lists make the copy independent.
            clone.names = new ArrayList<>(names);
            clone.values = new ArrayList<>(values);
            return clone;
        } catch (CloneNotSupportedException e) {
            // This cannot happen, since the class implements Cloneable.
            throw new RuntimeException(e);
        }
    }
}
