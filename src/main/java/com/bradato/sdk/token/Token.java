package com.bradato.sdk.token;

import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.SearchTerm;
import com.bradato.util.DateUtils;
import com.bradato.util.ModelStringUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.EnumSet;
import java.util.Set;

/**
 * A term with associated attributes.
 * 
 * Tokens have an associated value, retrievable with {@link #getText()}, and optionally
 * an associated start and end offset. Annotations are held as a bit mask of
 * {@link TokenAnnotation} values.
 * 
 * @see TokenAnnotation
 * @see TokenList.Element
 */
public class Token implements Comparable<Token>, Cloneable, CharSequence, Serializable, TokenAnnotationSet {
  
  /**
   * A token with either bit set is treated as an operator rather than a search term.
   */
  private static final long OPERATOR_MASK = TokenAnnotation.SCOPE_START.mask() | TokenAnnotation.WILDCARD.mask();
   
  /**
   * A surface form has none of these bits set; the mask is tested for zero, not for a match.
   */
  private static final long SURFACE_IMASK = TokenAnnotation.SCOPE_START.mask() | 
                                            TokenAnnotation.SCOPE_END.mask() | 
                                            TokenAnnotation.STEM.mask() |
                                            TokenAnnotation.PROTECTED.mask() |
                                            TokenAnnotation.LEMMA.mask() |
                                            TokenAnnotation.WILDCARD.mask();
  
  /**
   * Both bits must be set for toQueryString to write the SCOPE form.
   */
  private static final long SCOPE_QUERY_MASK = TokenAnnotation.SCOPE_START.mask() | 
                                               TokenAnnotation.TOKENIZED.mask();

  private static final long SCOPE_TOKEN_MASK = TokenAnnotation.SCOPE_START.mask() |
                                               TokenAnnotation.SCOPE_END.mask();
  
  
  /**
   * Lowercase hex digits used by the escape routine.
   */
  private static final char[] TO_HEX = new char[] {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
  static final char ANNOTATIONS_CHARACTER = '@';
  static final char START_OFFSET_CHARACTER = '#';
  static final char END_OFFSET_CHARACTER = '~';
  
  //Normalized value of the term.
  //Note that it should not be set directly but instead
  //use the getText and setText methods to get and set its value
  //the value of the term
  protected String text = "";
  //the start offset (in characters) of the term
  protected int startOffset = 0;
  //the end offset (in characters) of the term
  protected int endOffset = 0;
  //set of annotations
  private long annotations = 0L;
  
  /**
   * Leaves text as the empty string.
   */
  private Token() {}

  /**
   * Constructor.
   */
  public Token(String text) {
    // A null text is rejected here with IllegalArgumentException.
    setText(text);
  }
  
  /**
   * Constructor.
   */
  public Token(char[] text) {
    this(new String(text));
  }

  /**
   * Constructor.
   */
  public Token(CharSequence text) {
    // A null CharSequence throws NullPointerException from toString, not IllegalArgumentException.
    this(text.toString());
  }

  /**
   * Constructor. Sets the given annotation.
   */
  public Token(String text, TokenAnnotation annotation) {
    this(text);
    setAnnotation(annotation);
  }
  
  /**
   * Create a scope start token.
   * 
   * @param text
   * @return A Token initialized to be a scope start token with
   * the value set to text.
   */
  public static Token createStartScopeToken(String text) {
    return createToken(text,  TokenAnnotation.SCOPE_START);
  }

  /**
   * Create a scope end token. 
   * 
   * @param text
   * @return A Token initialized to be a scope end token with
   * the value set to text.
   */
  public static Token createEndScopeToken(String text) {
    return createToken(text, TokenAnnotation.SCOPE_END);
  }
  
  /**
   * Create an element attribute token. 
   * 
   * @param key
   * @param value
   * @return A Token initialized to map an element attribute with
   * the value key=value.
   */
  public static Token createElementAttributeToken(String key, String value) {
    // Neither key nor value is escaped, so an '=' inside the key gives an ambiguous text.
    return createToken(key + '=' + value, TokenAnnotation.ELEMENT_ATTRIBUTE);
  }
  
  /**
   * Creates a tokenized, not indexed token with the given annotation.
   */
  private static Token createToken(String text, TokenAnnotation annotation) {
    // Every factory token is TOKENIZED and NOT_INDEXED as well as carrying the given annotation.
    Token token = new Token(text);
    token.setAnnotation(TokenAnnotation.TOKENIZED);
    token.setAnnotation(TokenAnnotation.NOT_INDEXED);
    token.setAnnotation(annotation);
    return token;
  }
  
  
  /**
   * To a search phrase.
   * @return
   */
  public Phrase toPhrase() {
    return toPhrase(0);
  }

  /**
   * To a search phrase object with offsets corrected with the provided offset base.
   * @return
   */
  public Phrase toPhrase(int offsetBase) {
    SearchTerm term = new SearchTerm(text);
    term.setAnnotations(annotations);
    // Offsets are shifted by the base; for example base 100 with offsets 3..7 gives 103..107.
    term.setStartOffset(offsetBase + startOffset);
    term.setEndOffset(offsetBase + endOffset);
    return term;
  }


  /**
   * Is this a search term.
   * @return
   */
  public boolean isSearchTerm() {
    return (annotations & OPERATOR_MASK) == 0L;
  }


  /**
   * Is this a surface form term.
   * @return
   */
  public boolean isSurfaceForm() {
    return (annotations & SURFACE_IMASK) == 0L;
  }


  @Override
  public long getAnnotations() {
    return annotations;
  }
  

  /**
   * Return the start offset gap from the Token.
   * 
   * @param previous
   * @return
   */
  public int offsetGap(Token previous) {
    if(previous == null) return 0;
    // Offsets are used only when both tokens have a non-empty span; otherwise the gap counts as 1.
    if(startOffset < endOffset && previous.startOffset < previous.endOffset) {
      //Return the new start offset substracting the previous end offset.
      return Math.max(0, startOffset - previous.endOffset);
    }
    return 1;
  }
  

  @Override
  public void setAnnotations(long mask) {
    this.annotations = mask;
  }
  
  @Override
  public void setAnnotation(TokenAnnotation annotation) {
    // Only adds bits; other annotations already set are kept.
    this.annotations |= annotation.mask();
  }

  @Override
  public boolean containsAnnotation(TokenAnnotation annotation) {
    return (annotations & annotation.mask()) != 0L;
  }

  @Override
  public void unsetAnnotation(TokenAnnotation annotation) {
    // Clears only this annotation's bit.
    this.annotations &= annotation.inverseMask();
  }

  
  
  /**
   * True if this token is a scope start/end token.
   */
  public boolean isScopeToken() {
    return (annotations & SCOPE_TOKEN_MASK) != 0L;
  }

  

  /**
   * Is this term a scope start.
   * @return
   */
  public boolean isScopeStart() {
    return containsAnnotation(TokenAnnotation.SCOPE_START);
  }

  
  /**
   * Is this term a scope end.
   * @return
   */
  public boolean isScopeEnd() {
    return containsAnnotation(TokenAnnotation.SCOPE_END);
  }



  /**
   * Return true if this term contains a wildcard character
   * ('*', '?' or the fullwidth asterisk).
   * @return
   */
  public boolean containsWildcard() {
    for(int i=0; i < text.length(); i++) {
      char c = text.charAt(i);
      if(c == '*' || c == '?' || c == '\uFF0A') {
        return true;
      }
    }
    return false;
  }
  
  
  
  /**
   * Match-all terms ('*' or the fullwidth asterisk).
   * 
   * @return
   */
  public boolean isMatchAll() {
    return text.equals("*") || text.equals("\uFF0A");
  }
  
  
  

  /**
   * Whether the text contains whitespace characters.
   * @return
   */
  public boolean containsWhitespace() {
    for(int i=0; i < text.length(); i++) {
      if(Character.isWhitespace(text.charAt(i))) {
        return true;
      }
    }
    return false;
  }
  
  
  
  /**
   * Does this Token contain the char.
   * @return
   */
  public boolean contains(final char c) {
    return text.indexOf(c) != -1;
  }

  /**
   * Return the tracking start offset (optional)
   */
  public int getStartOffset() {
    return startOffset;
  }

  /**
   * Set the tracking start offset.
   * @param offset
   */
  public void setStartOffset(int offset) {
    this.startOffset = offset;
  }
  
  /**
   * Return the tracking end offset (optional)
   */
  public int getEndOffset() {
    return endOffset;
  }

  /**
   * Set the tracking end offset.
   * @param offset
   */
  public void setEndOffset(int offset) {
    this.endOffset = offset;
  }
  

  public int indexOf(char ch) {
    return text.indexOf(ch);
  }
  
  /**
   * Set's value for the char[] text.
   * No offsets are updated or changed.
   * @param value
   */
  public void setValue(char[] value) {
    // A null array throws NullPointerException.
    setValue(value, 0, value.length);
  }

  /**
   * Set's text for the str.
   * No offsets are updated or changed.
   * @param value
   */
  public void setValue(String value) {
    setText(value);
  }
    
  
  /**
   * Truncates the text to the given length if it is shorter
   * than the current text.
   *
   * @param length    the maximum length of the term
   */
  public void setLength(final int length) {
    if (length < text.length())
      text = text.substring(0, length);
  }

  /**     
   * Set's text value for the CharSequence.
   * No offsets are updated or changed.
   * @param chars
   */
  public void setValue(CharSequence chars) {
    // Skips the null check in setText, so a null chars throws NullPointerException instead of
    // IllegalArgumentException.
    this.text = chars.toString();
  }
  
  /**     
   * Appends the CharSequence to the text.
   * No offsets are updated or changed.
   * @param chars
   */
  public void append(CharSequence chars) {
    StringBuilder buffer = new StringBuilder(text.length() + chars.length());
    buffer.append(text);
    buffer.append(chars);
    setText(buffer.toString());
  }
  
  
  
  /**
   * Set's value for the char[] text.
   * No offsets are updated or changed.
   * @param value
   */
  public void setValue(char[] value, int start, int end) {
    // The third argument is an exclusive end, not a length.
    this.text = new String(value, start, end-start);
  }

  
  /**
   * Set's value for the String text.
   * No offsets are updated or changed.
   * @param value
   */
  public void setValue(String value, int start, int end) {
    this.text = value.substring(start, end);
  }
  
  public String getText() {
    return text;
  }

  /**
   * Set the string value of the token.  See also {@link #getText()}
   * @param value
   */
  public void setText(String value) {
    if (value != null) {
      this.text = value;
    } else {
      throw new IllegalArgumentException("Token text cannot be null");
    }
  }

  
  @Override
  public Token subSequence(int start, int end) {
    return new Token(text.substring(start, end));
  }
  
  @Override
  public char charAt(int index) {
    return text.charAt(index);
  }
  
  @Override
  public int length() {
    return text.length();
  }


  @Override
  public String toString() {
    return text;
  }
        
        
  /**
   * Buffers are equal if there values are equal.
   * @param token
   * @return
   */
  public boolean bufferEquals(Token token) {
    
    return text.equals(token.text);
  }

  
  /**
   * Buffers are equal if there values are equal.
   * @param token
   * @return
   */
  public boolean bufferEquals(String token) {
    
    return text.equals(token);
  }

  
  @Override
  public boolean equals(Object other) {
    if (this == other)  return true;
    if (other instanceof Token) {
      Token o = (Token)other;
      // Two tokens are equal only when both text and annotation mask match, but hashCode uses text
      // alone, so equal tokens still hash the same.
      return bufferEquals(o) && (annotations == o.annotations);
    } else if (other != null) {
      // Any non-token is compared with its toString, so a token can equal a String with the same
      // text. The reverse does not hold, so this equality is not symmetric.
      return bufferEquals(other.toString());
    }
    return false;
  }

  
  protected boolean equals(Token other, long annotationMask) {
    // Only annotation bits inside the mask take part in the comparison.
    return bufferEquals(other) && (annotations & annotationMask) == (other.annotations & annotationMask);
  }

  @Override
  public int compareTo(final Token other) {
    // Orders by text only; tokens that differ only in annotations compare as 0 but are not equal.
    return text.compareTo(other.text);    
  }
  
  /**
   * Compares ignoring case.
   * @param other
   * @return
   */
  public int compareToIgnoreCase(final Token other) {
    return text.compareToIgnoreCase(other.text);    
  }

  
  /**
   * Convert text to lower case.
   * 
   * @return
   */
  public Token toLowerCase() {
    // Changes this token in place and returns it.
    text = text.toLowerCase();
    return this;
  }

  /**
   * Convert text to upper case.
   * 
   * @return
   */
  public Token toUpperCase() {
    text = text.toUpperCase();
    return this;
  }

  
  /**
   * Hash code of the text only.
   * 
   * @return
   */
  @Override
  public int hashCode() {
    return text.hashCode();
  }
  
  
  @Override
  public Token clone() {
    try {
      // A shallow copy is enough because every field is immutable or primitive.
      return (Token)super.clone();
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);  // having check-ed for supported we should never get here
    }
  }
  
  
  /**
   * Write to a StringBuilder
   * @param buffer
   */
  public void write(StringBuilder buffer) {
    buffer.append(text);
 }

  
  

  /**
   * Write to a query string representation.
   * @param buffer
   */
  public void toQueryString(final StringBuilder buffer) {
    //Write as SCOPE(...) if both SCOPE_START and TOKENIZED are set.
    long mask = annotations;
    boolean scope = (annotations & SCOPE_QUERY_MASK) == SCOPE_QUERY_MASK;
    String op = null;
    if(scope) {
      // The scope bits are removed so they are not listed again as annotations.
      mask &= ~SCOPE_QUERY_MASK;
      op="SCOPE";
    }
    // Bare quoted text is written only when there is no operator, no annotations and no offset
    // span.
    if(op != null || startOffset < endOffset || mask != 0L) {
      if(op == null) {
        buffer.append("TERM(");
      } else {
        buffer.append(op).append('(');
      }
      ModelStringUtils.quoteQueryTerm(buffer, this);
      if(mask != 0L) {
        Set<TokenAnnotation> set = EnumSet.allOf(TokenAnnotation.class);
        for(TokenAnnotation a : set) {
          if((mask & a.mask()) != 0L) {
            buffer.append(", ").append(a);
          }
        }
      }
      if(startOffset < endOffset) {
        buffer.append(", startOffset=").append(startOffset);
        buffer.append(", endOffset=").append(endOffset);
      }
      buffer.append(')');
    } else {
      ModelStringUtils.quoteQueryTerm(buffer, this);
    } 
  }
  

    
  
  /**
   * Write Token to buffer. 
   * <li>Text is always enclosed in single quotes.</li>
   * <li>'@[mask value]' appended if mask is not zero.</li>
   * <li>'#[start offset]~[end offset]' appended if begin or end offsets are positive numerics</li>.
   * @param buffer
   */
  public void writeTo(StringBuilder buffer) {
    buffer.append('\'');
    for(int i=0; i < text.length(); i++) {
      escape(buffer, text.charAt(i));
    }
    buffer.append('\'');
    if(annotations != 0L) {
      //Output as hexadecimal.
      buffer.append(ANNOTATIONS_CHARACTER);
      // For example annotations with only bits 1 and 29 set give "@20000002".
      buffer.append(Long.toHexString(annotations));
    }
    // Offsets are written when either one is positive, unlike toQueryString, which needs start <
    // end.
    if(startOffset > 0 || endOffset > 0) {
      buffer.append(START_OFFSET_CHARACTER);
      buffer.append(startOffset);
      buffer.append(END_OFFSET_CHARACTER);
      buffer.append(endOffset);
    }
  }
  
  /**
   * Escape to output buffer.
   * @param buffer
   * @param c
   */
  private void escape(StringBuilder buffer, char c) {
      if(c == '\t') {
        buffer.append("\\t");
      } else if(c == '\n') {
        buffer.append("\\n");
      } else if(c == '\r') {
        buffer.append("\\r");
      } else if(c == '\'') {
        buffer.append("\\\'");
      } else if(c == '\\') {
        buffer.append("\\\\");
      } else if(c < 0x20) {
        //Control character (use hex escape)
        buffer.append("\\x");
        // A two-digit escape is enough because control characters are below 0x20, for example 0x1B
        // gives \x1b.
        buffer.append(TO_HEX[(c >> 4) & 0xF]);
        buffer.append(TO_HEX[c & 0xF]);
      } else if((c > '\ud7ff' && c < '\ue000') || c == 0xFFFF) {
         buffer.append("\\u");
         buffer.append(TO_HEX[(c >> 12) & 0xF]);
         buffer.append(TO_HEX[(c >> 8) & 0xF]);
         buffer.append(TO_HEX[(c >> 4) & 0xF]);
         buffer.append(TO_HEX[c & 0xF]);
    } else {
      buffer.append(c);
    }
  }
  
  
  /**
   * Given an object returns a Token value. A {@link String} is used as the text,
   * a {@link Date} is formatted as a date string. Otherwise its toString is used.
   * null is returned if the incoming value is null.
   * @param value
   * @return
   */
  public static Token valueOf(Object value) {
      // The only factory that returns null instead of throwing.
      if(value == null) return null;
      if(value instanceof String) {
          return new Token((String) value);
      } else if(value instanceof Date) {
       return new Token(DateUtils.formatDate((Date) value));
      } else {
          return new Token(value.toString());
      }
  }
      
}
