package com.bradato.sdk.search.query.phrase;

import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * {@code PhraseNear} defines a phrase in which a set of terms must be 
 * <b>near one another</b>.  The {@link #distance} field defines how close the terms have to be,
 * the {@link #minimum} field the minimum number of terms that must match, and the {@link #ordered}
 * field whether the terms must appear in the given order.
 * 
 * <p>If the phrase is unordered, the {@link #distance} field is set to {@link #REQUIRE_ALL_DISTANCE} (-1),
 * and the {@link #minimum} is 0, then this is a "require all" phrase.</p>
 * 
 * <p>Finally, if the {@link #isOrdered()} property is set to {@code true} and the {@link #getDistance()} is
 * zero, then this is equivalent to a {@link #phrase()} query, which specifies an exact phrase.</p>
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class PhraseNear extends MultiTermPhrase {
  
  /**
   * The default value for the {@link #minimum} value. This is set to {@code 0}.
   */
  public static final int DEFAULT_MINIMUM = 0;
  /**
   * The default distance used by {@link #near()} and {@link #onear()}. This is set to {@code 10}.
   */
  public static final int DEFAULT_NEAR_DISTANCE = 10;

  /** This is a special {@link #setDistance(int)}/{@link #getDistance()} value used to indicate that all
   * of the query terms specified <em>must</em> appear somewhere in the document.
   */
  public static final int REQUIRE_ALL_DISTANCE = -1;
  
  /**
   * setDistance keeps a value only if it lies strictly between MIN_DISTANCE and MAX_DISTANCE, so 0
   * to Integer.MAX_VALUE - 1. Both bounds themselves become REQUIRE_ALL_DISTANCE.
   */
  public static final int MAX_DISTANCE = Integer.MAX_VALUE;
  public static final int MIN_DISTANCE = -1;
  
  /**
   * Whether the terms must match in order, defaults to {@code true} (only {@link #requireAll()} and the
   * {@link #near()} methods construct unordered queries).
   */
  private boolean ordered = true;

  /**
   * The distance, defining how close each term has to be to another.  The default is {@code 0},
   * but can be explicitly set to {@link #REQUIRE_ALL_DISTANCE} to indicate <em>ALL</em> of the constituent query terms
   * must be present in the document.
   */
  private int distance = 0;
  
  /**
   * Specifies the <em>minimum number</em> of constituent query terms must be present within the same
   * proximity.
   */
  private int minimum = DEFAULT_MINIMUM;
  
  /**
   * Default constructor
   */
  public PhraseNear() {
  }
  
  /**
   * Constructor
   * @param ordered Whether this phrase is required to match the same order
   * @param distance How much flexibility exists between the various matches
   */
  public PhraseNear(boolean ordered, int distance) {
    // The distance is stored as given, without setDistance's range mapping. A negative value other
    // than -1 therefore survives here, and isRequireAll still treats it as "require all" when the
    // phrase is unordered with minimum 0.
    this.ordered = ordered;
    this.distance = distance;
  }
  
  /**
   * Constructor
   * @param terms The terms
   */
  public PhraseNear(String ... terms) {
    super(terms);
  }
  
  /**
   * Constructor
   * @param terms The terms
   */
  public PhraseNear(Phrase ... terms) {
    super(terms);
  }
  
  /**
   * Constructor
   * @param terms The terms
   * @param position The position
   * @param limit The limit
   */
  public PhraseNear(Phrase [] terms, int position, int limit) {
    super(terms, position, limit);
  }
  
  /**
   * Constructor
   * @param terms The terms
   */
  public PhraseNear(List<Phrase> terms) {
    super(terms);
  }

  /**
   * A Number distance is truncated by intValue, so 3.7 becomes 3. Any other non-null value is
   * parsed from its toString, which throws NumberFormatException on non-numeric text. A null
   * distance leaves the current value unchanged. Unknown names go to the superclass.
   */
  @Override
  public void setParameter(String name, Object value) {
    if ("distance".equalsIgnoreCase(name)) {
      if (value instanceof Number) {
        setDistance(((Number)value).intValue());
      } else if (value != null) {
        setDistance(Integer.parseInt(value.toString()));
      }
    } else if ("minimum".equalsIgnoreCase(name)) {
      setMinimum(parseIntParameter(value, DEFAULT_MINIMUM));
    } else {
      super.setParameter(name, value);
    }
  }

  public boolean isOrdered() {
    return ordered;
  }

  public void setOrdered(boolean value) {
    ordered = value;
  }

  public int getDistance() {
    return distance;
  }

  /**
   * Any negative value and Integer.MAX_VALUE collapse to REQUIRE_ALL_DISTANCE. For example, -5
   * gives -1, Integer.MAX_VALUE gives -1, and 0 stays 0.
   */
  public void setDistance(int value) {
    if (value > MIN_DISTANCE && value < MAX_DISTANCE) {
      distance = value;
    } else {
      distance = REQUIRE_ALL_DISTANCE;
    }
  }

  public int getMinimum() {
    return minimum;
  }

  /**
   * There is no range check. Any nonzero minimum stops isRequireAll from returning true and makes
   * toString print a minimum.
   */
  public void setMinimum(int value) {
    minimum = value;
  }

  /**
   * An exact phrase match is an ordered query with {@link #getDistance()} of {@code 0}.
   * @return {@code true} if this represents an exact phrase; otherwise {@code false}.
   */
  public boolean isExactPhrase() {
    // The minimum is not considered, so an ordered phrase at distance 0 is exact whatever its
    // minimum.
    return ordered && distance == 0;
  }

  /**
   * Returns {@code true} if this is a "REQUIRE_ALL" query.
   * @return {@code true} if this represents a "REQUIRE_ALL" query; otherwise {@code false}.
   */
  public boolean isRequireAll() {
    // The negative test covers -1 and any other negative stored through the constructor. The upper
    // test covers Integer.MAX_VALUE. Both ordered phrases and a nonzero minimum rule this out.
    return !ordered && minimum == 0 && (distance < 0 || distance >= Integer.MAX_VALUE);
  }
  
  /**
   * Each append returns this so that calls can be chained; the factory methods return the result
   * of append directly.
   */
  public PhraseNear append(String term) {
    addTerm(term);
    return this;
  }
  
  public PhraseNear append(String ... terms) {
    for (String term : terms) {
      addTerm(term);
    }
    return this;
  }

  public PhraseNear append(Phrase term) {
    addTerm(term);
    return this;
  }
  
  public PhraseNear append(Phrase ... terms) {
    for (Phrase term : terms) {
      addTerm(term);
    }
    return this;
  }
  
  /**
   * Only the superclass state feeds the hash. Phrases that differ only in ordered, distance or
   * minimum are unequal but hash the same.
   */
  @Override
  public int hashCode() {
    return super.hashCode() * 6079;
  }
  
  @Override
  public boolean equals(Object other) {
    // Phrases are equal only when order, distance, minimum and the superclass state all match.
    if (other instanceof PhraseNear) {
      PhraseNear that = (PhraseNear)other;
      return this.ordered == that.ordered && this.distance == that.distance &&
          (this.minimum == that.minimum) && super.equals(other);
    }
    return false;
  }
  
  @Override
  public PhraseNear clone() {
    return (PhraseNear)super.clone();
  }

  /**
   * This builds a fresh phrase from the first length entries of terms. The distance goes through
   * the constructor so it is copied unchanged, and minimum and parameters are copied before terms
   * are added.
   */
  @Override
  protected Phrase clone(Phrase[] terms, int length) {
    PhraseNear result = new PhraseNear(ordered, distance);
    result.setMinimum(this.getMinimum());
    result.copyParameters(this);
    for (int i = 0; i < length; ++i) {
      result.addTerm(terms[i]);
    }
    return result;
  }
  
  @Override
  public void toString(StringBuilder buffer, boolean compact) {
    // The checks run in a fixed order: exact phrase first, then require-all, then ordered, then
    // unordered. An ordered phrase at distance 0 therefore always prints as PHRASE.
    boolean showDistance = false;
    if (isExactPhrase()) {
      // A phrase
      buffer.append("PHRASE(");
      showDistance = false;
    } else if (isRequireAll()) {
      // A requireAll
      buffer.append("REQUIREALL(");
      showDistance = false;
    } else if (ordered) {
      // An ordered near
      buffer.append("ONEAR(");
      // The distance is printed only when it differs from DEFAULT_NEAR_DISTANCE. near() prints as
      // "NEAR(...)", while a distance of 5 prints as "NEAR(..., distance=5)".
      showDistance = distance != DEFAULT_NEAR_DISTANCE;
    } else {
      // An unordered near
      buffer.append("NEAR(");
      showDistance = distance != DEFAULT_NEAR_DISTANCE;
    }

    // A null term list prints nothing between the parentheses.
    if (terms != null) {
      Iterator<Phrase> iter = terms.iterator();
      if (iter.hasNext()) {
        iter.next().toString(buffer, compact);
        while (iter.hasNext()) {
          buffer.append(", ");
          iter.next().toString(buffer, compact);
        }
      }
    }
    if (showDistance) {
      buffer.append(", distance=").append(distance);
    }
    if (minimum != DEFAULT_MINIMUM) {
      buffer.append(", minimum=").append(minimum);
    }
    appendParameters(buffer, compact, true);
    buffer.append(")");
  }
  
  /**
   * Creates a new {@link PhraseNear} object with no terms, configured to match all of the terms present
   * in the resulting phrase.
   * @return A {@link PhraseNear} object with no terms, configured to match all of the terms present
   * in the resulting phrase.
   */
  public static PhraseNear requireAll() {
    // Unordered, distance -1 and the default minimum 0 together satisfy isRequireAll.
    return new PhraseNear(false, REQUIRE_ALL_DISTANCE);
  }
  
  /**
   * Creates a new {@link PhraseNear} object with the specified terms, configured to match all of the 
   * terms present in the resulting phrase.
   * @param terms The terms
   * @return A {@link PhraseNear} object with the specified terms, configured to match all of the 
   * terms present in the resulting phrase.
   */
  public static PhraseNear requireAll(Phrase ... terms) {
    PhraseNear near = new PhraseNear(false, REQUIRE_ALL_DISTANCE);
    return near.append(terms);
  }
  
  /**
   * Creates a new {@link PhraseNear} object with the specified terms, configured to match all of the 
   * terms present in the resulting phrase.
   * @param terms The terms
   * @return A {@link PhraseNear} object with the specified terms, configured to match all of the 
   * terms present in the resulting phrase.
   */
  public static PhraseNear requireAll(String ... terms) {
    PhraseNear near = new PhraseNear(false, REQUIRE_ALL_DISTANCE);
    return near.append(terms);
  }
  
  /**
   * Creates a new {@link PhraseNear} object with no terms, configured to match an exact phrase.
   * @return A {@link PhraseNear} object with no terms, configured to match an exact phrase.
   */
  public static PhraseNear phrase() {
    // Ordered with distance 0 satisfies isExactPhrase.
    return new PhraseNear(true, 0);
  }
  
  /**
   * Creates a new {@link PhraseNear} object with the specified terms, configured to match all of the specified 
   * terms as an exact phrase.
   * @param terms The phrase terms
   * @return A {@link PhraseNear} object with the specified terms, configured to match all of the specified 
   * terms as an exact phrase.
   */
  public static PhraseNear phrase(Phrase ... terms) {
    PhraseNear near = phrase();
    return near.append(terms);
  }
  
  /**
   * Creates a new {@link PhraseNear} object with the specified terms, configured to match all of the specified 
   * terms as an exact phrase.
   * @param terms The phrase terms
   * @param position The first position of interest
   * @param length The length
   * @return A {@link PhraseNear} object with the specified terms, configured to match all of the specified 
   * terms as an exact phrase.
   */
  public static PhraseNear phrase(Phrase [] terms, int position, int length) {
    PhraseNear near = phrase();
    near.addTerms(terms, position, length);
    return near;
  }

  /**
   * Creates a new {@link PhraseNear} object with the specified terms, configured to match all of the specified 
   * terms as an exact phrase.
   * @param terms The phrase terms
   * @return A {@link PhraseNear} object with the specified terms, configured to match all of the specified 
   * terms as an exact phrase.
   */
  public static PhraseNear phrase(String ... terms) {
    PhraseNear near = new PhraseNear(true, 0);
    return near.append(terms);
  }

  /**
   * Creates a new unordered {@link PhraseNear} object with no terms and configured with 
   * {@link #getDistance()} of {@link #DEFAULT_NEAR_DISTANCE}.
   * @return A new {@link PhraseNear} object with no terms.
   */
  public static PhraseNear near() {
    return new PhraseNear(false, DEFAULT_NEAR_DISTANCE);
  }
  
  /**
   * Creates a new {@link PhraseNear} configured with {@link #getDistance()} of {@link #DEFAULT_NEAR_DISTANCE}, 
   * and with the specified {@code terms}.
   * @param terms The terms
   * @return A new {@link PhraseNear} configured with {@link #getDistance()} of {@link #DEFAULT_NEAR_DISTANCE}, 
   * and with the specified {@code terms}.
   */
  public static PhraseNear near(Phrase ... terms) {
    PhraseNear near = near();
    return near.append(terms);
  }
  
  /**
   * Creates a new {@link PhraseNear} configured with {@link #getDistance()} of {@link #DEFAULT_NEAR_DISTANCE}, 
   * and with the specified {@code terms}.
   * @param terms The terms
   * @param position The first position of interest
   * @param length The length
   * @return A new {@link PhraseNear} configured with {@link #getDistance()} of {@link #DEFAULT_NEAR_DISTANCE}, 
   * and with the specified {@code terms}.
   */
  public static PhraseNear near(Phrase [] terms, int position, int length) {
    PhraseNear near = near();
    near.addTerms(terms, position, length);
    return near;
  }
  
  /**
   * Creates a new {@link PhraseNear} configured with {@code distance} as the {@link #getDistance()} value 
   * and the specified phrases as its constituent terms.
   * @param first The first phrase
   * @param second The second phrase
   * @param distance The distance
   * @return A new {@link PhraseNear} configured with {@code distance} as the {@link #getDistance()} value 
   * and the specified phrases as its constituent terms.
   */
  public static PhraseNear near(Phrase first, Phrase second, int distance) {
    // The distance is kept as given. near(a, b, -1) is therefore a require-all phrase, not a near
    // phrase.
    PhraseNear near = new PhraseNear(false, distance);
    near.addTerm(first);
    near.addTerm(second);
    return near;
  }
  
  /**
   * Creates a new {@link PhraseNear} configured {@link #DEFAULT_NEAR_DISTANCE} as the {@link #getDistance()} 
   * value and the specified phrases as its constituent terms.
   * @param terms The terms
   * @return A new {@link PhraseNear} configured {@link #DEFAULT_NEAR_DISTANCE} as the {@link #getDistance()} 
   * value and the specified phrases as its constituent terms.
   */
  public static PhraseNear near(String ... terms) {
    PhraseNear near = PhraseNear.near();
    return near.append(terms);
  }
  
  /**
   * Creates a new {@link PhraseNear} object configured with {@link #getDistance()} 
   * of {@link #DEFAULT_NEAR_DISTANCE}.  The {@link PhraseNear} object is 
   * {@link #isOrdered()}, so the terms must match in the same 
   * order in the source documents.
   * 
   * @return A new {@link PhraseNear} object configured with {@link #getDistance()} of 
   * {@link #DEFAULT_NEAR_DISTANCE}.  The {@link PhraseNear} object is {@link #isOrdered()}, so the terms 
   * must match in the same order in the source documents.
   */
  public static PhraseNear onear() {
    return new PhraseNear(true, DEFAULT_NEAR_DISTANCE);
  }
  
  /**
   * Creates a new {@link PhraseNear} object with the specified {@code terms}
   * as its constituent terms.  The returned {@link PhraseNear} object is configured with 
   * {@link #getDistance()} of {@link #DEFAULT_NEAR_DISTANCE}, and must match the terms 
   * <em>in the order they are specified in the phrase</em>.
   * 
   * @param terms The terms
   * @return A new {@link PhraseNear} object with the specified {@code terms}
   * as its constituent terms.  
   */
  public static PhraseNear onear(Phrase ... terms) {
    PhraseNear near = PhraseNear.onear();
    return near.append(terms);
  }

  /**
   * Creates a new {@link PhraseNear} object with the specified {@code terms}
   * as its constituent terms.  The returned {@link PhraseNear} object is configured with 
   * {@link #getDistance()} of {@link #DEFAULT_NEAR_DISTANCE}, and must match the terms 
   * <em>in the order they are specified in the phrase</em>.
   * 
   * @param terms The terms
   * @param position The first term of interest
   * @param length The number of terms of interest
   * @return A new {@link PhraseNear} object with the specified {@code terms}
   * as its constituent terms.  
   */
  public static PhraseNear onear(Phrase [] terms, int position, int length) {
    PhraseNear near = PhraseNear.onear();
    near.addTerms(terms, position, length);
    return near;
  }
  
  /**
   * Creates a new {@link PhraseNear} configured to match the specified phrases in 
   * the order they are presented, and with the specified {@code distance} as the 
   * {@link #getDistance()} value.
   * 
   * @param first The first phrase
   * @param second The second phrase
   * @param distance The maximum distance between the two
   * @return A new {@link PhraseNear} configured to match the specified phrases in 
   * the order they are presented, and with the specified {@code distance} as the 
   * {@link #getDistance()} value.
   */
  public static PhraseNear onear(Phrase first, Phrase second, int distance) {
    // The distance is kept as given. onear(a, b, 0) is an exact phrase and prints as PHRASE.
    PhraseNear near = new PhraseNear(true, distance);
    near.addTerm(first);
    near.addTerm(second);
    return near;
  }
  
  /**
   * Creates a new {@link PhraseNear} object with the specified {@code terms} 
   * as its constituent terms.  The returned {@link PhraseNear} object is configured with 
   * {@link #getDistance()} of {@link #DEFAULT_NEAR_DISTANCE}, and must match the terms 
   * <em>in the order they are specified in the phrase</em>.
   * 
   * @param terms The terms
   * @return A new {@link PhraseNear} object with the specified {@code terms} 
   * as its constituent terms.
   */
  public static PhraseNear onear(String ... terms) {
    PhraseNear near = PhraseNear.onear();
    return near.append(terms);
  }
}
