package com.bradato.util;

import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.token.Token;
import com.bradato.sdk.token.TokenAnnotation;
import com.bradato.sdk.token.TokenIterator;
import com.bradato.sdk.token.TokenList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Utility methods to process tokens.
 *
 */
public final class TokenUtils {

    /**
     * Return a TokenList that only contains tokens of the specified language.
     *
     * @param value The value to be filtered.
     * @param loc The locale to filter on.
     * @return The filtered value.
     */
    public static TokenList filterTokens(IngestFieldValue value, Locale loc) {
        // The result is always a new list, empty rather than null when the value has no tokens.
        TokenList output = new TokenList();

        if (value.getTokenList() != null) {
            // A null locale becomes the empty tag, which matches only while the current language
            // is also empty.
            String searchLang = loc != null ? loc.toLanguageTag() : "";
            String defaultLang = value.getLocale() != null ? value.getLocale().toLanguageTag() : "";
            String lang = defaultLang;

            TokenIterator iter = value.getTokenList().iterator();
            while (iter.hasNext()) {
                Token token = iter.next();
                // Tokens carrying the LOCALE annotation are language markers. Their text sets the
                // language for the tokens after them, and an empty marker reverts to the field's
                // locale. Markers themselves are never copied.
                if (token.containsAnnotation(TokenAnnotation.LOCALE)) {
                    if (token.length() != 0) {
                        lang = token.getText();
                    } else {
                        lang = defaultLang;
                    }
                } else if (lang.equals(searchLang)) {
                    // Matches are cloned rather than added as the same instance, and they keep the
                    // iterator's position increment.
                    Token clone = token.clone();
                    output.add(clone, iter.getPositionIncrement());
                }
            }
        }

        return output;
    }

    /**
     * Extracts scope text from the given field value.
     *
     * @param scopeName The scope name, case-sensitive.
     * @param value The field value.
     * @return The list of text contained within scope boundaries.  If no value is found, an empty list is returned.
     */
    public static List<String> extractScopes(String scopeName, IngestFieldValue value) {
        TokenList tokens = value.getTokenList();

        if (tokens != null) {
            return extractScopes(scopeName, tokens, value.stringValue());
        }

        return new ArrayList<String>();
    }

    /**
     * Extracts scope text from the given field value and token list.
     *
     * @param scopeName The scope name, case-sensitive.
     * @param tokens The list of tokens associated with the field value where the scopes are located.
     * @param text The text of the field value.
     * @return The list of text contained within scope boundaries.  If no value is found, an empty list is returned.
     */
    public static List<String> extractScopes(String scopeName, TokenList tokens, String text) {
        // Open starts of the named scope are kept as a stack, so each end closes the most recent
        // start and nested scopes pair correctly. Inner scopes are added to the result first.
        List<Token> stack = new ArrayList<Token>();
        List<String> result = new ArrayList<String>();

        Iterator<Token> it = tokens.iterator();
        while(it.hasNext()) {
            Token t = it.next();

            if (t.isScopeStart() && t.getText().equals(scopeName)) {
                stack.add(t);
            }

            if (t.isScopeEnd()) {
                if (t.getText().equals(scopeName)) {
                    // An end with no open start is ignored, and starts that are never closed
                    // produce nothing.
                    if (stack.size() != 0) {
                        Token startScope = stack.get(stack.size() - 1);
                        stack.remove(stack.size() - 1);

                        // The offsets index into text, so it must be the text the tokens were made
                        // from. The range runs from the start token's start to the end token's
                        // end.
                        result.add(text.substring(startScope.getStartOffset(), t.getEndOffset()));
                    }
                }
            }
        }

        return result;
    }
}
