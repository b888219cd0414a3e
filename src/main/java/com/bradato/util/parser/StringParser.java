package com.bradato.util.parser;

import com.bradato.sdk.esb.CgiRequest;
import com.bradato.sdk.esb.MessageMetadata;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.util.BradatoDateFormat;
import com.bradato.util.FieldExpressionFactory;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

/**
 * This is a parser used to break field and string values into tokens. This can
 * be used in two different ways:
 * <ul>
 * <li>Read the full text of a token using {@link #nextToken()} throwing
 * unneeded tokens away, or</li>
 * <li>Use utility methods that read tokens into various value types, which
 * converts the tokens into proper types.</li>
 * </ul>
 * Both methods can be used together on the same parser.
 * <p>
 * To create a parser use {@link #valueOf(String)} or
 * {@link #valueOf(String, CgiRequest)} or {@link #valueOf(String, MessageMetadata)}.
 * <p>
 * A value is split into individual tokens using whitespace and special
 * characters. There are many special characters that will be parsed into
 * tokens on their own, specifically:
 * <code>! ( ) , / : ; &lt; = &gt; @ [ ] ^ { } ~</code> and the full width colon.
 * <p>
 * Most of these tokens can be enabled/disabled individually with
 * a bitmask parameter. For individual characters the flag is
 * <code>1 &lt;&lt; {@link TokenType#ordinal()}</code>.
 * <p>
 * Double and single quoted strings are parsed as a single token. Inside the
 * quoted value the \ character escapes the following character, which is taken
 * literally. Quotes of the other type can simply appear inside the string.
 * If the end of the quoted text is not found then it is parsed as an unquoted
 * string.
 * <p>
 * Terms in an expression are parsed as {@link TokenType#STRING}, whether
 * quoted or not.
 * <p>
 * {@link TokenType#INTEGER} and {@link TokenType#FLOAT} parse numbers in the
 * standard format. {@link TokenType#DATE} supports an ISO 8601 sub-set, and
 * {@link TokenType#BINARY} parses <code>0x</code> hex encoded values.
 * <p>
 * {@link #quote(String)} only adds quotes if they are needed. Quotes are needed
 * if the text is empty or if it contains any reserved character or whitespace.
 */
public final class StringParser {
    private static final String DEFAULT_BREAK_CHARS = "";
    private final StringBuilder buffer;
    private final CgiRequest cgi;
    private final MessageMetadata metas;
    private final String source;
    private final int end;
    private int pos = 0;
    private String tokenText = "";
    private SubType subType = SubType.NONE;
    /**
     * Offsets into source for the current token; endOffset is also used to rewind pos when
     * backtracking.
     */
    protected int startOffset;
    protected int endOffset;
    private String nextText = "";
    private TokenType nextType = TokenType.EOS;
    private SubType nextSubType = SubType.NONE;
    protected int nextStartOffset;
    private final long flags;

    /**
     * The type of a token.
     */
    public enum TokenType {
        COMMA,
        TILDA,
        CARET,
        COLON,
        SEMICOLON,
        SLASH,
        AT,
        LPAREN,
        RPAREN,
        LSQUARE,
        RSQUARE,
        LCURLY,
        RCURLY,
        EQ,
        NE,
        LT,
        GT,
        LE,
        GE,
        INTEGER,
        FLOAT,
        DATE,
        STRING,
        BINARY,
        EOS
    }

    /**
     * Types of strings that can be parsed.
     */
    private enum SubType {
        /** normal string */
        NONE,
        /** double quoted string, might contain other single quotes */
        DOUBLE_QUOTED,
        /** single quoted string, might contain other double quotes */
        SINGLE_QUOTED
    }

    /**
     * Creates a parser.
     *
     * @param source The string to parse.
     * @param flags The flags.
     * @param cgi The CGI request.
     * @param metas The metadata.
     */
    protected StringParser(String source, long flags, CgiRequest cgi, MessageMetadata metas) {
        this.buffer = new StringBuilder(source.length());
        this.source = source;
        this.cgi = cgi;
        this.metas = metas;
        this.end = source.length();
        this.flags = flags;
        // Loads the first lookahead so nextType and nextToken are valid straight after
        // construction.
        this.parseNext();
    }

    /**
     * Checks whether a token type is enabled by the flags.
     *
     * @param type The optional type.
     * @return True if the value is enabled.
     */
    private boolean enabled(TokenType type) {
        // Each TokenType owns bit 1 << ordinal, so reordering the enum changes the meaning of
        // every stored flags value. There are 25 types, which fit in a long.
        return (this.flags & 1L << type.ordinal()) != 0;
    }

    /**
     * Checks whether the current token is contained in quotes.
     *
     * @return True if the token is quoted.
     */
    public boolean isQuoted() {
        return this.subType == SubType.DOUBLE_QUOTED || this.subType == SubType.SINGLE_QUOTED;
    }

    /**
     * Gets the text of the next token.
     *
     * @return The next token.
     */
    public String nextToken() {
        return this.nextText;
    }

    /**
     * Gets the type of the next token.
     *
     * @return The next token type.
     */
    public TokenType nextType() {
        return this.nextType;
    }

    /**
     * Checks whether the next element is a quoted string.
     *
     * @return True if the element is quoted.
     */
    public boolean isNextQuoted() {
        return this.nextSubType == SubType.DOUBLE_QUOTED || this.nextSubType == SubType.SINGLE_QUOTED;
    }

    /**
     * Gets a parameter from the main query parameters or the metadata.
     *
     * @param key The parameter key.
     * @param defaultValue The default value.
     * @return The parameter value.
     */
    public String getParameter(String key, String defaultValue) {
        String value = defaultValue;
        if (this.cgi != null) {
            value = this.cgi.getCgiParameter(key, value);
        }

        if (this.metas != null) {
            value = this.metas.getProperty(key, value);
        }

        return value;
    }

    /**
     * Gets a parameter from the main query parameters or the metadata.
     *
     * @param key The parameter key.
     * @param defaultValue The default value.
     * @return The parameter value.
     */
    public double getParameter(String key, double defaultValue) {
        double value = defaultValue;
        if (this.cgi != null) {
            value = this.cgi.getCgiParameter(key, value);
        }

        if (this.metas != null) {
            Object v = this.metas.getProperty(key);
            if (v != null) {
                value = ObjectUtils.toDoubleValue(v, value);
            }
        }

        return value;
    }

    /**
     * Gets a parameter from the main query parameters or the metadata.
     *
     * @param key The parameter key.
     * @param defaultValue The default value.
     * @return The parameter value.
     */
    public int getParameter(String key, int defaultValue) {
        int value = defaultValue;
        if (this.cgi != null) {
            value = this.cgi.getCgiParameter(key, value);
        }

        if (this.metas != null) {
            value = this.metas.getProperty(key, value);
        }

        return value;
    }

    /**
     * Checks whether the parser has reached the end of the expression. This does
     * not mean that there are no values.
     *
     * @return True if the parser has reached the end of the expression.
     */
    public boolean eos() {
        return this.nextType == TokenType.EOS;
    }

    /**
     * Checks if this is not the end of expression.
     *
     * @return True if not the end of expression.
     */
    public boolean hasNext() {
        return this.nextType != TokenType.EOS;
    }

    /**
     * read the string if a given type.
     * @param type the type
     * @return true if the string was read
     */
    public boolean expect(TokenType type) {
        if (this.nextType == type) {
            this.parseNext();
            return true;
        }
        return false;
    }

    /**
     * read the string if either given type.
     * @param a the first type to try
     * @param b the second type to try
     * @return true if the string was read
     */
    public boolean expect(TokenType a, TokenType b) {
        return expect(a) || expect(b);
    }

    /**
     * Expects that the next symbol is a string and that the one after is <code>=</code>.
     * @return true if the parameter is found.
     */
    public boolean expectParameterName() {
        // One-token backtrack: the string is consumed to peek at the following token, and if that
        // is not EQ the string is pushed back as the lookahead.
        if (this.nextType == TokenType.STRING) {
            String markText = this.tokenText;
            SubType markSubType = this.subType;
            int markStartOffset = this.startOffset;
            int markEndOffset = this.endOffset;
            parseNext();
            // On success the name is now the current token (getString) and EQ is still the
            // lookahead, so the caller must still consume the "=" itself.
            if (this.nextType == TokenType.EQ) {
                return true;
            }
            // Restores the string as lookahead from the just-shifted current token, then rewinds
            // pos to its end so the next parseNext rescans whatever followed it.
            this.nextType = TokenType.STRING;
            this.nextText = this.tokenText;
            this.nextSubType = this.subType;
            this.nextStartOffset = this.startOffset;
            this.pos = this.endOffset;
            // Puts back the current token that was in place before the peek, so a failed check
            // leaves the parser as it was.
            this.tokenText = markText;
            this.subType = markSubType;
            this.startOffset = markStartOffset;
            this.endOffset = markEndOffset;
        }
        return false;
    }

    /**
     * Expects that the next token is a single quoted string.
     *
     * @return True if a single quoted string was read.
     */
    public boolean expectSingleQuotedString() {
        if (this.nextType == TokenType.STRING && this.nextSubType == SubType.SINGLE_QUOTED) {
            parseNext();
            return true;
        }
        return false;
    }

    /**
     * Expects that the next symbol is an {@link TokenType#FLOAT} or {@link TokenType#INTEGER}.
     * @return true if the value is present.
     */
    public boolean expectNumber() {
        if (this.nextType == TokenType.INTEGER || this.nextType == TokenType.FLOAT) {
            parseNext();
            return true;
        }
        return false;
    }

    /**
     * Expects that the next symbol is an {@link TokenType#DATE}.
     * @return true if the value is present.
     */
    public boolean expectDate() {
        if (this.nextType == TokenType.DATE) {
            parseNext();
            return true;
        }
        return false;
    }

    /**
     * Expects that the next symbol is a <code>0x</code> encoded binary number.
     * @return true if the value is present.
     */
    public boolean expectBinary() {
        if (this.nextType == TokenType.BINARY) {
            parseNext();
            return true;
        }
        return false;
    }

    /**
     * Expects that the next symbol is a {@link TokenType#STRING} encoded with
     * single or double quotes.
     * @return true if the value is present.
     */
    public boolean expectQuotedString() {
        if (isNextQuoted() && this.nextType == TokenType.STRING) {
            parseNext();
            return true;
        }
        return false;
    }

    /**
     * Expects that the next symbol is a keyword that is not single or double
     * quoted. E.g., quoted things like 'AND' are not considered keywords.
     * @return true if the value is present.
     */
    public boolean expectKeyword() {
        if (!isNextQuoted() && this.nextType == TokenType.STRING) {
            parseNext();
            return true;
        }
        return false;
    }

    /**
     * Expects that the next symbol is the specified keyword as per {@link #expectKeyword()}.
     * @param keyword the expected keyword.
     * @return true if the value is present.
     */
    public boolean expectKeyword(String keyword) {
        if (!isNextQuoted() && this.nextType == TokenType.STRING && this.nextText.equalsIgnoreCase(keyword)) {
            parseNext();
            return true;
        }
        return false;
    }

    /**
     * Demands that one of two token types must be found.
     * @param a The first required type.
     * @param b The second required type.
     * @return This parser or subclass.
     */
    public StringParser require(TokenType a, TokenType b) {
        if (!expect(a)) {
            if (!expect(b)) {
                throw new IllegalArgumentException(String.format("Expected %s or %s, found '%s'", a, b, nextToken()));
            }
        }
        return this;
    }

    /**
     * Demands that the next token must have the specified type and then this
     * method acts like {@link #expect(TokenType)} otherwise this method throws error.
     * @param type The expected type
     * @return This parser or subclass.
     */
    public StringParser require(TokenType type) {
        if (expect(type)) {
            return this;
        }
        throw new IllegalArgumentException(String.format("Expected %s, found '%s'", type, nextToken()));
    }

    /**
     * Same as {@link #require(com.bradato.util.parser.StringParser.TokenType)} but throws {@link ParseException}.
     *
     * @param type The required type.
     * @return This parser or subclass.
     * @throws ParseException If the token is not the required type.
     */
    public StringParser requireEx(TokenType type) throws ParseException {
        if (expect(type)) {
            return this;
        }
        throw new ParseException(String.format("Expected %s, found '%s'", type, nextToken()), this.nextStartOffset);
    }

    /**
     * Requires the next token be some keyword.
     * @param keyword The expected text.
     * @return This parser or subclass. So we can chain calls.
     */
    public StringParser requireKeyword(String keyword) {
        if (expectKeyword(keyword)) {
            return this;
        }
        throw new IllegalArgumentException(String.format("Expected %s, found: %s", keyword, nextToken()));
    }

    /**
     * Gets the string that was read by the last call.
     *
     * @return The last string.
     */
    public String getString() {
        return this.tokenText;
    }

    /**
     * Gets the binary that was read by the last call.
     *
     * @return The last binary.
     */
    public byte[] getBinary() {
        // Valid only after a BINARY token was consumed; other current text would be decoded as if
        // it were hex.
        return parseBinary(this.tokenText);
    }

    /**
     * Gets the float that was read by the last call.
     *
     * @return The last float.
     */
    public float getFloat() {
        return Float.parseFloat(this.tokenText);
    }

    /**
     * Gets the double that was read by the last call.
     *
     * @return The last double.
     */
    public double getDouble() {
        return Double.parseDouble(this.tokenText);
    }

    /**
     * Gets the integer that was read by the last call.
     *
     * @return The last integer.
     */
    public int getInteger() {
        return Integer.parseInt(this.tokenText);
    }

    /**
     * Gets the long that was read by the last call.
     *
     * @return The last long.
     */
    public long getLong() {
        return Long.parseLong(this.tokenText);
    }

    /**
     * Gets the decimal that was read by the last call.
     *
     * @return The last decimal.
     */
    public BigDecimal getDecimal() {
        return new BigDecimal(this.tokenText);
    }

    /**
     * Gets the date that was read by the last call.
     *
     * @param timeZone the time zone to use in the case that no timezone is specified
     * @return The last date.
     * @see BradatoDateFormat#parse(String, TimeZone)
     */
    public Date getDate(TimeZone timeZone) {
        return BradatoDateFormat.parse(this.tokenText, timeZone);
    }

    /**
     * Reads a {@link FieldExpression} as specified. A quoted value holds the whole expression,
     * with an optional alias.
     *
     * @return The parsed field expression.
     */
    public FieldExpression readFieldExpression() {
        // A quoted value is parsed on its own as a complete field expression, alias included, and
        // must hold nothing more; otherwise parsing goes on from this parser's current position.
        if (expectQuotedString()) {
            StringParser reader = valueOf(getString());
            FieldExpression value = FieldExpressionFactory.parseFieldExpression(reader);
            reader.require(TokenType.EOS);
            return value;
        }
        return FieldExpressionParsers.parseArgument(this);

    }

    /**
     * Reads the next token as a series of bytes.
     *
     * @return A byte array.
     */
    public byte[] readBinary() {
        switch (this.nextType) {
            case BINARY:
                parseNext();
                return parseBinary(this.tokenText);
            default:
                throw new IllegalArgumentException(String.format("Expected binary, found '%s'", this.nextText));
        }
    }

    /**
     * Reads the next token as a string.
     *
     * @return A string.
     */
    public String readString() {
        switch (this.nextType) {
            case BINARY:
                parseNext();
                return this.tokenText;
            // BINARY, INTEGER, FLOAT and DATE are also returned as their raw text, so "0x1F" or
            // "12" can be read as strings.
            case STRING:
                parseNext();
                return this.tokenText;
            case INTEGER:
                parseNext();
                return this.tokenText;
            case FLOAT:
                parseNext();
                return this.tokenText;
            case DATE:
                parseNext();
                return this.tokenText;
            default:
                throw new IllegalArgumentException(String.format("Expected string, found '%s'", this.nextText));
        }
    }

    /**
     * Require and gets the next token as a string.
     *
     * @return A string.
     * @throws IllegalArgumentException When the next token is not a string.
     * @see #expectKeyword()
     */
    public String readKeyword() {
        if (expectKeyword()) {
            return getString();
        }
        throw new IllegalArgumentException(String.format("Expected keyword, found: %s", this.nextText));
    }

    /**
     * Reads the next token as a float.
     *
     * @return A float.
     */
    public float readFloat() {
        return require(TokenType.FLOAT, TokenType.INTEGER).getFloat();
    }

    /**
     * Reads the next token as a double.
     *
     * @return A double.
     */
    public double readDouble() {
        switch (this.nextType) {
            case INTEGER:
                parseNext();
                return Long.parseLong(this.tokenText);
            case FLOAT:
                parseNext();
                return Double.parseDouble(this.tokenText);
            default:
                throw new IllegalArgumentException(String.format("Expected double, found '%s'", this.nextText));
        }
    }

    /**
     * Read a point expressed in the format <code>(x,y)</code>.
     *
     * @return The parsed point.
     */
    public Point readPoint() {
        require(TokenType.LPAREN);
        double x = readDouble();
        require(TokenType.COMMA);
        double y = readDouble();
        require(TokenType.RPAREN);
        return new Point(x, y);
    }

    /**
     * Reads the next token as a decimal if it is a number.
     *
     * @return A decimal, or null if the next token is not a number.
     */
    public BigDecimal expectDecimal() {
        switch (this.nextType) {
            case INTEGER:
                parseNext();
                return new BigDecimal(this.tokenText);
            case FLOAT:
                parseNext();
                return new BigDecimal(this.tokenText);
            default:
                return null;
        }
    }

    /**
     * Reads the next token as a decimal.
     *
     * @return A decimal.
     */
    public BigDecimal readDecimal() {
        switch (this.nextType) {
            case INTEGER:
                parseNext();
                return new BigDecimal(this.tokenText);
            case FLOAT:
                parseNext();
                return new BigDecimal(this.tokenText);
            default:
                throw new IllegalArgumentException(String.format("Expected number, found '%s'", this.nextText));
        }
    }

    /**
     * Reads the next token as an integer.
     *
     * @return An integer.
     */
    public int readInteger() {
        return require(TokenType.INTEGER).getInteger();
    }

    /**
     * Reads the next token as a long integer.
     *
     * @return A long.
     */
    public long readLong() {
        return require(TokenType.INTEGER).getLong();
    }

    /**
     * Reads a non negative integer from the input stream.
     *
     * @return The integer.
     */
    public int readUnsigned() {
        int value = readInteger();
        if (value < 0) {
            throw new IllegalArgumentException(String.format("Expected unsigned, found: %d", value));
        }
        return value;
    }

    /**
     * Read a boolean or an integer from the token stream.
     *
     * @return The value
     * @throws IllegalArgumentException If the boolean cannot be parsed.
     * @see ObjectUtils#parseBoolean(String)
     */
    public boolean readBoolean() {
        switch (this.nextType) {
            case STRING:
                Boolean value = ObjectUtils.parseBoolean(this.nextText);
                if (value != null) {
                    parseNext();
                    return value;
                }
                throw new IllegalArgumentException(String.format("Expected boolean, found: %s", this.nextText));
            case INTEGER:
                parseNext();
                // Any non-zero integer is true; a STRING is consumed only if
                // ObjectUtils.parseBoolean recognizes it.
                return Long.parseLong(this.tokenText) != 0;
            default:
                throw new IllegalArgumentException(String.format("Expected boolean, found: %s", this.nextText));
        }
    }

    /**
     * Reads the next token as an ISO date.
     *
     * @param timeZone the time zone to use in the case that no timezone is specified
     * @return The parsed date.
     * @see BradatoDateFormat#parse(String, TimeZone)
     * @throws IllegalArgumentException If the next token is not a string, integer or date.
     */
    public Date readIsoDate(TimeZone timeZone) {
        switch (this.nextType) {
            case STRING:
                parseNext();
                return BradatoDateFormat.parse(this.tokenText, timeZone);
            case INTEGER:
                parseNext();
                return BradatoDateFormat.parse(this.tokenText, timeZone);
            case DATE:
                parseNext();
                return BradatoDateFormat.parse(this.tokenText, timeZone);

            default:
                throw new IllegalArgumentException(String.format("Expected date, found: %s", this.nextText));
        }
    }

    /**
     * Reads the next token as an ISO date or epoch milliseconds.
     *
     * @param timeZone the time zone to use in the case that no timezone is specified
     * @return The parsed date.
     * @see BradatoDateFormat#parse(String, TimeZone)
     * @throws IllegalArgumentException If the next token is not a string, integer or date.
     */
    public Date readDate(TimeZone timeZone) {
        switch (this.nextType) {
            case STRING:
                parseNext();
                return BradatoDateFormat.parse(this.tokenText, timeZone);
            case INTEGER:
                parseNext();
                // An integer here is taken as epoch milliseconds, whereas readIsoDate passes the
                // same digits to the date parser.
                return new Date(Long.parseLong(this.tokenText));
            case DATE:
                parseNext();
                return BradatoDateFormat.parse(this.tokenText, timeZone);
            default:
                throw new IllegalArgumentException(String.format("Expected date, found: %s", this.nextText));
        }
    }

    /**
     * Checks whether a character is a date separator, a dash or a period.
     * @param index The index of the character to check.
     * @return True if the character is a date separator.
     */
    private boolean isDateSep(int index) {
        switch (this.source.charAt(index)) {
            case '-':
                return true;
            case '.':
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks whether a character separates the date from the time, a space or <code>T</code>.
     * @param index The index of the character to check.
     * @return True if the character is a time separator.
     */
    private boolean isTimeSep(int index) {
        switch (this.source.charAt(index)) {
            case ' ' :
                return true;
            case 'T' :
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks whether a character is a digit.
     * @param index The index of the character to check.
     * @return True if the character is a digit.
     */
    private boolean isDigit(int index) {
        switch (this.source.charAt(index)) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks whether a character is a break character. These characters cause the parser to stop
     * parsing a string value and return a token.
     *
     * @param c The character to check.
     * @return True if the character is a break character.
     */
    private boolean isBreakChar(char c) {
        switch (c) {
            // The full width colon shares the COLON flag with ':' and is also returned as a COLON
            // token.
            case  '：':
                return enabled(TokenType.COLON);
            case ',':
                return enabled(TokenType.COMMA);
            case '^':
                return enabled(TokenType.CARET);
            case '(':
                return enabled(TokenType.LPAREN);
            case ')':
                return enabled(TokenType.RPAREN);
            case '{':
                return enabled(TokenType.LCURLY);
            case '}':
                return enabled(TokenType.RCURLY);
            case ':':
                return enabled(TokenType.COLON);
            case ';':
                return enabled(TokenType.SEMICOLON);
            case '=':
                return enabled(TokenType.EQ);
            // '!', '<' and '>' always end a string regardless of flags, so "a<b" splits into three
            // tokens.
            case '!':
                return true;
            case '<':
                return true;
            case '>':
                return true;
            case '/':
                return enabled(TokenType.SLASH);
            case '~':
                return enabled(TokenType.TILDA);
            case '@':
                return enabled(TokenType.AT);
            case '[':
                return enabled(TokenType.LSQUARE);
            case ']':
                return enabled(TokenType.RSQUARE);
            default:
                // Any Unicode whitespace ends a string, though parseNext itself skips only space,
                // tab, CR and LF.
                return Character.isWhitespace(c);
        }
    }

    /**
     * Check whether a character is any of the reserved characters.
     * @param c the character to check
     * @return the result of the check
     */
    private static boolean isReserved(char c) {
        switch (c) {
            case  '：':
                return true;
            case '"':
                return true;
            case '\'':
                return true;
            case '\\':
                return true;
            case ',':
                return true;
            case ':':
                return true;
            case ';':
                return true;
            case '(':
                return true;
            case ')':
                return true;
            case '!':
                return true;
            case '<':
                return true;
            case '>':
                return true;
            case '=':
                return true;
            case '[':
                return true;
            case ']':
                return true;
            case '{':
                return true;
            case '}':
                return true;
            case '/':
                return true;
            case '@':
                return true;
            case '^':
                return true;
            case '~':
                return true;
            default:
                return Character.isWhitespace(c);
        }
    }

    /**
     * Conditionally quote some text only if it contains a reserved character.
     * @param text the text to consider quoting.
     * @return the text; quoted if necessary.
     */
    public static String quote(String text) {
        // Null is returned unchanged and an empty string becomes "". Quoting is triggered by any
        // character that is reserved whatever the flags, including both quote characters.
        if (text != null) {
            if (text.length() == 0) {
                return "\"\"";
            }
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (isReserved(c)) {
                    return ModelStringUtils.quote(text);
                }
            }
        }
        return text;
    }

    /**
     * The opening quote is at pos. A backslash takes the next character literally, and a trailing
     * lone backslash is dropped. The token text excludes the quotes.
     */
    private int parseQuotedString(char endQuote, SubType quoteType) {
        final int start = this.pos;
        this.pos++;
        this.buffer.setLength(0);
        while (this.pos < this.end) {
            char c = this.source.charAt(this.pos);
            this.pos++;
            if (c == endQuote) {
                this.nextType = TokenType.STRING;
                this.nextText = this.buffer.toString();
                this.nextSubType = quoteType;
                return this.pos;
            } else if (c == '\\') {
                if (this.pos < this.end) {
                    this.buffer.append(this.source.charAt(this.pos));
                    this.pos++;
                }
            } else {
                this.buffer.append(c);
            }
        }
        // no close quote, fall back to simple string
        this.pos = start;
        return parseString();
    }

    /**
     * Scans up to the next break char. While no backslash has been seen the token is a plain
     * substring. At the first backslash the text so far is copied to buffer, and from then on
     * characters are appended with escapes resolved.
     */
    private int parseString() {
        final int start = this.pos;
        boolean escaped = false;
        while (this.pos < this.end) {
            final char c = this.source.charAt(this.pos);
            if (escaped) {
                if (isBreakChar(c)) {
                    break;
                }
                if (c == '\\') {
                    this.pos++;
                    if (this.pos < this.end) {
                        this.buffer.append(this.source.charAt(this.pos));
                        this.pos++;
                    }
                } else {
                    this.buffer.append(c);
                    this.pos++;
                }
            } else {
                if (isBreakChar(c)) {
                    break;
                } else if (c == '\\') {
                    // Buffer is reset here because it may still hold text from an earlier quoted
                    // string.
                    this.buffer.setLength(0);
                    this.buffer.append(this.source.substring(start, this.pos));
                    this.pos++;
                    if (this.pos < this.end) {
                        this.buffer.append(this.source.charAt(this.pos));
                        this.pos++;
                    }
                    escaped = true;
                } else {
                    this.pos++;
                }
            }
        }
        this.nextType = TokenType.STRING;
        this.nextSubType = SubType.NONE;
        this.nextText = escaped ? this.buffer.toString() : this.source.substring(start, this.pos);
        return this.pos;
    }

    /**
     * width is the number of characters already matched as a date. The token is accepted only if
     * followed by end of input, a break char, or 'Z' plus end or break. For example,
     * "2020-01-02Z," gives "2020-01-02Z" with width 10.
     */
    private int parseDate(int width) {
        if (this.pos + width < this.end) {
            char c = this.source.charAt(this.pos + width);
            if (c == 'Z') {
                if (this.pos + width + 1 == this.end || isBreakChar(this.source.charAt(this.pos + width + 1))) {
                    this.nextType = TokenType.DATE;
                    this.nextText = this.source.substring(this.pos, this.pos + width + 1);
                    this.pos += width + 1;
                    return this.pos;
                }
            } else if (isBreakChar(c)) {
                this.nextType = TokenType.DATE;
                this.nextText = this.source.substring(this.pos, this.pos + width);
                this.pos += width;
                return this.pos;
            }
            // Something else follows the matched width, for example a letter, so the text is not a
            // date; pos is unchanged and the caller tries other forms.
            return this.pos;
        }
        // The match runs exactly to the end of input, so it is a date with nothing after it.
        this.nextType = TokenType.DATE;
        this.nextText = this.source.substring(this.pos, this.pos + width);
        this.pos += width;
        return this.pos;
    }

    /**
     * Tries the longest form first: yyyy?mm?dd (10), then with hh:mm (16), :ss (19), .SSS (23),
     * where ? is '-' or '.' and the time separator is ' ' or 'T'. The bounds checks use index+N <
     * end so each charAt stays in range.
     */
    private int parseDate() {
        // date, then optionally hours and minutes, seconds and milliseconds
        if (this.pos + 9 < this.end && isDigit(this.pos) && isDigit(this.pos + 1) && isDigit(this.pos + 2) && isDigit(this.pos + 3) &&
                isDateSep(this.pos + 4) && isDigit(this.pos + 5) && isDigit(this.pos + 6) &&
                isDateSep(this.pos + 7) && isDigit(this.pos + 8) && isDigit(this.pos + 9)) {
            // A time part that fails its own pattern drops back to the shorter width.
            // parseDate(width) then needs a break char at that position, and a space counts, so
            // "2020-01-02 xx" still yields the 10-character date.
            if (this.pos + 15 < this.end && isTimeSep(this.pos + 10) && isDigit(this.pos + 11) && isDigit(this.pos + 12) && this.source.charAt(this.pos + 13) == ':' && isDigit(this.pos + 14) && isDigit(this.pos + 15)) {
                if (this.pos + 18 < this.end && this.source.charAt(this.pos + 16) == ':' && isDigit(this.pos + 17) && isDigit(this.pos + 18)) {
                    if (this.pos + 22 < this.end && this.source.charAt(this.pos + 19) == '.' && isDigit(this.pos + 20) && isDigit(this.pos + 21) && isDigit(this.pos + 22)) {
                        return parseDate(23);
                    }
                    return parseDate(19);
                }
                return parseDate(16);
            }
            return parseDate(10);
        }
        return this.pos;
    }

    /**
     * Accepts 0x or 0X followed by an even number of hex digits, ended by a break char or end of
     * input. "0x" with no digits counts as zero nibbles, so it is a BINARY token of empty bytes.
     * On any failure pos is restored to start.
     */
    private int parseBinary() {
        // check for 0x
        final int start = this.pos;
        char c = this.source.charAt(this.pos);
        if (c == '0') {
            this.pos++;
            if (this.pos < this.end) {
                c = this.source.charAt(this.pos);
                if (c == 'x' || c == 'X') {
                    this.pos++;
                    int nibbles = 0;
                    while (this.pos < this.end) {
                        c = this.source.charAt(this.pos);
                        int digit = Character.digit(c, 16);
                        if (digit != -1) {
                            this.pos++;
                            nibbles++;
                        } else if (isBreakChar(c) && nibbles % 2 == 0) {
                            this.nextType = TokenType.BINARY;
                            this.nextText = this.source.substring(start, this.pos);
                            return this.pos;
                        } else {
                            this.pos = start;
                            return start;
                        }
                    }
                    if (nibbles % 2 == 0) {
                        this.nextType = TokenType.BINARY;
                        this.nextText = this.source.substring(start, this.pos);
                        return this.pos;
                    }
                }
            }
        }
        this.pos = start;
        return start;
    }
    /**
     * Returns the new pos. Tries date, then binary, then integer or float. Any character that is
     * not part of a number restarts at start as a plain string, so "12ab" is one STRING.
     */
    private int parseNumber() {
        final int start = this.pos;
        char c = this.source.charAt(this.pos);
        // A leading minus skips the date and binary checks; "-" not followed by a digit is parsed
        // as a string, so "-foo" is one STRING token.
        if (c == '-') {
            this.pos++;
            if (this.pos >= this.end || !isDigit(this.pos)) {
                this.pos = start;
                return parseString();
            }
        } else {
            // Date and binary must be tried before the integer loop, since both begin with digits;
            // "2020-01-02" would otherwise break at '-' and become a STRING.
            if (parseDate() != start) {
                return this.pos;
            } else if (parseBinary() != start) {
                return this.pos;
            }
        }
        while (this.pos < this.end) {
            c = this.source.charAt(this.pos);
            // This uses Character.isDigit, which also accepts non-ASCII digits, unlike the private
            // isDigit used for dates.
            if (Character.isDigit(c)) {
                this.pos++;
            } else if (isBreakChar(c)) {
                this.nextType = TokenType.INTEGER;
                this.nextText = this.source.substring(start, this.pos);
                return this.pos;
            } else if (c == '.') {
                break;
            } else {
                this.pos = start;
                return parseString();
            }
        }
        // Reached only after the '.' break, or when the integer loop ended at end of input, in
        // which case pos == end and the token is an INTEGER below.
        if (this.pos < this.end) {
            this.pos++;
            boolean exp = false;
            while (this.pos < this.end) {
                c = this.source.charAt(this.pos);
                if (Character.isDigit(c)) {
                    this.pos++;
                } else if (c == 'e' || c == 'E') {
                    this.pos++;
                    exp = true;
                    break;
                } else if (isBreakChar(c)) {
                    this.nextType = TokenType.FLOAT;
                    this.nextText = this.source.substring(start, this.pos);
                    return this.pos;
                } else {
                    this.pos = start;
                    return parseString();
                }
            }
            // The break after 'e' means pos may equal end here, as in "1.5e".
            if (exp && this.pos < this.end) {
                c = this.source.charAt(this.pos);
                if (c == '-' || c == '+') {
                    this.pos++;
                }
                while (this.pos < this.end) {
                    c = this.source.charAt(this.pos);
                    if (Character.isDigit(c)) {
                        this.pos++;
                    } else if (isBreakChar(c) && Character.isDigit(this.source.charAt(this.pos - 1))) {
                        this.nextType = TokenType.FLOAT;
                        this.nextText = this.source.substring(start, this.pos);
                        return this.pos;
                    } else {
                        this.pos = start;
                        return parseString();
                    }
                }
            }
            // An exponent with no digit after it, as in "1.5e" or "1.5e+", is a string like "1.5x".
            if (exp && !Character.isDigit(this.source.charAt(this.pos - 1))) {
                this.pos = start;
                return parseString();
            }
            // Reached when input ends inside the fraction or exponent, for example "1." or
            // "1.5e3", which are returned as FLOAT text.
            this.nextType = TokenType.FLOAT;
            this.nextText = this.source.substring(start, this.pos);
            return this.pos;
        }
        this.nextType = TokenType.INTEGER;
        this.nextText = this.source.substring(start, this.pos);
        return this.pos;
    }

    /**
     * Disabled break chars are not tokens; the character starts a STRING instead. isBreakChar also
     * returns false for it, so it can sit inside a word such as "a,b".
     */
    private int parseBreakChar(TokenType type, String text) {
        if (enabled(type)) {
            this.nextType = type;
            this.nextText = text;
            this.pos++;
            return this.pos;
        }
        return parseString();
    }

    /**
     * Shifts the lookahead into the current token, then scans one new lookahead. endOffset is
     * taken from pos before scanning, so it marks the end of the token just consumed, including no
     * trailing whitespace.
     */
    private int parseNext() {
        this.tokenText = this.nextText;
        this.subType = this.nextSubType;
        this.nextSubType = SubType.NONE;
        this.startOffset = this.nextStartOffset;
        this.endOffset = this.pos;
        // Space, tab, CR and LF are skipped at once; other whitespace is skipped in the default
        // branch, since parseString would stop at once on it.
        while (this.pos < this.end) {
            this.nextStartOffset = this.pos;
            final char c = this.source.charAt(this.pos);
            switch (c) {
                case ' ':
                case '\t':
                case '\r':
                case '\n':
                    this.pos++;
                    break;
                case '-':
                    return parseNumber();
                case '"':
                    return parseQuotedString('"', SubType.DOUBLE_QUOTED);
                case '\'':
                    return parseQuotedString('\'', SubType.SINGLE_QUOTED);
                case '=':
                    return parseBreakChar(TokenType.EQ, "=");
                case '/':
                    return parseBreakChar(TokenType.SLASH, "/");
                case '[':
                    return parseBreakChar(TokenType.LSQUARE, "[");
                case ']':
                    return parseBreakChar(TokenType.RSQUARE, "]");
                case  '：':
                    return parseBreakChar(TokenType.COLON, "：");
                case ',':
                    return parseBreakChar(TokenType.COMMA, ",");
                case '^':
                    return parseBreakChar(TokenType.CARET, "^");
                case '{':
                    return parseBreakChar(TokenType.LCURLY, "{");
                case '}':
                    return parseBreakChar(TokenType.RCURLY, "}");
                case ':':
                    return parseBreakChar(TokenType.COLON, ":");
                case ';':
                    return parseBreakChar(TokenType.SEMICOLON, ";");
                case '@':
                    return parseBreakChar(TokenType.AT, "@");
                case '(':
                    return parseBreakChar(TokenType.LPAREN, "(");
                case ')':
                    return parseBreakChar(TokenType.RPAREN, ")");
                case '~':
                    return parseBreakChar(TokenType.TILDA, "~");

                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    return parseNumber();
                // A lone '!' is not a token of its own type; it is read as the string "!", since
                // isBreakChar always returns true for '!' and parseString would stop at once.
                case '!':
                    // only treat != as a token for parsing conditions
                    this.pos++;
                    if (this.pos < this.end && this.source.charAt(this.pos) == '=') {
                        this.pos++;
                        this.nextText = "!=";
                        this.nextType = TokenType.NE;
                        return this.pos;
                    }
                    this.nextText = "!";
                    this.nextType = TokenType.STRING;
                    this.nextSubType = SubType.NONE;
                    return this.pos;
                // '<' and '>' are always tokens, whatever the flags, unlike the single-character
                // tokens handled by parseBreakChar.
                case '<':
                    this.pos++;
                    if (this.pos < this.end) {
                        switch (this.source.charAt(this.pos)) {
                            case '=':
                                this.nextType = TokenType.LE;
                                this.nextText = "<=";
                                this.pos++;
                                return this.pos;
                            case '>':
                                this.nextType = TokenType.NE;
                                this.nextText = "<>";
                                this.pos++;
                                return this.pos;
                            default:
                                this.nextType = TokenType.LT;
                                this.nextText = "<";
                                return this.pos;
                        }
                    }
                    this.nextType = TokenType.LT;
                    this.nextText = "<";
                    return this.pos;
                case '>':
                    this.pos++;
                    if (this.pos < this.end && this.source.charAt(this.pos) == '=') {
                        this.nextType = TokenType.GE;
                        this.nextText = ">=";
                        this.pos++;
                        return this.pos;
                    }
                    this.nextType = TokenType.GT;
                    this.nextText = ">";
                    return this.pos;
                default:
                    if (Character.isWhitespace(c)) {
                        this.pos++;
                        break;
                    }
                    return parseString();
            }
        }
        // Reaching the end leaves an empty EOS lookahead; further parseNext calls keep returning
        // EOS, so the read methods throw rather than loop.
        this.nextText = "";
        this.nextType = TokenType.EOS;
        return this.end;
    }

    /**
     * Quickly creates a parser to try parsing the given text. The parser will use the default settings to decide on
     * break characters that separate tokens.
     * @param value The string to parse.
     * @return A parser for the value.
     */
    public static StringParser valueOf(String value) {
        return StringParserFactory.DEFAULT_INSTANCE.getParser(value);
    }

    /**
     * Quickly creates a parser to try parsing the given text. The parser will use the default settings to decide on
     * break characters that separate tokens.
     * @param value The string to parse.
     * @param metas The metadata.
     * @return A parser for the value.
     */
    public static StringParser valueOf(String value, MessageMetadata metas) {
        return StringParserFactory.DEFAULT_INSTANCE.getParser(value, metas);
    }

    /**
     * Quickly creates a parser to try parsing the given text. The parser will use the default settings to decide on
     * break characters that separate tokens.
     * @param value The string to parse.
     * @param cgi The CGI request.
     * @return A parser for the value.
     */
    public static StringParser valueOf(String value, CgiRequest cgi) {
        return StringParserFactory.DEFAULT_INSTANCE.getParser(value, cgi);
    }

    /**
     * Converts a <code>0x</code> prefixed hex encoded string into a binary array.
     *
     * @param value A hex encoded string.
     * @return The converted binary value.
     */
    private static byte[] parseBinary(String value) {
        // The value includes the "0x" prefix, so length-1 over 2 counts the bytes; for "0xABCD",
        // (6-1)/2 = 2 bytes, 0xAB and 0xCD. Hex digits start at index 2.
        byte[] data = new byte[(value.length() - 1) / 2];
        for (int i = 0; i < data.length; i++) {
            char a = value.charAt(i * 2 + 2);
            char b = value.charAt(i * 2 + 3);
            data[i] = (byte) ((Character.digit(a, 16) << 4) | Character.digit(b, 16));
        }
        return data;
    }
}
