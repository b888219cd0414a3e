package com.bradato.sdk.search.query.phrase;

import com.bradato.util.ObjectUtils;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A {@code TermRange} is a {@link PhraseTerm} matching the values between a lower and an upper
 * term. A null term leaves that end of the range open.
 * 
 * <p>It is written as {@code [lower TO upper]}, where {@code [} and {@code ]} include the bound
 * and <code>{</code> and <code>}</code> exclude it; with one end open as {@code >lower},
 * {@code >=lower}, {@code <upper} or {@code <=upper}; and when it carries parameters as
 * {@code RANGE(lower, upper, ...)}.</p>
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public final class TermRange extends PhraseTerm {
  
  private static final long serialVersionUID = 1L;

  /**
   * The lower bound, or null when the range is open below
   */
  private Object lowerTerm;
  
  /**
   * The upper bound, or null when the range is open above
   */
  private Object upperTerm;
  
  /**
   * Whether the lower bound itself matches; meaningless when there is no lower bound
   */
  private boolean includeLower = true;
  
  /**
   * Whether the upper bound itself matches; meaningless when there is no upper bound
   */
  private boolean includeUpper = true;

  /**
   * Default constructor: an inclusive range, open at both ends
   */
  public TermRange() {
  }
  
  /**
   * Constructor for an inclusive range
   * @param lowerTerm The lower bound, or null for none
   * @param upperTerm The upper bound, or null for none
   */
  public TermRange(Object lowerTerm, Object upperTerm) {
    this.lowerTerm = lowerTerm;
    this.upperTerm = upperTerm;
  }
  
  /**
   * Constructor
   * @param lowerTerm The lower bound, or null for none
   * @param upperTerm The upper bound, or null for none
   * @param includeLower Whether the lower bound matches
   * @param includeUpper Whether the upper bound matches
   */
  public TermRange(Object lowerTerm, Object upperTerm, boolean includeLower, boolean includeUpper) {
    this.lowerTerm = lowerTerm;
    this.upperTerm = upperTerm;
    this.includeLower = includeLower;
    this.includeUpper = includeUpper;
  }
  
  /**
   * Accepts includeLower and includeUpper (a missing value means {@code true}) besides the
   * parameters of every term.
   */
  @Override
  public void setParameter(String name, Object value) {
    // Names are matched ignoring case, so includelower works too.
    if ("includeLower".equalsIgnoreCase(name)) {
      includeLower = ObjectUtils.toBooleanValue(value, true);
    } else if ("includeUpper".equalsIgnoreCase(name)) {
      includeUpper = ObjectUtils.toBooleanValue(value, true);
    } else {
      // Every other name is left to the parameters shared by all terms.
      super.setParameter(name, value);
    }
  }

  public void setLowerTerm(Object value) {
    lowerTerm = value;
  }

  public void setUpperTerm(Object value) {
    upperTerm = value;
  }

  public void setIncludeLower(boolean value) {
    includeLower = value;
  }

  public void setIncludeUpper(boolean value) {
    includeUpper = value;
  }
  
  /**
   * The inclusion flag of an open end is not hashed, as equals ignores it. Number bounds hash by
   * value.
   */
  @Override
  public int hashCode() {
    int hc = super.hashCode() * 3331;
    if (lowerTerm != null) {
      // Folding with hc * 17 before adding the upper bound makes the hash depend on which end a
      // bound sits at, so >5 and <5 hash differently.
      hc += ObjectUtils.hashCodeByValue(lowerTerm) * 31 + (includeLower ? 1 : 0);
    }
    if (upperTerm != null) {
      hc = hc * 17 + ObjectUtils.hashCodeByValue(upperTerm) * 31 + (includeUpper ? 1 : 0);
    }
    return hc;
  }
  
  /**
   * Ranges are equal when their bounds are equal, number bounds by value, so 10 equals decimal
   * 10.0. The inclusion flag counts only for a bound that is present, so {@code >5} equals
   * {@code [5 TO ]}.
   */
  @Override
  public boolean equals(Object other) {
    if (other instanceof TermRange && super.equals(other)) {
      TermRange that = (TermRange)other;
      return ObjectUtils.equalsByValue(lowerTerm, that.lowerTerm) &&
          ObjectUtils.equalsByValue(upperTerm, that.upperTerm) &&
          (lowerTerm == null || includeLower == that.includeLower) &&
          (upperTerm == null || includeUpper == that.includeUpper);
    }
    return false;
  }
  
  @Override
  public TermRange clone() {
    // Date bounds are mutable, so they are copied.
    TermRange clone = (TermRange)super.clone();
    // Only Date bounds are replaced here; any other bound keeps the reference super.clone() gave
    // it.
    if (lowerTerm instanceof Date) {
      clone.lowerTerm = ObjectUtils.clone((Date)lowerTerm);
    }
    if (upperTerm instanceof Date) {
      clone.upperTerm = ObjectUtils.clone((Date)upperTerm);
    }
    return clone;
  }

  @Override
  public void toString(StringBuilder buffer, boolean compact) {
    // A range open at both ends also takes this form, since the operator forms need at least one
    // value: new TermRange() prints as RANGE(DATE(), DATE()).
    if (containsParameters(compact) || (lowerTerm == null && upperTerm == null)) {
      // Parameters only fit the operator form. An open bound is written as DATE(), the empty
      // cast, which the parser reads as null.
      buffer.append("RANGE(");
      appendBound(buffer, lowerTerm);
      buffer.append(", ");
      appendBound(buffer, upperTerm);
      // Only false flags are written, since both flags default to true.
      if (!includeLower) {
        buffer.append(", includeLower=false");
      }
      if (!includeUpper) {
        buffer.append(", includeUpper=false");
      }
      appendParameters(buffer, compact, true);
      buffer.append(')');
    } else if (upperTerm == null) {
      // With only a lower bound, for example 5 exclusive prints as >5 and 5 inclusive as >=5.
      buffer.append(includeLower ? ">=" : ">");
      appendValue(buffer, lowerTerm);
    } else if (lowerTerm == null) {
      buffer.append(includeUpper ? "<=" : "<");
      appendValue(buffer, upperTerm);
    } else {
      // For example, [1 TO 10} includes 1 and excludes 10.
      buffer.append(includeLower ? '[' : '{');
      appendValue(buffer, lowerTerm);
      buffer.append(" TO ");
      appendValue(buffer, upperTerm);
      buffer.append(includeUpper ? ']' : '}');
    }
  }
  
  private static void appendBound(StringBuilder buffer, Object value) {
    if (value != null) {
      appendValue(buffer, value);
    } else {
      buffer.append("DATE()");
    }
  }
}
