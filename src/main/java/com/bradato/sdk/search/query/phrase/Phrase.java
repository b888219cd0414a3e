package com.bradato.sdk.search.query.phrase;

import com.bradato.util.BradatoDateFormat;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.query.PhraseHandler;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A {@code Phrase} is a node of the phrase tree held by a phrase query: a term, a scope or an
 * operator over child phrases.
 * 
 * <p>Every phrase may carry named parameters, written after its arguments as {@code name=value}.
 * The {@code boost} parameter is kept as an integer, where 100 (the default) means no boost.</p>
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({PhraseTerm.class, MultiTermPhrase.class, PhraseNot.class, PhraseNotIn.class, ScopeTerm.class,
    ScopeFilter.class, ScopeBoost.class, AnchorFilter.class})
public abstract class Phrase implements Cloneable, Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * The default boost; a phrase with this boost carries no boost parameter.
   */
  private static final int DEFAULT_BOOST = 100;
  
  /**
   * The parameters as a singly linked list in the order they were first set, or null when there
   * are none. Names match case-insensitively.
   */
  @XmlTransient
  Parameter parameters = null;

  /**
   * Gets an iterator over all the parameters of this phrase. The iterator supports removal of the
   * current parameter.
   * @return An iterator over the parameters
   */
  public Iterator<Map.Entry<String, Object>> parameters() {
    return new ParameterIterator();
  }
  
  /**
   * Sets a parameter. A null value removes the parameter. The boost is kept as an integer, and a
   * boost of 100 removes it.
   * @param name The parameter name (case insensitive)
   * @param value The value
   */
  public void setParameter(String name, Object value) {
    if (value == null) {
      // A null value removes the parameter whatever its name, boost included, before any parsing.
      removeParameter(name);
    } else if ("boost".equalsIgnoreCase(name)) {
      // Routed through setBoost so the boost is always stored as an Integer and 100 is never
      // stored. The cast in getBoost relies on this.
      setBoost(parseIntParameter(value, DEFAULT_BOOST));
    } else {
      setParameterInternal(name, value);
    }
  }
  
  /**
   * A Number is truncated by intValue; any other non-null value is parsed from its text, which
   * throws NumberFormatException when it is not an integer. Null gives the default.
   */
  protected static int parseIntParameter(Object value, int defaultValue) {
    if (value instanceof Number) {
      // intValue truncates, so 1.9 gives 1.
      return ((Number)value).intValue();
    } else if (value != null) {
      // Text such as "150" gives 150, while "1.5" throws NumberFormatException.
      return Integer.parseInt(value.toString());
    } else {
      return defaultValue;
    }
  }

  // The first spelling of a name is kept; a new name goes on the tail, so insertion order is also
  // rendering order.
  private void setParameterInternal(String name, Object value) {
    if (parameters == null) {
      parameters = new Parameter(name, value);
    } else {
      Parameter node = parameters;
      while (true) {
        if (node.name.equalsIgnoreCase(name)) {
          node.value = value;
          return;
        }
        if (node.next == null) {
          node.next = new Parameter(name, value);
          return;
        }
        node = node.next;
      }
    }
  }
  
  private Object getParameterInternal(String name) {
    for (Parameter p = parameters; p != null; p = p.next) {
      if (p.name.equalsIgnoreCase(name)) {
        return p.value;
      }
    }
    return null;
  }

  private void removeParameter(String name) {
    Parameter previous = null;
    for (Parameter p = parameters; p != null; previous = p, p = p.next) {
      if (p.name.equalsIgnoreCase(name)) {
        // Removing the first node moves the head to the next one. An unknown name changes nothing.
        if (previous == null) {
          parameters = p.next;
        } else {
          previous.next = p.next;
        }
        return;
      }
    }
  }
  
  /**
   * Copies the parameters of another phrase onto this one, replacing values of the same name. The
   * values themselves are shared.
   * @param other The phrase to copy from
   */
  protected void copyParameters(Phrase other) {
    for (Parameter p = other.parameters; p != null; p = p.next) {
      // Goes through setParameterInternal, so values are copied as stored, without the boost rules
      // or subclass handling of setParameter.
      setParameterInternal(p.name, p.value);
    }
  }
  
  /**
   * Whether {@link #toString(StringBuilder, boolean)} writes any parameter for this phrase.
   * @param compact Whether the compact form is meant
   * @return {@code true} if parameters would be written
   */
  public boolean containsParameters(boolean compact) {
    // compact makes no difference here: any parameter counts.
    return parameters != null;
  }
  
  /**
   * Whether the boost is the only parameter; terms write it as a {@code ^N} suffix then.
   */
  boolean containsOnlyBoost() {
    // True only for a single node named boost, whose value is then never 100.
    return parameters != null && parameters.next == null && "boost".equalsIgnoreCase(parameters.name);
  }
  
  /**
   * Writes the parameters as {@code name=value}, each preceded by {@code ", "} when something was
   * written before it.
   * @param buffer Receives the text
   * @param compact Whether the compact form is meant
   * @param append Whether a separator is needed before the first parameter
   */
  void appendParameters(StringBuilder buffer, boolean compact, boolean append) {
    for (Parameter p = parameters; p != null; p = p.next) {
      if (append) {
        buffer.append(", ");
      }
      ModelStringUtils.quoteFieldName(buffer, p.name);
      buffer.append('=');
      appendValue(buffer, p.value);
      // Every parameter after the first needs a separator.
      append = true;
    }
  }
  
  /**
   * Writes a value in the form that QueryParsers.parseObject reads back: booleans and numbers
   * bare, dates as a bare ISO date in UTC, anything else as a query term, quoted when it would
   * otherwise read as a boolean.
   */
  static void appendValue(StringBuilder buffer, Object value) {
    if (value instanceof Boolean) {
      buffer.append(((Boolean)value).booleanValue());
    } else if (value instanceof BigDecimal) {
      // toPlainString avoids exponent notation, so 1E+3 is written as 1000.
      buffer.append(((BigDecimal)value).toPlainString());
    } else if (value instanceof Number) {
      buffer.append(value);
    } else if (value instanceof Date) {
      buffer.append(BradatoDateFormat.formatMillisecondsOptional((Date)value));
    } else {
      String text = value.toString();
      // A string such as "true" is quoted so it reads back as text rather than a Boolean.
      if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
        ModelStringUtils.quote(buffer, text);
      } else {
        ModelStringUtils.quoteQueryTerm(buffer, text);
      }
    }
  }
  
  /**
   * Gets the boost of this phrase.
   * @return The boost, 100 when none is set
   */
  public int getBoost() {
    Object boost = getParameterInternal("boost");
    // The cast holds because setBoost stores only Integer values under this name.
    return boost != null ? ((Integer)boost).intValue() : DEFAULT_BOOST;
  }
  
  /**
   * Sets the boost of this phrase; 100 removes it.
   * @param value The boost
   */
  public void setBoost(int value) {
    if (value == DEFAULT_BOOST) {
      removeParameter("boost");
    } else {
      setParameterInternal("boost", Integer.valueOf(value));
    }
  }
  
  /**
   * Gets the offset in the source text where this phrase starts.
   */
  public abstract int getStartOffset();
  
  /**
   * Gets the offset in the source text where this phrase ends.
   */
  public abstract int getEndOffset();
  
  /**
   * Whether this phrase matches every document.
   * @return {@code false} unless a subclass says otherwise
   */
  public boolean isMatchAll() {
    return false;
  }
  
  /**
   * Rewrites this phrase tree. The handler sees this node first; only when it returns this same
   * instance are the children rewritten, each with the same handler, recursively. Any other
   * result, null included, is returned as it is.
   * @param handler The handler
   * @return The rewritten phrase, or null if it was removed
   */
  public Phrase rewrite(final PhraseHandler handler) {
    Phrase rewrite = handler.handlePhrase(this);
    if (rewrite == this) {
      // Each child gets a handler that recurses into it, so the subtree is visited top-down. A
      // phrase the handler replaces is not descended into.
      return rewriteChildren(child -> child.rewrite(handler));
    }
    return rewrite;
  }
  
  /**
   * Applies the handler to each direct child of this phrase (one level only). Unchanged children
   * give this instance; otherwise a new phrase with the rewritten children and this phrase's
   * parameters is returned, or null when the phrase has nothing left to match.
   * @param handler The handler
   * @return The rewritten phrase
   */
  public abstract Phrase rewriteChildren(PhraseHandler handler);

  /**
   * Clones this phrase; the parameter list is copied, the values are shared.
   */
  @Override
  public Phrase clone() {
    try {
      Phrase clone = (Phrase)super.clone();
      // super.clone shares the list head, so the list is cleared and rebuilt to keep parameter
      // changes on the clone from reaching this phrase.
      clone.parameters = null;
      clone.copyParameters(this);
      return clone;
    } catch (CloneNotSupportedException e) {
      // This cannot happen, because Phrase implements Cloneable.
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Order does not count, matching equals, which compares the parameters as a set of names.
   */
  @Override
  public int hashCode() {
    int hc = 4877;
    for (Parameter p = parameters; p != null; p = p.next) {
      // Names are lower-cased so that names differing only in case hash alike. Summing the terms
      // makes the order of the parameters irrelevant. This relies on values never being null.
      hc += p.name.toLowerCase(Locale.ROOT).hashCode() ^ p.value.hashCode();
    }
    return hc;
  }
  
  /**
   * Phrases are equal here when they hold the same parameter names (ignoring case) with equal
   * values, in any order.
   */
  @Override
  public boolean equals(Object other) {
    if (!(other instanceof Phrase)) {
      return false;
    }
    Phrase that = (Phrase)other;
    int size = 0;
    for (Parameter p = parameters; p != null; p = p.next) {
      // Every name here must exist in the other phrase with an equal value. A missing name gives
      // null, which never equals a stored value.
      if (!p.value.equals(that.getParameterInternal(p.name))) {
        return false;
      }
      ++size;
    }
    for (Parameter p = that.parameters; p != null; p = p.next) {
      // Counting the other list down to zero shows it has no extra names, since names are unique
      // within one list.
      --size;
    }
    return size == 0;
  }

  /**
   * Writes this phrase in the query language, in a form that QueryParsers reads back.
   * @param buffer Receives the text
   * @param compact Whether to leave out details such as offsets
   */
  public abstract void toString(StringBuilder buffer, boolean compact);
  
  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();
    toString(buffer, false);
    return buffer.toString();
  }
  
  /**
   * A parameter node; the value is never null.
   */
  static final class Parameter implements Map.Entry<String, Object>, Serializable {
    private static final long serialVersionUID = 1L;
    
    final String name;
    Object value;
    Parameter next;
    
    Parameter(String name, Object value) {
      this.name = name;
      this.value = value;
    }

    @Override
    public String getKey() {
      return name;
    }

    @Override
    public Object getValue() {
      return value;
    }

    @Override
    public Object setValue(Object value) {
      // Values change only through setParameter, which applies the boost rules.
      throw new UnsupportedOperationException();
    }
  }
  
  /**
   * Iterates the live list, so remove() unlinks the current node from this phrase. previous is
   * the last node returned and still linked, so it stays put when the current node is removed.
   */
  private final class ParameterIterator implements Iterator<Map.Entry<String, Object>> {
    private Parameter previous = null;
    private Parameter current = null;
    private Parameter cursor = parameters;
    
    @Override
    public boolean hasNext() {
      return cursor != null;
    }

    @Override
    public Map.Entry<String, Object> next() {
      if (cursor == null) {
        throw new NoSuchElementException();
      }
      if (current != null) {
        previous = current;
      }
      current = cursor;
      cursor = cursor.next;
      return current;
    }

    @Override
    public void remove() {
      if (current == null) {
        // remove is allowed only once per call to next, as for any Iterator.
        throw new IllegalStateException();
      }
      if (previous == null) {
        // Unlinks the current node by pointing its predecessor, or the head, at cursor, which is
        // already the node after it.
        parameters = cursor;
      } else {
        previous.next = cursor;
      }
      current = null;
    }
  }
}
