/*
 * Checks dotted message ids: numbering, numeric order, grouped ids, refused input, the shared
 * invalid id, and cloning, equality and hashing.
 */
package com.bradato.sdk.esb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class MessageIdTest {

    @Test
    void childrenAndSiblingsNumberAndSortLikeDottedParts() {
        MessageId parent = MessageId.valueOf("1.2");
        // Children number from 1 and are counted on the parent; the sibling after 1.2.2 is 1.2.3.
        MessageId first = parent.addChild();
        MessageId second = parent.addChild();
        assertEquals("1.2.1", first.toString());
        assertEquals("1.2.2", second.toString());
        assertEquals(2, parent.getNumberOfChildren());
        assertEquals("1.2.3", second.createNextSibling().toString());
        assertTrue(parent.isParentOf(second) && !first.isParentOf(second));
        assertTrue(parent.compareTo(first) < 0 && first.compareTo(MessageId.valueOf("1.3")) < 0);
        // Parts compare as numbers: 1.9 sorts before 1.10.
        assertTrue(MessageId.valueOf("1.9").compareTo(MessageId.valueOf("1.10")) < 0);

        GroupedMessageId grouped = new GroupedMessageId("g");
        grouped.addChild();
        GroupedMessageId child = grouped.addChild();
        // A grouped id prints group, comma, parts; the group counts for equality.
        assertEquals("g,1.2", child.toString());
        assertEquals(child, new GroupedMessageId("g", new int[] {1, 2}));
        assertNotEquals(child, new GroupedMessageId("h", new int[] {1, 2}));
    }

    @Test
    void badTextAndTheInvalidIdAreRefused() {
        // Empty or negative parts, and a part index beyond the parts, are refused.
        assertThrows(IllegalArgumentException.class, () -> MessageId.valueOf("1..2"));
        assertThrows(IllegalArgumentException.class, () -> MessageId.valueOf("1.-2"));
        assertThrows(IllegalArgumentException.class, () -> new MessageId(1).getPart(1));
        // Empty text yields the shared invalid id, whose clone is itself and which can have no
        // child or sibling.
        MessageId invalid = MessageId.valueOf("");
        assertSame(MessageId.invalidMessageId(), invalid);
        assertSame(invalid, invalid.clone());
        assertThrows(IllegalStateException.class, invalid::addChild);
        assertThrows(IllegalStateException.class, invalid::createNextSibling);

        MessageId id = MessageId.valueOf("3.4");
        id.addChild();
        // The clone copies the parts array and child count: editing it leaves 3.4 intact, and its
        // next child is 3.9.2 because 3.4 already had one.
        MessageId copy = id.clone();
        copy.getParts()[1] = 9;
        assertEquals("3.4", id.toString());
        assertEquals("3.9.2", copy.addChild().toString());
    }

    @Test
    void equalIdsHashAlikeAfterAddChild() {
        // The child count is left out of equality and hash, so 1.2 with a child is found by a
        // fresh 1.2.
        MessageId id = MessageId.valueOf("1.2");
        id.addChild();
        Set<MessageId> seen = new HashSet<>();
        seen.add(id);
        assertTrue(seen.contains(MessageId.valueOf("1.2")));
        assertFalse(seen.contains(MessageId.valueOf("1.2.1")));
    }

    @Test
    void groupedAndPlainIdsWithTheSamePartsDiffer() {
        // Plain and grouped ids with equal parts differ, and the TreeSet keeps both groups since
        // they compare unequal.
        GroupedMessageId grouped = new GroupedMessageId("g", new int[] {1, 2});
        assertNotEquals(new MessageId(1, 2), grouped);
        Set<MessageId> sorted = new TreeSet<>();
        sorted.add(grouped);
        sorted.add(new GroupedMessageId("h", new int[] {1, 2}));
        assertEquals(2, sorted.size());
    }
}
