package com.bradato.sdk.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The access control list of a document: the keys of the principals and groups allowed to see it,
 * and of those denied. Instances are immutable, so documents and their copies may share them.
 */
public final class BradatoAcl implements Serializable {

    private static final long serialVersionUID = -1851806811553130853L;

    /**
     * Never null and unmodifiable.
     */
    private final List<String> allow;
    private final List<String> deny;

    /**
     * @param allow the keys allowed access, or null for none.
     * @param deny the keys denied access, or null for none.
     */
    public BradatoAcl(Collection<String> allow, Collection<String> deny) {
        this.allow = copy(allow);
        this.deny = copy(deny);
    }

    private static List<String> copy(Collection<String> keys) {
        // The keys are copied, so later changes to the caller's collection do not reach the list.
        // Order and duplicates are kept, and null gives the same empty list as an empty
        // collection.
        return keys != null ? Collections.unmodifiableList(new ArrayList<>(keys)) : Collections.<String>emptyList();
    }

    @Override
    public int hashCode() {
        // Order matters: allow [a, b] and allow [b, a] give unequal ACLs.
        return allow.hashCode() * 31 + deny.hashCode();
    }

    /**
     * Equal when both lists hold the same keys in the same order.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof BradatoAcl) {
            BradatoAcl o = (BradatoAcl)other;
            return allow.equals(o.allow) && deny.equals(o.deny);
        }
        return false;
    }

    /**
     * For example "allow=[alice, staff] deny=[bob]".
     */
    @Override
    public String toString() {
        return "allow=" + allow + " deny=" + deny;
    }
}
