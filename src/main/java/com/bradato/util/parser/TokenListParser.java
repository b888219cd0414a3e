package com.bradato.util.parser;

import com.bradato.sdk.token.Token;
import com.bradato.sdk.token.TokenSink;

/**
 * Parses a {@link String} and calls methods on {@link TokenSink} as they
 * are encountered.  No checking is done for character encoding errors.
 * <p>
 * The syntax is as follows:
 * <pre>
 *  - [position-increment ':'] token-stack
 *  - token-stack ::= &apos;[&apos; {token&apos;,&apos;}* token &apos;]&apos; | &apos;{&apos; {token&apos;,&apos;}* token &apos;}&apos;
 *  - token ::= token-metadata* token-value
 *  - token-metadata ::= ('@' annotations) | ('#' start-offset) | ('~' end-offset)
 *  - token-value ::= token of characters that ends with ']', '}', ',' or '@'
 * </pre>
 * </p>
 */
public final class TokenListParser {

    /**
     * Default position increment for token parser.
     */
    public static final int DEFAULT_POSITION_INCREMENT = 1;

    /**
     * The character (@) preceding a token that denotes annotation data.
     */
    static final char ANNOTATIONS_CHARACTER = '@';
    
    /**
     * The character (#) preceding a token that denotes start offset data.
     */
    static final char START_OFFSET_CHARACTER = '#';
    
    /**
     * The character (~) preceding a token that denotes end offset data.
     */
    static final char END_OFFSET_CHARACTER = '~';


    /**
     * Parses value and sequentially calls methods on sink.  Each token stack is delimited
     * by {@code []}s or {@code {}}s and may be preceded by a decimal position increment
     * followed by {@code ':'}; without one the increment is {@link #DEFAULT_POSITION_INCREMENT}.
     * Tokens within a stack are separated by commas; the first token receives the stack's
     * position increment and the following tokens an increment of 0.  Token values may be
     * quoted with {@code '}s.  A list of token metadata can precede the token.  The
     * following metadata tokens are supported:
     * <ul>
     *      <li>
     *          Annotation data - A hex string signifying annotation values delimited by a preceding
     *          {@link #ANNOTATIONS_CHARACTER '@'} character.
     *      </li>
     *      <li>
     *          Start offset - A decimal character offset delimited by a preceding
     *          {@link #START_OFFSET_CHARACTER '#'} character.
     *      </li>
     *      <li>
     *          End offset - A decimal character offset delimited by a preceding
     *          {@link #END_OFFSET_CHARACTER '~'} character.
     *      </li>
     * </ul>
     * <p>
     * Example:
     * <pre>
     * [@3#40~50book]{book,#9~13novel}[friend]
     * //For example, the token stream represented by the above string is represented
     * //
     * //position 1:   book             with annotations=3, start-offset=40, end-offset=50
     * //position 2:   {book, novel}    novel with start-offset=9, end-offset=13
     * //position 3:   friend           with no annotations and start/end offset of 0
     * </pre>
     * </p>
     * 
     * @param value The {@link String} to parse
     * @param sink A {@link TokenSink} reference.
     */
    public static void parse(String value, TokenSink sink) {
        // Surrounding whitespace is dropped first, so a blank or all-space value yields no tokens
        // and the sink is never called.
        value = value.trim();
        final int length = value.length();
        int last = length - 1;
        
        if (last < 0) {
            return;
        }
        
        final StringBuilder sbti = new StringBuilder();
        int idx = 0;
        char chr = value.charAt(idx);
        
        try {
            // One leading and one trailing double quote are skipped independently; a value quoted
            // on one side only is still parsed.
            if (chr == '"') {
                idx++;
                chr = value.charAt(idx);
            }
            if (value.charAt(last) == '"') {
                last--;
            }
            
            // The loop runs while idx is before the last character, so the closing bracket of the
            // final stack is the last character consumed.
            while (idx < last) {
                int positionIncrement;
                if (Character.isDigit(chr)) {
                    // The increment is accumulated as a plain int with no overflow check; "12:[a]"
                    // gives 1 then 1*10+2 = 12.
                    positionIncrement = Character.digit(chr, 10);
                    idx++;
                    chr = value.charAt(idx);
                    while (Character.isDigit(chr)) {
                        positionIncrement = positionIncrement * 10 + Character.digit(chr, 10);
                        idx++;
                        chr = value.charAt(idx);
                    }
                    
                    if (chr != ':') {
                        throw new IllegalArgumentException(String.format("Expected ':' found '%c'", chr));
                    }
                    
                    idx++;
                    chr = value.charAt(idx);
                } else {
                    positionIncrement = DEFAULT_POSITION_INCREMENT;
                }
                
                if (chr != '[' && chr != '{') {
                    throw new IllegalArgumentException(String.format("Expected '[' or '{' found '%c'", chr));
                }
                
                idx++;
                chr = value.charAt(idx);
                
                boolean first = true;
                long annotations = 0L;
                int startOffset = 0;
                int endOffset = 0;
                int start = -1;
                int end = 0;
                
                // One pass per token piece; the loop ends after a ']' or '}' emits the last token,
                // because first is then false.
                while (first) {
                    if (chr == ']' || chr == '}' || chr == ',') {
                        // With no value seen, start is -1 and end is 0, so unescape gets an empty
                        // range and the token text is empty.
                        final Token token = new Token(unescape(value, start, end, sbti));
                        token.setAnnotations(annotations);
                        token.setStartOffset(startOffset);
                        token.setEndOffset(endOffset);
                        // Only the first token of a stack gets the stack's increment; later tokens
                        // are stacked at the same position with increment 0.
                        sink.add(token, positionIncrement);
                        positionIncrement = 0;
                        annotations = 0L;
                        startOffset = 0;
                        endOffset = 0;
                        start = -1;
                        end = 0;
                        // A comma keeps the stack open; a closing bracket does not have to match
                        // the opening one.
                        first = chr == ',';
                        idx++;
                        if (first && idx > last) {
                            throw new IllegalArgumentException("Unexpected end of input after ','");
                        }
    
                        // Spaces after a separator are skipped, but only spaces, not tabs or other
                        // whitespace.
                        if (idx <= last) {
                        	chr = value.charAt(idx);
    
                        	while (idx <= last && chr == ' ') {
                        		idx++;
                        		chr = value.charAt(idx);
                        	}
                        }
                    } else if (chr == '\'') {
                        idx++;
                        chr = value.charAt(idx);
                        start = idx;
                        end = 0;
    
                        while (chr != '\'') {
                            if (chr == '\\') {
                                idx++;
                                chr = value.charAt(idx);
                                if (chr == 'u') {
                                    idx += 5;
                                    chr = value.charAt(idx);
                                } else if (chr == 'x') {
                                    idx += 3;
                                    chr = value.charAt(idx);
                                } else {
                                    idx++;
                                    chr = value.charAt(idx);
                                }
                            } else {
                                idx++;
                                chr = value.charAt(idx);
                            }
                        }
                        
                        // end points at the closing quote, so unescape excludes it; the parser
                        // then moves past it.
                        end = idx;
                        idx++;
                        chr = value.charAt(idx);
                    } else if (chr == ANNOTATIONS_CHARACTER) {
                        long anno = 0L;
                        idx++;
                        chr = value.charAt(idx);
                        
                        while (isHexDigit(chr)) {
                            // Each hex digit shifts in four bits; "@3F" gives 0x3F = 63. More than
                            // 16 digits drop the high bits without error.
                            anno = (anno << 4) | Character.digit(chr, 16);
                            idx++;
                            chr = value.charAt(idx);
                        }
                        
                        annotations = anno;
                    } else if (chr == START_OFFSET_CHARACTER || chr == END_OFFSET_CHARACTER) {
                        final char type = chr;
                        int offset = 0;
                        idx++;
                        chr = value.charAt(idx);
                        
                        int sign = 1;
                        // Only a single leading '-' is accepted; offsets accumulate in an int
                        // without overflow checks.
                        if (chr == '-') {
                            sign = -1;
                            idx++;
                            chr = value.charAt(idx);
                        }
                        
                        while (Character.isDigit(chr)) {
                            offset = (offset * 10) + Character.digit(chr, 10);
                            idx++;
                            chr = value.charAt(idx);
                        }
                        
                        if (type == START_OFFSET_CHARACTER) {
                            startOffset = sign * offset;
                        } else if (type == END_OFFSET_CHARACTER) {
                            endOffset = sign * offset;
                        }
                    } else {
                        // An unquoted value runs to ']', '}', ',' or '@'; '#' and '~' after its
                        // start are part of the value, so metadata must come before it.
                        start = idx;
                        end = 0;
                        
                        while(!isTokenTerminator(chr)) {
                            if (chr == '\\') {
                                idx++;
                                chr = value.charAt(idx);
    
                                if (chr == 'u') {
                                    idx += 5;
                                    chr = value.charAt(idx);
                                } else if (chr == 'x') {
                                    idx += 3;
                                    chr = value.charAt(idx);
                                } else {
                                    idx++;
                                    chr = value.charAt(idx);
                                }
                            } else {
                                idx++;
                                chr = value.charAt(idx);
                            }
                        }
                        
                        // A later quoted or unquoted value in the same token replaces start and
                        // end, so only the last one is kept.
                        end = idx;
                    }
                }
            }
        } catch (IndexOutOfBoundsException ioobe) {
            // Running off the end of the input surfaces as IllegalArgumentException, so truncated
            // input is reported like any other syntax error.
            throw new IllegalArgumentException(ioobe);
        }
    }

    /**
     * Determines if the character is a valid hex digit between 0-9, a-f, A-F.
     * @param chr The character to check.
     * @return Boolean indicating if the passed character is a valid hex string character.
     */
    private static boolean isHexDigit(final char chr) {
        // The ranges are '0'-'9', 'a'-'f' and 'A'-'F', written as exclusive bounds on the
        // neighbouring characters.
        return (chr > '/' && chr < ':')
                    || (chr > '`' && chr < 'g')
                    || (chr > '@' && chr < 'G');
    }
    
    /**
     * Helper function that determines if a character is the token terminator.
     * @param chr The character to check/assert.
     * @return Boolean indicating if this is the terminator character.
     */
    private static boolean isTokenTerminator(final char chr) {
        return chr == ']'
                || chr == '}'
                || chr == ','
                || chr == '@';
    }
    
    /**
     * Unescapes going from start to end in input.
     * 
     * @param input String
     * @param start start in input
     * @param end end in input
     * @param sbti StringBuilder temporary buffer
     * @return String unescaped substring of input between start to end
     */
    private static String unescape(String input, final int start, 
            final int end, final StringBuilder sbti) {
        sbti.setLength(0);
        // end is exclusive; a start of -1 (no value seen) gives an empty range.
        for (int idx = Math.max(start, 0); idx < end; ++idx) {
            char chr = input.charAt(idx);
            
            if (chr == '\\') {
                ++idx;
                chr = input.charAt(idx);
                
                if (chr == 't') {
                    sbti.append('\t');
                } else if (chr == 'n') {
                    sbti.append('\n');
                } else if (chr == 'r') {
                    sbti.append('\r');
                } else if (chr == 'x') {
                    // "\xHH" takes exactly the next two characters as hex; fewer, or non-hex
                    // characters, throw NumberFormatException.
                    sbti.append((char) Integer.parseInt(input.substring(idx + 1, idx + 3), 16));
                    idx += 2;
                } else if (chr == 'u') {
                    sbti.append((char) Integer.parseInt(input.substring(idx + 1, idx + 5), 16));
                    idx += 4;
                } else {
                    // Any other escaped character, including '\\', ']', ',' and '\'', is kept
                    // literally without the backslash.
                    sbti.append(chr);
                }
            } else {
                sbti.append(chr);
            }
        }
        
        return sbti.toString();
    }
    
}
