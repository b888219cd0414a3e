/*
 * Tests TokenUtils.extractScopes, which returns the value text between a named start-scope token
 * and its end-scope token, and filterTokens, which keeps the tokens in a requested locale,
 * switching locale at LOCALE annotation tokens. scope() gives each marker a zero-width offset, so
 * each result is the value text between two marker offsets.
 */
package com.bradato.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.token.Token;
import com.bradato.sdk.token.TokenAnnotation;
import com.bradato.sdk.token.TokenList;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class TokenUtilsTest {

    private static Token scope(boolean start, String name, int offset) {
        Token token = start ? Token.createStartScopeToken(name) : Token.createEndScopeToken(name);
        token.setStartOffset(offset);
        token.setEndOffset(offset);
        return token;
    }

    @Test
    void scopesAndLanguagesAreCutOutOfAFieldValue() {
        IngestFieldValue value = new IngestFieldValue("a big red cat z");
        // A value with no token list yields no scopes.
        assertEquals(List.of(), TokenUtils.extractScopes("b", value));
        // Traced on "a big red cat z": the end marker at 0 has no start and the start at 14 has no
        // end, so neither yields text. The "b" scope nested from 6 to 9 gives "red" before the
        // outer one from 2 to 13 gives "big red cat", and "i" from 6 to 9 also gives "red".
        value.setTokenList(new TokenList().append(scope(false, "b", 0)).append("a").append(scope(true, "b", 2))
                .append("big").append(scope(true, "i", 6)).append(scope(true, "b", 6)).append("red")
                .append(scope(false, "b", 9)).append(scope(false, "i", 9)).append("cat")
                .append(scope(false, "b", 13)).append(scope(true, "b", 14)).append("z"));
        assertEquals(List.of("red", "big red cat"), TokenUtils.extractScopes("b", value));
        assertEquals(List.of("red"), TokenUtils.extractScopes("i", value));
        // Scope names are matched with case, so "B" finds nothing.
        assertEquals(List.of(), TokenUtils.extractScopes("B", value));

        IngestFieldValue mixed = new IngestFieldValue("hello bonjour monde bye");
        mixed.setLocale(Locale.ENGLISH);
        // With no token list the filtered result is empty, even though the requested locale is
        // given.
        assertEquals("", TokenUtils.filterTokens(mixed, Locale.FRENCH).toString());
        // "hello" takes the value's English locale, the "fr" token switches to French for
        // "bonjour" and "monde", and the empty LOCALE token switches back so "bye" is English
        // again.
        mixed.setTokenList(new TokenList().append("hello").append(new Token("fr", TokenAnnotation.LOCALE))
                .append("bonjour").append("monde", 2).append(new Token("", TokenAnnotation.LOCALE)).append("bye"));
        // The increment of 2 on "monde" survives the filtering.
        assertEquals("['bonjour'] 2:['monde']", TokenUtils.filterTokens(mixed, Locale.FRENCH).toString());
        assertEquals("['hello'] ['bye']", TokenUtils.filterTokens(mixed, Locale.ENGLISH).toString());
        // A null locale keeps nothing.
        assertEquals("", TokenUtils.filterTokens(mixed, null).toString());
    }
}
