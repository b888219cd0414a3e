/*
 * Checks TokenList, a list of token positions where several tokens can share one position, through
 * its bracket text form, Java and external serialization, phrase building, position bookkeeping,
 * cloning, equality and iteration. Most lists are built with TokenList.valueOf: "n:" before a
 * bracket sets the position increment, commas stack tokens at one position, "@" carries an
 * annotation value and "#a~b" carries offsets. The readBack helper turns external bytes into a
 * fresh list, so each write method is checked by comparing printed text. The tests share no state.
 */
package com.bradato.sdk.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.bradato.util.parser.TokenListParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class TokenListTest {

    /**
     * Reads bytes written by either writeExternal or writeExternalV0 into a new list and returns
     * the list that readExternal gives back.
     */
    private static TokenList readBack(byte[] bytes) throws IOException {
        return new TokenList().readExternal(new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    @Test
    void tokenListIsBuiltPrintedParsedSerializedAndTurnedIntoAPhrase() throws Exception {
        // Builds the list through the TokenSink interface: add("b", 0) stacks "b" on "a", and
        // append(..., 3) puts "c" three positions further on, which the printed form "['a', 'b']
        // 3:['c']" shows.
        TokenSink sink = new TokenList();
        sink.add("a");
        sink.add("b", 0);
        sink.append(new Token("c"), 3);
        TokenList built = (TokenList) sink;
        TokenList parsed = TokenList.valueOf("[a, b] 3:[c]");
        // Unquoted input is printed with quotes, so the output text differs from the input but
        // parses back to an equal list.
        assertEquals("['a', 'b'] 3:['c']", parsed.toString());
        assertEquals(built, parsed);
        TokenList viaParser = new TokenList();
        // TokenListParser.parse fills a list the caller supplies rather than returning one;
        // parsing the printed form must rebuild an equal list.
        TokenListParser.parse(built.toString(), viaParser);
        assertEquals(built, viaParser);

        // Java serialization round trip; the copy is checked only through its printed form.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(built);
        }
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("['a', 'b'] 3:['c']", copy.toString());
        // These tokens carry no offsets, so concat puts a space between positions and uses only
        // the first token "a" of the stacked pair.
        assertEquals("a c", built.concat());
        // Stacked tokens become an OR, and each position becomes one element of the PHRASE.
        assertEquals("PHRASE(OR(a, b), c)", built.toPhrase().toString());
    }

    @Test
    void parserReadsMetadataQuotesAndEscapesAndRejectsBadSyntax() {
        // Metadata may come before the text on input but is printed after it, and braces group a
        // position just as brackets do.
        assertEquals("['book'@3#40~50] ['book', 'novel'#9~13] ['friend']",
            TokenList.valueOf("[@3#40~50book]{book,#9~13novel}[friend]").toString());
        // Surrounding spaces and one pair of enclosing double quotes are stripped before parsing;
        // blank input gives an empty list.
        assertEquals("['a'] ['b']", TokenList.valueOf(" \"[a] [b]\" ").toString());
        assertEquals("", TokenList.valueOf("   ").toString());
        // The quote, backslash, tab, escape character and lone surrogate are all escaped on print,
        // and the next assertion proves the escaped text parses back equal.
        TokenList odd = new TokenList(new Token("it's a\\b\t\u001b\ud800"));
        assertEquals("['it\\'s a\\\\b\\t\\x1b\\ud800']", odd.toString());
        assertEquals(odd, TokenList.valueOf(odd.toString()));
        // A token that has metadata but no text is read as empty text.
        assertEquals("[''@3, 'b']", TokenList.valueOf("[@3,b]").toString());

        // A leading number must be followed by ':' before its bracket.
        assertEquals("Expected ':' found '['",
            assertThrows(IllegalArgumentException.class, () -> TokenList.valueOf("3[a]")).getMessage());
        // After "2:" only a bracket or brace may follow.
        assertEquals("Expected '[' or '{' found 'a'",
            assertThrows(IllegalArgumentException.class, () -> TokenList.valueOf("[a] 2:a")).getMessage());
        assertThrows(IllegalArgumentException.class, () -> TokenList.valueOf("[a] ['b"));
        // The truncated input "[a," must end in an exception; the timeout turns an endless loop
        // into a failure.
        assertTimeoutPreemptively(Duration.ofSeconds(5),
            () -> assertThrows(IllegalArgumentException.class, () -> TokenList.valueOf("[a,")));
        // A negative position increment is rejected.
        assertThrows(IllegalArgumentException.class, () -> new TokenList().append("a", -1));
    }

    @Test
    void externalFormKeepsIncrementsAnnotationsAndOffsetsAndReadsTheOldFormat() throws IOException {
        // Uses an increment of 300, annotation and offset values past the int range, and an empty
        // "#3~3" span, so the read-back text shows each of these survives the byte form.
        TokenList list = TokenList.valueOf(
            "['a'@2#15~19, 'b'] 300:['c'@8000000000000001#10~12] ['d'@10000000000~5] 7:['e'#3~3]");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        list.writeExternal(new DataOutputStream(bytes));
        assertEquals(list.toString(), readBack(bytes.toByteArray()).toString());

        // Bytes in the older layout written by writeExternalV0 must still read back to the same
        // list through readExternal.
        ByteArrayOutputStream old = new ByteArrayOutputStream();
        list.writeExternalV0(new DataOutputStream(old));
        assertEquals(list.toString(), readBack(old.toByteArray()).toString());
    }

    @Test
    void positionsGroupStackedTokensAndRemovalKeepsLaterPlaces() {
        TokenList list = TokenList.valueOf("['a'@1, b] ['c'@1] 2:[d] ['e'@1]");
        // Counts positions, not tokens: five tokens fill four positions because 'a' and 'b' share
        // the first.
        assertEquals(4, list.getPositionCount());
        // Removes the tokens marked @1. The emptied position of 'c' (increment 1) folds into the
        // next increment, so 'd' stays 1 + 2 = 3 places after 'b', and the trailing 'e' leaves
        // nothing behind.
        list.remove(TokenAnnotation.NOT_INDEXED);
        assertEquals("['b'] 3:['d']", list.toString());

        // 'a' (0~1) and 'b' (1~2) touch, so they join with no space; the gap up to 'c' at 5, and
        // 'd' with no offsets, each get a space.
        assertEquals("ab c d", TokenList.valueOf("['a'#0~1] ['b'#1~2] ['c'#5~6] [d]").concat());
        // A single position gives the bare term, not a PHRASE, and an empty list gives null.
        assertEquals("a", TokenList.valueOf("[a]").toPhrase().toString());
        assertNull(new TokenList().toPhrase());
        // toPhrase(10) adds 10 to the offsets, so 'a' 0~2 becomes 10~12, and 'b', which has no
        // offsets, gets 10~10.
        assertEquals("PHRASE(TERM(a, startOffset=10, endOffset=12), TERM(b, startOffset=10, endOffset=10))",
            TokenList.valueOf("['a'#0~2] [b]").toPhrase(10).toString());
        // The result is 4, the end of 'a'#3~4, not 5 from 'c'#5~5.
        assertEquals(4, TokenList.valueOf("['a'#3~4] [b] ['c'#5~5]").getEndOffset());

        // Adding the list to itself with increment 2 appends exactly one copy of its earlier
        // contents. truncate(2) then keeps two tokens, so the second position loses 'c'.
        TokenList self = TokenList.valueOf("[a] [b, c]");
        self.add(self, 2);
        assertEquals("['a'] ['b', 'c'] 2:['a'] ['b', 'c']", self.toString());
        self.truncate(2);
        assertEquals("['a'] ['b']", self.toString());
    }

    @Test
    void cloneIsDeepAndEqualListsHashAlike() {
        TokenList list = TokenList.valueOf("[a, b] [c]");
        // A deep clone: renaming the copy's first token and appending to the copy leave the
        // original's text unchanged.
        TokenList copy = list.clone();
        assertNotSame(list.getFirst(), copy.getFirst());
        copy.getFirst().setText("z");
        copy.append("d");
        assertEquals("['a', 'b'] ['c']", list.toString());

        // equals ignores the increment of the first token, so the hash must too
        TokenList shifted = TokenList.valueOf("3:[a, b] [c]");
        assertEquals(list, shifted);
        assertEquals(list.hashCode(), shifted.hashCode());
        // Moving the increment of 3 onto the second position does change equality.
        assertNotEquals(list, TokenList.valueOf("[a, b] 3:[c]"));
    }

    @Test
    void iteratorGivesTheNextIncrementBeforeNextAndAfterRemovingTheHead() {
        // The iterator reports the increment of the token that next() will return before next() is
        // called, and after the head is removed it reports 2 for 'b'.
        TokenIterator tokens = TokenList.valueOf("3:['a'] 2:['b'] ['c']").iterator();
        assertEquals(3, tokens.getNextPositionIncrement());
        tokens.next();
        tokens.remove();
        assertEquals(2, tokens.getNextPositionIncrement());
    }
}
