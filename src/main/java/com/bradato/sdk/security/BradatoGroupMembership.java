package com.bradato.sdk.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The groups a principal belongs to, in order.
 */
public class BradatoGroupMembership implements Serializable, Cloneable {

    private static final long serialVersionUID = -2981226367493768712L;

    /**
     * Never null.
     */
    private ArrayList<String> groups;

    /**
     * @param groups the names of the groups.
     */
    public BradatoGroupMembership(String... groups) {
        // The copy keeps later changes to the caller's array out of the list. Passing no arguments
        // gives no groups; a null array makes Arrays.asList throw NullPointerException.
        this.groups = new ArrayList<>(Arrays.asList(groups));
    }

    @Override
    public int hashCode() {
        return groups.hashCode();
    }

    /**
     * Equal when both hold the same groups in the same order.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof BradatoGroupMembership && groups.equals(((BradatoGroupMembership)other).groups);
    }

    /**
     * For example "[staff, admins]".
     */
    @Override
    public String toString() {
        return groups.toString();
    }

    /**
     * The copy has its own list of groups.
     */
    @Override
    public BradatoGroupMembership clone() {
        try {
            BradatoGroupMembership clone = (BradatoGroupMembership)super.clone();
            // Strings are immutable, so a new list makes the copy independent.
            clone.groups = new ArrayList<>(groups);
            return clone;
        } catch (CloneNotSupportedException e) {
            // This cannot happen, since the class implements Cloneable.
            throw new RuntimeException(e);
        }
    }
}
