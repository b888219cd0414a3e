/*
 * Exercises StringParser, the tokenizer beneath the query and field-expression parsers. The tests
 * cover how text is split into typed tokens by shape, the typed read methods, the expect methods
 * that consume only on a match, the errors of require and requireEx, quoting, and parameter lookup
 * from a CGI request or message metadata. Most tests walk one reader through a string in order,
 * since each read consumes the token it returns.
 */
package com.bradato.util.parser;

import static com.bradato.util.parser.StringParser.TokenType.COMMA;
import static com.bradato.util.parser.StringParser.TokenType.EQ;
import static com.bradato.util.parser.StringParser.TokenType.FLOAT;
import static com.bradato.util.parser.StringParser.TokenType.INTEGER;
import static com.bradato.util.parser.StringParser.TokenType.LPAREN;
import static com.bradato.util.parser.StringParser.TokenType.NE;
import static com.bradato.util.parser.StringParser.TokenType.RPAREN;
import static com.bradato.util.parser.StringParser.TokenType.STRING;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradato.sdk.esb.CgiRequest;
import com.bradato.sdk.esb.MessageMetadata;
import com.bradato.sdk.geo.Point;
import com.bradato.util.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class StringParserTest {

    /** Reads the text of every token; bounded so a token that consumes nothing cannot hang. */
    private static List<String> tokens(String text) {
        List<String> out = new ArrayList<>();
        StringParser reader = StringParser.valueOf(text);
        for (int i = 0; i < 10 && !reader.eos(); i++) {
            out.add(reader.nextToken());
            // Passing the token's own type makes expect consume that token, which moves the loop
            // on by one token.
            reader.expect(reader.nextType());
        }
        return out;
    }

    @Test
    void readsTypedTokens() {
        // One string holds one token of each typed kind, separated by commas.
        StringParser reader = StringParser.valueOf("f(\"a b\", -12, 1.5e3, 2020-01-02T10:00, 0x0AFF, true, (1, 2.5)) <> x");
        assertEquals("f", reader.readKeyword());
        reader.require(LPAREN);
        // The quotes are stripped, and isQuoted then reports that the last token read was quoted.
        assertEquals("a b", reader.readString());
        assertTrue(reader.isQuoted());
        // require returns the reader, so a read can be chained after the separator; -12 reads as
        // one negative integer.
        assertEquals(-12, reader.require(COMMA).readInteger());
        // 1.5e3 reads as 1500.0.
        assertEquals(1500.0, reader.require(COMMA).readDouble());
        // The date text is read in UTC and compared with an instant given in epoch milliseconds.
        assertEquals(new Date(1577959200000L), reader.require(COMMA).readDate(DateUtils.UTC));
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, reader.require(COMMA).readBinary());
        assertTrue(reader.require(COMMA).readBoolean());
        // A parenthesized pair of numbers reads as a Point with x 1 and y 2.5.
        assertEquals(new Point(1, 2.5), reader.require(COMMA).readPoint());
        // <> is a single NE token.
        reader.require(RPAREN).require(NE);
        assertEquals("x", reader.readString());
        assertTrue(reader.eos());
    }

    @Test
    void splitsNumbersDatesAndWordsByTheirShape() {
        // text that starts like a number but goes on as a word is one string
        assertEquals(List.of("12ab", "-foo", "0x123", "1.", "2020-01-02 10:00:05.123", ",", "b"),
                tokens("12ab -foo 0x123 1. 2020-01-02 10:00:05.123,b"));
        // Two-character comparison operators need no spaces around them.
        assertEquals(List.of("a", "<=", "b", "!=", "c", "<>", "d"), tokens("a<=b!=c<>d"));
        StringParser reader = StringParser.valueOf("12 1.5 0x 2020-01-02Z");
        assertEquals(INTEGER, reader.nextType());
        assertEquals(12L, reader.readLong());
        assertEquals(FLOAT, reader.nextType());
        assertEquals(1.5F, reader.readFloat());
        // 0x with no digits reads as an empty byte array.
        assertArrayEquals(new byte[0], reader.readBinary());
        // A date followed by Z is typed DATE but can still be read as its raw text with
        // readString.
        assertEquals(StringParser.TokenType.DATE, reader.nextType());
        assertEquals("2020-01-02Z", reader.readString());
        // an exponent with no digit after it is a string, as "1.5x" is
        for (String text : new String[] {"1.5e", "1.5e+", "1.5e,"}) {
            assertEquals(STRING, StringParser.valueOf(text).nextType(), text);
        }
    }

    @Test
    void tellsQuotedOnlyForTheQuotedToken() {
        StringParser reader = StringParser.valueOf("'a' 5");
        reader.readString();
        // isNextQuoted looks at the following token, 5, which is unquoted, and isQuoted follows
        // the last token read, so both are false here.
        assertFalse(reader.isNextQuoted());
        reader.readInteger();
        assertFalse(reader.isQuoted());
        StringParser last = StringParser.valueOf("\"a\"");
        last.readString();
        // At the end of input isNextQuoted is false, even right after a quoted token.
        assertFalse(last.isNextQuoted());
    }

    @Test
    void endsEveryTokenAndSkipsEveryWhitespace() {
        // ! ends a word and is a token of its own.
        assertEquals(List.of("a", "!", "b"), tokens("a!b"));
        // U+3000 and form feed count as whitespace.
        assertEquals(List.of("a", "b", "c"), tokens("a\u3000b\fc"));
    }

    @Test
    void expectsAndRequiresTokens() throws ParseException {
        StringParser reader = StringParser.valueOf("name = 'v', other x");
        // expectParameterName succeeds only when the name is followed by =; getString then holds
        // the name, and the = is left for require.
        assertTrue(reader.expectParameterName());
        assertEquals("name", reader.getString());
        reader.require(EQ);
        assertTrue(reader.expectSingleQuotedString());
        reader.require(COMMA);
        // no '=' follows, so the name is put back and the parser is as it was
        assertFalse(reader.expectParameterName());
        // getString still holds the comma read last, since the undone lookahead leaves it
        // unchanged.
        assertEquals(",", reader.getString());
        // expectKeyword fails on other without consuming it, and expect accepts any of the listed
        // types.
        assertFalse(reader.expectKeyword("x"));
        assertTrue(reader.expect(INTEGER, STRING));
        assertEquals("other", reader.getString());
        // require throws IllegalArgumentException naming the expected type and the text it found.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> reader.require(COMMA));
        assertEquals("Expected COMMA, found 'x'", e.getMessage());
        // requireEx throws the checked ParseException, whose offset counts from 0: x is at index
        // 18 of the input.
        assertEquals(18, assertThrows(ParseException.class, () -> reader.requireEx(COMMA)).getErrorOffset());
        // A word cannot be read as an integer or as a boolean.
        assertThrows(IllegalArgumentException.class, () -> reader.readInteger());
        assertThrows(IllegalArgumentException.class, () -> reader.readBoolean());
        // readUnsigned rejects a leading minus sign.
        assertEquals("Expected unsigned, found: -1",
                assertThrows(IllegalArgumentException.class, () -> StringParser.valueOf("-1").readUnsigned()).getMessage());
        assertEquals("Expected date, found: ,",
                assertThrows(IllegalArgumentException.class, () -> StringParser.valueOf(",").readDate(DateUtils.UTC)).getMessage());
    }

    @Test
    void quotesOnlyWhenNeededAndReadsBack() {
        // quote returns plain text unchanged, wraps an empty string in double quotes and passes
        // null through.
        assertEquals("plain", StringParser.quote("plain"));
        assertEquals("\"\"", StringParser.quote(""));
        assertNull(StringParser.quote(null));
        // Each text holds a character that forces quoting, and readString on the quoted form gives
        // back the original.
        for (String text : new String[] {"a b", "a\\b", "it's", "say \"hi\"", "a:b", "x\u3000y"}) {
            assertEquals(text, StringParser.valueOf(StringParser.quote(text)).readString(), text);
        }
    }

    @Test
    void factoriesChooseTokensAndParameters() {
        // With only STRING and COMMA enabled, colons and parentheses are not tokens, so a:b and
        // (c) each read as one string.
        StringParser reader = new StringParserFactory(STRING, COMMA).getParser("a:b,(c)");
        assertEquals("a:b", reader.readString());
        reader.require(COMMA);
        assertEquals("(c)", reader.readString());

        CgiRequest cgi = new CgiRequest();
        cgi.setCgiParameter("lat", "1.5");
        cgi.setCgiParameter("n", "7");
        // CGI parameters are strings and are converted to the type of the default; a missing name
        // returns the default.
        StringParser fromCgi = StringParser.valueOf("x", cgi);
        assertEquals(1.5, fromCgi.getParameter("lat", 0.0));
        assertEquals(7, fromCgi.getParameter("n", 0));
        // A String default returns the raw text.
        assertEquals("1.5", fromCgi.getParameter("lat", "none"));
        assertEquals("none", fromCgi.getParameter("missing", "none"));

        MessageMetadata metas = new MessageMetadata();
        metas.setProperty("lat", 2.5);
        metas.setProperty("n", 8);
        // Message metadata returns the typed values stored in it.
        StringParser fromMetas = StringParser.valueOf("x", metas);
        assertEquals(2.5, fromMetas.getParameter("lat", 0.0));
        assertEquals(8, fromMetas.getParameter("n", 0));
        // A reader with no parameter source returns the default.
        assertEquals(0.5, StringParser.valueOf("x").getParameter("lat", 0.5));
    }
}
