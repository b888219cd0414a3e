/*
 * Checks message lists that hold messages and nested lists under one client id: lookup and
 * filtered iteration reach into nested lists, containment looks only at direct members, and clones
 * copy messages.
 */
package com.bradato.sdk.esb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaResponse;
import com.bradato.sdk.search.QueryResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MessageListTest {

    /**
     * A fixed client id so the clone's id can be compared.
     */
    private static final UUID CLIENT = new UUID(1, 2);

    @Test
    void messagesAreFoundAndIteratedByClassThroughNestedLists() {
        SchemaResponse a = new SchemaResponse(new Schema("a"));
        SchemaResponse b = new SchemaResponse(new Schema("b"));
        QueryResponse query = new QueryResponse(CLIENT, null);
        MessageList nested = new MessageList(CLIENT, query, b);
        // Order of members: a, an empty list, the nested list with query and b, then c.
        MessageList list = new MessageList(CLIENT, a, new MessageList(CLIENT), nested);
        list.add(new SchemaResponse(new Schema("c")));

        // getMessage finds the query inside the nested list and returns a, the first schema
        // response, before b.
        assertSame(query, list.getMessage(QueryResponse.class));
        assertSame(a, list.getMessage(SchemaResponse.class));
        // containsMessage sees only direct members, so the nested query is missed while the lists
        // count.
        assertFalse(list.containsMessage(QueryResponse.class));
        assertTrue(list.containsMessage(MessageList.class));
        List<String> names = new ArrayList<>();
        list.iterator(SchemaResponse.class).forEachRemaining(r -> names.add(r.getSchema().getName()));
        assertEquals(List.of("a", "b", "c"), names);

        // The clone equals the original but holds copies of its messages and keeps the client id.
        MessageList copy = (MessageList) list.clone();
        assertEquals(list, copy);
        assertNotSame(query, copy.getMessage(QueryResponse.class));
        assertEquals(CLIENT, copy.getClientId());
    }

    @Test
    void listsRefuseNullAndTheFilteredIteratorIsReadOnly() {
        MessageList list = new MessageList(CLIENT, new MessageList(CLIENT));
        // Adding null is refused; with no match getMessage returns null and the filtered iterator
        // is empty, and once it has elements it is read-only.
        assertThrows(IllegalArgumentException.class, () -> list.add(null));
        assertNull(list.getMessage(SchemaResponse.class));
        Iterator<SchemaResponse> none = list.iterator(SchemaResponse.class);
        assertFalse(none.hasNext());
        assertThrows(NoSuchElementException.class, none::next);
        list.add(new SchemaResponse());
        Iterator<SchemaResponse> one = list.iterator(SchemaResponse.class);
        one.next();
        assertThrows(UnsupportedOperationException.class, one::remove);
    }
}
