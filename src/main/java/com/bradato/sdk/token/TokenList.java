package com.bradato.sdk.token;

import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.PhraseNear;
import com.bradato.util.ObjectUtils;
import com.bradato.util.SerializationUtils;
import com.bradato.util.parser.TokenListParser;
import com.bradato.util.parser.TokenListSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;

/**
 * A list of positions in a token stream, where each position may contain
 * one or more tokens.
 */
public class TokenList extends TokenSink implements Cloneable, Iterable<Token>, Externalizable {
  /**
   * Flag bits stop at bit 6, so a real flag byte is at most 0x7F and 0xFF can mark the versioned
   * header.
   */
  private static final int TOKEN_HEADER_BYTE = 0xFF;

  private static final int TOKEN_TEXT_FLAG = (1 << 0);
  private static final int TOKEN_ANNOTATIONS_FLAG = (1 << 1);

  private static final int TOKEN_START_OFFSET_FLAG = (1 << 2);
  private static final int TOKEN_END_OFFSET_FLAG = (1 << 3);

  // increment flags
  private static final int TOKEN_INCREMENT_ONE_FLAG = (1 << 4);
  private static final int TOKEN_INCREMENT_ZERO_FLAG = (1 << 5);

  // annotation optimizations
  private static final int TOKEN_TOKENIZED_FLAG = (1 << 6);

  /**
   * A token whose annotations equal exactly this mask is written with TOKEN_TOKENIZED_FLAG alone
   * and carries no annotation bytes.
   */
  private static final long TOKENIZED_ANNOTATION = TokenAnnotation.TOKENIZED.mask();

  /**
   * Slot is text.hashCode() & 16383, so negative hash codes still land in 0..16383; a colliding
   * text replaces the slot's entry.
   */
  private static final int INTERN_HASH_SIZE = 1<<14;
  private static final int INTERN_HASH_MASK = INTERN_HASH_SIZE - 1;

  private static final long serialVersionUID = -7537436873450206778L;

  /**
   * A node of the doubly linked token list, holding a token and its
   * position increment.
   */
  static final class Element implements Cloneable {
    /** The next element in the list */
    Element next = null;
    /** The previous element in the list */
    Element previous = null;
    /** The token at this location */
    Token value = null;
    /** The increment for this token relative to the previous token */
    int increment;

    private Element() {}

    private Element(Token value, Element previous, Element next, int increment) {
      this.value = value;
      this.next = next;
      this.previous = previous;
      this.increment = increment;
    }

    /**
     * Increments must match; tokens are compared with every annotation bit (TOKEN_ANNOTATION_MASK
     * is -1).
     */
    @Override
    public boolean equals(Object other) {
      if(other == null)
        return false;
      if(this == other)
        return true;
      if(other instanceof Element) {
        Element e = (Element)other;
        if(increment != e.increment)
          return false;
        if(value == e.value)
          return true;
        if(value != null) {
          return e.value != null && value.equals(e.value, TOKEN_ANNOTATION_MASK);
        }
        else
          return false;
      }
      else
        return false;
    }

    @Override
    public int hashCode() {
      return value.hashCode()^increment;
    }

    /**
     * Copies the token, but next and previous still point into the source list; TokenList.clone
     * relinks them.
     */
    @Override
    public Element clone() {
      try {
        Element e = (Element)super.clone();
        e.value = value.clone();
        return e;
      }
      catch(final CloneNotSupportedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /** The start of the token list */
  Element head = null;

  /** The end of the token list */
  Element tail = null;

  /** The number of tokens in this list */
  int size = 0;

  /**
   * Hash table used to share equal token texts once the list has grown
   * large. Created lazily when the list reaches {@link #INTERN_HASH_SIZE} tokens.
   */
  private transient String[] intern = null;

  /**
   * A hint for how many tokens remain to be processed.
   */
  @com.bradato.util.SuppressWarnings("SE_TRANSIENT_FIELD_NOT_RESTORED")
  private transient int maxRemainingTokens = -1;

  public TokenList() {
  }

  public TokenList(String token) {
    add(token);
  }

  public TokenList(Token token) {
    add(token);
  }

  public TokenList(String... tokens) {
    for(final String t : tokens) {
      add(t);
    }
  }

  public TokenList(Token... tokens) {
    for(final Token t : tokens) {
      add(t);
    }
  }

  /**
   * Dropping the intern table means a refilled list builds a new one only when it again reaches
   * INTERN_HASH_SIZE tokens.
   */
  public void clear() {
    intern = null;
    head = tail = null;
    size = 0;
  }

  /**
   * Removes from the end one element at a time; a maxSize at or above size leaves the list
   * unchanged.
   */
  public void truncate(int maxSize) {
    while(size > maxSize)
      remove(tail);
  }

  /**
   * Returns the earlier equal String held in this slot, so repeated texts share one instance;
   * before the table exists, text is returned as is.
   */
  private String intern(String text) {
    if(intern != null) {
      // see if we can intern the token to normalize it
      final int code = text.hashCode()&INTERN_HASH_MASK;
      String entry = intern[code];
      if(entry != null && entry.equals(text)) {
        return entry;
      }
      else {
        intern[code] = text;
      }
    }
    return text;
  }

  /**
   * Convert this token list to a phrase query. In the case of a single token,
   * this will return a simple term. Otherwise a phrase query will be generated.
   * If the list contains no tokens, the result will be <code>null</code>
   * instead of an empty phrase query.
   * @return The query or <code>null</code> if there are no tokens.
   */
  public Phrase toPhrase() {
    return toPhrase(0);
  }

  /**
   * Convert this token list to a phrase query. In the case of a single token,
   * this will return a simple term. Otherwise a phrase query will be generated.
   * If the list contains no tokens, the result will be <code>null</code>
   * instead of an empty phrase query.
   * @param offsetBase an absolute offset base to apply to all Phrases
   * @return The query or <code>null</code> if there are no tokens.
   */
  public Phrase toPhrase(int offsetBase) {
    // Each position becomes one term; tokens stacked at the same position are handled by
    // Position.toPhrase.
    PositionIterator iter = positions();
    if(!iter.hasNext())
      return null;

    Phrase root = iter.next().toPhrase(offsetBase);
    if(!iter.hasNext())
      return root;

    PhraseNear phrase = new PhraseNear(true, 0);
    phrase.addTerm(root);
    do {
      phrase.addTerm(iter.next().toPhrase(offsetBase));
    } while(iter.hasNext());
    return phrase;
  }

  /**
   * Get a hint for how many tokens remain to process. No guarantee is made that this
   * value was set or is accurate.
   *
   * @return The estimated maximum number of tokens remaining.
   */
  public int getMaxRemainingTokens() {
    return maxRemainingTokens;
  }
  /**
   * Set a hint for how many tokens remain to process. No guarantee is made that this
   * value is accurate.
   *
   * @param value The estimated maximum number of tokens remaining.
   */
  public void setMaxRemainingTokens(int value) {
    maxRemainingTokens = value;
  }

  public Token getFirst() {
    return head == null ? null : head.value;
  }

  public Token getLast() {
    return tail == null ? null : tail.value;
  }

  public int size() {
    return size;
  }

  /**
   * Tokens with startOffset >= endOffset are skipped, which includes zero-width scope tokens whose
   * start and end are equal; -1 if none qualifies.
   */
  public int getStartOffset() {
    //
    // find the token (skipping any mangled offsets)
    //
    for(Element e = head; e != null; e = e.next)
      if(e.value.startOffset < e.value.endOffset)
        return e.value.startOffset;
    return -1;
  }

  public int getEndOffset() {
    //
    // find the token (skipping any mangled offsets)
    //
    for(Element e = tail; e != null; e = e.previous)
      if(e.value.startOffset < e.value.endOffset)
        return e.value.endOffset;
    return -1;
  }

  /**
   * The head always opens a position whatever its increment; later tokens open one only with a
   * non-zero increment. Increments 1,0,2 give 2 positions.
   */
  public int getPositionCount() {
    Element e = head;
    int count = 0;
    if(e != null) {
      ++count;
      e = e.next;
    }
    while(e != null) {
      if(e.increment != 0)
        ++count;
      e = e.next;
    }
    return count;
  }

  public boolean containsWildcard() {
    for(Element e = head; e != null; e = e.next)
      if(e.value.containsWildcard())
        return true;
    return false;
  }

  @Override
  public TokenList append(String t) {
    add(new Token(t), DEFAULT_POSITION_INCREMENT);
    return this;
  }

  @Override
  public TokenList append(String t, int increment) {
    add(new Token(t), increment);
    return this;
  }

  @Override
  public TokenList append(Token t) {
    add(t, DEFAULT_POSITION_INCREMENT);
    return this;
  }

  @Override
  public TokenList append(Token t, int increment) {
    add(t, increment);
    return this;
  }

  /**
   * Always appends after the current tail.
   */
  @Override
  public void add(Token t, int increment) {
    if(tail == null)
      add(t, null, null, increment);
    else
      add(t, tail, tail.next, increment);
  }

  /**
   * Validation runs before any link changes, so a null token or negative increment leaves the list
   * as it was.
   */
  private Element newElement(Token value, Element previous, Element next, int increment) {
    if(value == null)
      throw new IllegalArgumentException("Token must not be null");
    if(increment < 0)
      throw new IllegalArgumentException("Increment must be >= 0");
    return new Element(value, previous, next, increment);
  }

  final Element add(Token value, Element previous, Element next, int increment) {
    // Runs once, when the 16384th token is about to be added, so the tokens already present are
    // interned too.
    if(size == INTERN_HASH_SIZE && intern == null) {
      intern = new String[INTERN_HASH_SIZE];
      for(Element e = head; e != null; e = e.next) {
        e.value.text = intern(e.value.text);
      }
    }
    Element element = newElement(value, previous, next, increment);

    if(next == null)
      tail = element;
    else
      next.previous = element;

    if(previous == null)
      head = element;
    else
      previous.next = element;

    ++size;

    //
    // finally after the token is linked in, normalize the text using the
    // intern hash
    //
    value.text = intern(value.text);

    return element;
  }

  /**
   * @param element the element to remove
   * @return the previous element, or null if {@link #head} was removed
   */
  final Element remove(Element element) {
    Element next = element.next;
    Element previous = element.previous;

    if(previous == null) {
      head = next;
    } else {
      previous.next = next;
    }

    if(next == null) {
      tail = previous;
    } else {
      next.previous = previous;
    }

    --size;

    element.next = element.previous = null;
    element.value = null;

    return previous;
  }

  public void remove(TokenAnnotation annotation) {
    PositionIterator positions = new PositionIterator(this);
    while(positions.hasNext()) {
      final Position pos = positions.next();
      pos.remove(annotation);
    }
  }

  @Override
  public TokenIterator iterator() {
    return new TokenIterator(this);
  }

  public TokenIterator listIterator() {
    return new TokenIterator(this);
  }

  public PositionIterator positions() {
    return new PositionIterator(this);
  }

  /**
   * All 64 bits set, so equality checks compare every annotation.
   */
  private static final long TOKEN_ANNOTATION_MASK = -1L;

  @Override
  public TokenList clone() {
    try {
      TokenList l = (TokenList)super.clone();

      // clone start of list
      if(head != null) {
        Element cur = head.clone();
        l.head = cur;
        cur.previous = null;

        // A cloned element still holds the source's next pointer, so next.next walks the source
        // list while each step swaps in a copy.
        for(Element next = cur.next; next != null; next = next.next) {
          next = next.clone();
          cur.next = next;
          next.previous = cur;
          cur = next;
        }

        l.tail = cur;
      }

      return l;
    }
    catch(final CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean equals(Object other) {
    if(this == other)
      return true;
    if(other instanceof TokenList) {
      TokenList o = (TokenList)other;
      if(size == o.size) {
        if(head != null) {
          Element ae = head;
          Element be = o.head;
          if(ae.value.equals(be.value, TOKEN_ANNOTATION_MASK)) {
            ae = ae.next;
            be = be.next;
            while(ae != null) {
              if(ae.equals(be)) {
                ae = ae.next;
                be = be.next;
              }
              else
                return false;
            }
          }
          else
            return false;
        }
        return true;
      }
      else
        return false;
    }
    else
      return false;
  }

  @Override
  public int hashCode() {
    int hash = 0;
    Element e = head;
    while(e != null) {
      // equals ignores the head's increment, so only the head's token is hashed
      hash = ObjectUtils.hashCode(hash, e == head ? e.value : e);
      e = e.next;
    }
    return hash;
  }

  @Override
  public String toString() {
    return size > 0 ? writeTo(new StringBuilder(size * 7)).toString() : "";
  }

  public String toQuotedString() {
    if(size < 1)
      return "";

    final StringBuilder buffer = new StringBuilder(size * 7);
    buffer.append('"');
    writeTo(buffer);
    buffer.append('"');
    return buffer.toString();
  }

  public StringBuilder writeTo(StringBuilder buffer) {
    writeTo(new StringTokenListSerializer(buffer));
    return buffer;
  }


  /**
   * Write the tokens out to the specified serializer.
   *
   * @param out
   *          the serializer sink
   */
  public void writeTo(TokenListSerializer out) {
    // Tokens with increment 0 are written into the position of the token before them.
    for(Element e = head; e != null; e = e.next) {
      out.startPosition(e.increment, e.value);
      while(e.next != null && e.next.increment == 0) {
        e = e.next;
        out.addToken(e.value);
      }
      out.endPosition();
    }
  }

  /**
   * The syntax is whatever TokenListParser accepts, such as the output of toString.
   */
  public static TokenList valueOf(String value) {
    TokenList tokens = new TokenList();
    TokenListParser.parse(value, tokens);
    return tokens;
  }

  public static String join(Iterable<Token> tokens, char joinChar) {
    return join(tokens.iterator(), joinChar);
  }

  public static String join(Iterator<Token> tokens, char joinChar) {
    if(tokens.hasNext()) {
      Token first = tokens.next();
      if(tokens.hasNext()) {
        StringBuilder buffer = new StringBuilder();
        first.write(buffer);
        do {
          buffer.append(joinChar);
          tokens.next().write(buffer);
        } while(tokens.hasNext());
        return buffer.toString();
      }
      else
        return first.toString();
    }
    else
      return "";
  }

  /**
   * endIndex is exclusive; endIndex <= startIndex returns an empty string.
   */
  public static String join(Token[] tokens, int startIndex, int endIndex, char joinChar) {
    int length = endIndex - startIndex;
    if(length < 1)
      return "";
    else if(length == 1)
      return tokens[startIndex].toString();
    else {
      StringBuilder buffer = new StringBuilder();
      tokens[startIndex].write(buffer);
      for(int i=startIndex+1; i<endIndex; ++i) {
        buffer.append(joinChar);
        tokens[i].write(buffer);
      }
      return buffer.toString();
    }
  }

  public String concat() {
    return concat(positions());
  }

  public static String concat(PositionIterator positions) {
    return concat((Iterator<Position>)positions);
  }

  public static String concat(Iterable<Position> positions) {
    return concat(positions.iterator());
  }

  /**
   * Only the first token of each position is used; a space is inserted where offsetGap to the
   * previous token is positive.
   */
  public static String concat(Iterator<Position> positions) {
    if(positions.hasNext()) {
      Token first = positions.next().get();
      Token tok;
      Token previous = first;
      if(positions.hasNext()) {
        StringBuilder b = new StringBuilder();
        first.write(b);
        do {
          tok = positions.next().get();
          if(tok.offsetGap(previous) > 0)
            b.append(' ');
          tok.write(b);
          previous = tok;
        } while(positions.hasNext());

        return b.toString();
      }
      else
        return first.toString();
    }
    else
      return "";
  }

  /**
   * A null or empty array gives an empty string.
   */
  public static String concat(Position... positions) {
    if(positions != null && positions.length != 0) {
      if(positions.length == 1)
        return positions[0].get().toString();
      else {
        Token tok;
        StringBuilder b = new StringBuilder();
        Token previous = positions[0].get();
        previous.write(b);
        for(int i=1; i<positions.length; ++i) {
          tok = positions[i].get();
          if(tok.offsetGap(previous) > 0)
            b.append(' ');
          tok.write(b);
          previous = tok;
        }
        return b.toString();
      }
    }
    else
      return "";
  }

  /**
   * Produces text such as "[a, b] 3:[c]"; an increment of 0 or 1 gets no "n:" prefix.
   */
  private static final class StringTokenListSerializer implements TokenListSerializer {

    private final StringBuilder buffer;
    private String prefix = "";

    public StringTokenListSerializer(StringBuilder buffer) {
      this.buffer = buffer;
    }

    @Override
    public void startPosition(int increment, Token token) {
      buffer.append(prefix);
      if(increment > 1)
        buffer.append(increment).append(':');
      buffer.append('[');

      token.writeTo(buffer);
    }

    @Override
    public void addToken(Token token) {
      buffer.append(',').append(' ');
      token.writeTo(buffer);
    }

    @Override
    public void endPosition() {
      buffer.append(']');
      prefix = " ";
    }
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException {
    // ObjectInput extends DataInput, so the cast selects the DataInput overload instead of
    // recursing.
    readExternal((DataInput)in);
  }

 @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    writeExternal((DataOutput)out);
 }

  /**
   * Used to read a stream of data in the format in which it was written by {@link #writeExternal(DataOutput)}.
   *
   * @param in
   *          the data stream
   * @throws java.io.IOException
   *           if reading from the stream fails
   * @return the token list just read
   */
  public TokenList readExternal(DataInput in) throws IOException {
    int version = 0;
    int lastStartOffset = 0;

    //
    // check for the header byte of the versioned format;
    // 255 is never a legal token flag byte
    //
    int flags = in.readByte()&0xFF;
    if(flags == TOKEN_HEADER_BYTE) {
      //
      // read token format version
      //
      version = in.readByte()&0xFF;

      //
      // read next marker byte
      //
      flags = in.readByte()&0xFF;;
    }

    //
    // continue processing until we hit the end marker
    //
    while(flags != 0) {
      //
      // default increment
      //
      int increment = 1;

      //
      // get the increment for this token
      //
      if((flags & TOKEN_INCREMENT_ZERO_FLAG) != 0)
        increment = 0;
      else if((flags & TOKEN_INCREMENT_ONE_FLAG) == 0)
        increment = SerializationUtils.readVInt(in);

      //
      // build the token
      //
      final String text = SerializationUtils.readString(in);
      final Token token = new Token(text);

      //
      // extract the annotations if they are any not empty
      //
      if((flags & TOKEN_TOKENIZED_FLAG) != 0)
        token.setAnnotations(TOKENIZED_ANNOTATION);
      else if((flags & TOKEN_ANNOTATIONS_FLAG) != 0)
        if ( version == 0 )
          token.setAnnotations(in.readLong());
        else
          token.setAnnotations(SerializationUtils.readSparseBits(in));

      //
      // extract the starting offset if it is not empty
      //
      if((flags & TOKEN_START_OFFSET_FLAG) != 0)
        if ( version == 0 )
          token.setStartOffset(in.readInt());
        else {
          // Tokens without a start offset do not move lastStartOffset, matching writeExternal.
          // Starts 10 and 15 arrive as deltas 10 and 5.
          token.setStartOffset(lastStartOffset + SerializationUtils.readZInt(in));    // offset is a delta distance from the previous one
          lastStartOffset = token.startOffset;
        }

      //
      // and finally the end offset
      //
      if((flags & TOKEN_END_OFFSET_FLAG) != 0)
        if ( version == 0 )
          token.setEndOffset(in.readInt());
        else
          token.setEndOffset(SerializationUtils.readZInt(in) + token.startOffset);   // offset is a delta distance

      //
      // add the token to the list
      //
      add(token, increment);

      //
      // read the next token header byte
      //
      flags = in.readByte()&0xFF;;
    }
    // Returned for chaining, since the tokens were read into this instance.
    return this;
  }

  /**
   * Write this list of tokens to the data output in a compressed format.
   *
   * @param out
   *          the data sink
   * @throws IOException
   */
  public void writeExternal(DataOutput out) throws IOException {
    //
    // write a special byte to indicate that we are using the
    // new format which contains a version identifier
    //
    out.writeByte(TOKEN_HEADER_BYTE);

    // the latest version is formatted as TOKEN_HEADER_BYTE, format version (byte), data.
    // the original version has no header and the data begins immediately.

    out.writeByte(1);     // format version

    // Only tokens that write a start offset update this, so deltas skip tokens with a zero start.
    int lastStartOffset = 0;
    Element iter = head;
    while(iter != null) {
      Token token = iter.value;
      final String text = token.getText();
      final long annotations = token.getAnnotations();

      // TOKEN_TEXT_FLAG is always set, so a token's flag byte is never 0 and cannot be taken for
      // the end marker.
      int flags = TOKEN_TEXT_FLAG;

      // calculate flags
      if(annotations == TOKENIZED_ANNOTATION) {
        flags |= TOKEN_TOKENIZED_FLAG;
      }
      else if(token.getAnnotations() != 0) {
        flags |= TOKEN_ANNOTATIONS_FLAG;
      }

      // Zero offsets are omitted, and readExternal then sets no offset for them.
      if(token.startOffset != 0) {
        // we have to write the start offset
        flags |= TOKEN_START_OFFSET_FLAG;
      }

      if(token.endOffset != 0) {
        // we have to write the end offset
        flags |= TOKEN_END_OFFSET_FLAG;
      }

      // Increments 0 and 1 live in the flag byte alone; any other value follows as a vInt.
      if(iter.increment == 1) {
        flags |= TOKEN_INCREMENT_ONE_FLAG;
      }
      else if(iter.increment == 0) {
        flags |= TOKEN_INCREMENT_ZERO_FLAG;
      }
      // increment will be written below either in the flags or with vInt

      out.writeByte(flags);

      // write the increment
      if (iter.increment != 0 && iter.increment != 1) {
        SerializationUtils.writeVInt(out, iter.increment);
      }

      // pass to be serialized
      SerializationUtils.writeString(out, text);

      // write the annotations if they are not empty, in a sparse format
      if(annotations != TOKENIZED_ANNOTATION && annotations != 0) {
        SerializationUtils.writeSparseBits(out, annotations);
      }

      // write the start offset if it is not empty
      if(token.startOffset != 0) {
        SerializationUtils.writeZInt(out, token.startOffset - lastStartOffset);  // offset is a delta distance, zigzag encoded so negative deltas compress too
        lastStartOffset = token.startOffset;
      }

      // write the end offset if it is not empty
      if(token.endOffset != 0) {
        // End offset is relative to this token's own start: start 15 and end 19 write 4.
        SerializationUtils.writeZInt(out, token.endOffset - token.startOffset); // offset is a delta distance, zigzag encoded so negative deltas compress too
      }

      //
      // read the next node
      //
      iter = iter.next;
    }

    //
    // write a special byte to indicate the end of the stream;
    // token flag bytes always carry TOKEN_TEXT_FLAG, so 0 never starts a token
    //
    out.writeByte(0);
  }

  @Deprecated
  protected void writeExternalV0(DataOutput out) throws IOException {
    Element iter = head;
    while(iter != null) {
      Token token = iter.value;
      final String text = token.getText();
      int flags = TOKEN_TEXT_FLAG;

      // calculate flags
      if(token.getAnnotations() != 0) {
        flags |= TOKEN_ANNOTATIONS_FLAG;
      }

      if(token.getStartOffset() != 0) {
        flags |= TOKEN_START_OFFSET_FLAG;
      }

      if(token.getEndOffset() != 0) {
        flags |= TOKEN_END_OFFSET_FLAG;
      }

      if(iter.increment == 1) {
        flags |= TOKEN_INCREMENT_ONE_FLAG;
      }
      else if(iter.increment == 0) {
        flags |= TOKEN_INCREMENT_ZERO_FLAG;
      }

      out.writeByte(flags);

      // write the increment (special cases above)
      if(iter.increment != 0 && iter.increment != 1) {
        SerializationUtils.writeVInt(out, iter.increment);
      }

      // write the token text
      SerializationUtils.writeString(out, text);

      // write the annotations if they are not empty
      if(token.getAnnotations() != 0) {
        out.writeLong(token.getAnnotations());
      }

      // write the start offset if it is not empty
      if(token.getStartOffset() != 0) {
        out.writeInt(token.getStartOffset());
      }

      // write the end offset if it is not empty
      if(token.getEndOffset() != 0) {
        out.writeInt(token.getEndOffset());
      }

      //
      // read the next node
      //
      iter = iter.next;
    }

    //
    // write a special byte to indicate the end of the stream;
    // token flag bytes always carry TOKEN_TEXT_FLAG, so 0 never starts a token
    //
    out.writeByte(0);
  }
}
