package com.bradato.sdk.search.query.phrase;

import com.bradato.util.DateUtils;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import java.math.BigDecimal;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A {@code SearchTerm} is the plain {@link PhraseTerm}: a single term of text to search for.
 * 
 * <p>It is written as the bare (or quoted) text, followed by {@code ^N} when it is boosted, or as
 * {@code TERM(text, ...)} when it carries annotations, offsets or other parameters.</p>
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class SearchTerm extends PhraseTerm {
  
  private static final long serialVersionUID = 1L;

  /**
   * The term text
   */
  private String text;

  /**
   * Default constructor
   */
  public SearchTerm() {
  }
  
  /**
   * Constructor
   * @param text The search text
   */
  public SearchTerm(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
  
  /**
   * Creates a term from a value: a String is the text, a Date is formatted as an ISO 8601 date
   * in UTC, a BigDecimal is written without exponent, and any other value (a number, boolean or
   * the shape returned by a cast) gives its toString. A null value, such as an empty cast
   * {@code DATE()}, gives null.
   * @param value The value
   * @return The term, or null for a null value
   */
  public static SearchTerm valueOf(Object value) {
    // Callers must be ready for a null term.
    if (value == null) {
      return null;
    } else if (value instanceof String) {
      return new SearchTerm((String)value);
    } else if (value instanceof Date) {
      return new SearchTerm(DateUtils.formatDate((Date)value));
    } else if (value instanceof BigDecimal) {
      // toPlainString keeps the digits without an exponent: new BigDecimal("1E+3") gives "1000"
      // where toString would give "1E+3".
      return new SearchTerm(((BigDecimal)value).toPlainString());
    } else {
      // For example, Integer 42 gives "42" and Boolean true gives "true". A Double uses its own
      // toString, so 1e20 gives "1.0E20", with an exponent.
      return new SearchTerm(value.toString());
    }
  }
  
  @Override
  public int hashCode() {
    // A null text adds nothing to the scaled parent hash.
    int hc = super.hashCode() * 3119;
    return text != null ? hc + text.hashCode() : hc;
  }
  
  @Override
  public boolean equals(Object other) {
    if (other instanceof SearchTerm && super.equals(other)) {
      return ObjectUtils.equals(text, ((SearchTerm)other).text);
    }
    return false;
  }
  
  @Override
  public SearchTerm clone() {
    // A shallow copy is enough for this class's only field, an immutable String.
    return (SearchTerm)super.clone();
  }

  @Override
  public void toString(StringBuilder buffer, boolean compact) {
    // There are three forms: the bare text (cat), the text with a boost (cat^N), and TERM(cat,
    // ...) for anything more.
    if (!containsParameters(compact)) {
      appendText(buffer);
    } else if (isPlain(compact)) {
      // Only a boost: text^N, which QueryParsers reads as a boosted term
      appendText(buffer);
      buffer.append('^').append(getBoost());
    } else {
      buffer.append("TERM(");
      appendText(buffer);
      appendParameters(buffer, compact, true);
      buffer.append(')');
    }
  }
  
  /**
   * Whether the boost is all there is to write besides the text.
   */
  private boolean isPlain(boolean compact) {
    // Annotations always force the TERM form. Nonzero offsets force it only outside compact mode,
    // since text^N has no place for them.
    return annotations == 0 && (compact || (startOffset == 0 && endOffset == 0)) && containsOnlyBoost();
  }
  
  private void appendText(StringBuilder buffer) {
    // A null text prints as an empty quoted string, so it looks the same as an empty text.
    if (text != null) {
      ModelStringUtils.quoteQueryTerm(buffer, text);
    } else {
      buffer.append("\"\"");
    }
  }
}
