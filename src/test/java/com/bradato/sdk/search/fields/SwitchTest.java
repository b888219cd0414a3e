/*
 * Checks that a cloned Switch equals its source but owns its case list. A case added to the copy
 * leaves the original's text unchanged.
 */
package com.bradato.sdk.search.fields;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SwitchTest {

    @Test
    void cloneOwnsItsCases() {
        Switch colors = new Switch(new StoredField("color"), new Constant(1), new Constant("RED"), new Constant("WHITE"));
        Switch copy = (Switch) colors.clone();
        assertEquals(colors, copy);
        copy.addCase(new Constant(2), new Constant("GREEN"));
        assertEquals("SWITCH(color WHEN INTEGER(1) THEN \"RED\" ELSE \"WHITE\")", colors.toString());
    }
}
