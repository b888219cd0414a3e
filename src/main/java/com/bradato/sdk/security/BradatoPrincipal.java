package com.bradato.sdk.security;

import com.bradato.util.ObjectUtils;

import java.io.Serializable;

/**
 * A security principal, such as a user, identified by its name.
 */
public class BradatoPrincipal implements Serializable, Cloneable {

    private static final long serialVersionUID = 4475520622049637305L;

    private final String name;

    /**
     * @param name the name of the principal.
     */
    public BradatoPrincipal(String name) {
        this.name = name;
    }

    @Override
    public int hashCode() {
        // Hashes by name only, matching equals; a null name hashes to 0.
        return ObjectUtils.hashCode(name);
    }

    @Override
    public boolean equals(Object other) {
        // Two principals whose names are both null are equal.
        return other instanceof BradatoPrincipal && ObjectUtils.equals(name, ((BradatoPrincipal)other).name);
    }

    /**
     * @return the name.
     */
    @Override
    public String toString() {
        // A null name prints as "null".
        return String.valueOf(name);
    }

    @Override
    public BradatoPrincipal clone() {
        try {
            // A shallow copy that shares the name string.
            return (BradatoPrincipal)super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable, because the class implements Cloneable.
            throw new RuntimeException(e);
        }
    }
}
