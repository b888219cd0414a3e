package com.bradato.sdk.search;

import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.util.FieldExpressionFactory;
import com.bradato.util.ObjectUtils;
import com.bradato.util.parser.FieldExpressionParsers;
import com.bradato.util.parser.StringParser;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a sorted field in a search, including the field name and order.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class Sort implements Cloneable, Serializable {

  /**
   * Directionality of the sort.
   */
  public enum SortOrder {
    /** Ascending order (1,2,3). */
    ASCENDING,

    /** Descending order (3,2,1). */
    DESCENDING;

    /**
     * Convert a string to an enum value. It is case insensitive and allows for asc, ascending,
     * desc, and descending as alternative values.
     * 
     * @param value string to convert to an enum value.
     * @return The enum value that matches {@code value}.
     */
    public static SortOrder fromExternal(String value) {
      // A null value throws NullPointerException here. Any letter case of asc, ascending, desc or
      // descending is accepted.
      String mode = value.toLowerCase();
      if ("asc".equals(mode) || "ascending".equals(mode)) {
        return ASCENDING;
      } else if ("desc".equals(mode) || "descending".equals(mode)) {
        return DESCENDING;
      } else {
        // Every case variant of the enum names has already matched above. Strings reaching this
        // line are unknown, and Enum.valueOf throws IllegalArgumentException for them.
        return SortOrder.valueOf(SortOrder.class, value);
      }
    }
  }

  /**
   * Control the way documents with no value for the field affect the sort.
   */
  public enum NullSortOrder {
    /** Let the backend use its default behavior. */
    DEFAULT,

    /** Place these documents at the beginning of the sort order. */
    FIRST,

    /** Place these documents at the end of the sort order. */
    LAST;
  }

  /** The default order for sorting. */
  public static final SortOrder DEFAULT_ORDER = SortOrder.DESCENDING;

  /** Short-hand for the ascending sort order. */
  public static final SortOrder ASC = SortOrder.ASCENDING;

  /** Short-hand for the descending sort order. */
  public static final SortOrder DESC = SortOrder.DESCENDING;

  /** Short-hand for putting null values at the beginning of the sort order. */
  public static final NullSortOrder NULLS_FIRST = NullSortOrder.FIRST;

  /** Short-hand for putting null values at the end of the sort order. */
  public static final NullSortOrder NULLS_LAST = NullSortOrder.LAST;

  /** Field expression that will be used to sort. */
  protected FieldExpression field = null;

  /** The order of the sort. */
  protected SortOrder order = DEFAULT_ORDER;

  /** Control the position of null values in alignment with their order. */
  protected NullSortOrder nullOrder = NullSortOrder.DEFAULT;

  /**
   * Leaves field null, so toString prints NULL and getFieldName returns null.
   */
  private Sort() {
  }

  /**
   * Create a sort instance for a simple field.
   * 
   * @param name Name of the field to be sorted on.
   */
  public Sort(String name) {
    // Without an explicit order, sorts default to DESCENDING (DEFAULT_ORDER).
    this(name, DEFAULT_ORDER, NullSortOrder.DEFAULT);
  }

  /**
   * Create a sort instance for a simple field.
   * 
   * @param field Name of the field to be sorted on.
   * @param order Ascending or descending?
   */
  public Sort(String field, SortOrder order) {
    this(field, order, NullSortOrder.DEFAULT);
  }

  /**
   * Create a sort instance for a simple field.
   * 
   * @param field The field to be sorted on.
   */
  public Sort(FieldExpression field) {
    this(field, DEFAULT_ORDER, NullSortOrder.DEFAULT);
  }

  /**
   * Create a sort instance for a simple field.
   * 
   * @param field The field to be sorted on.
   * @param order Ascending or descending?
   */
  public Sort(FieldExpression field, SortOrder order) {
    this(field, order, NullSortOrder.DEFAULT);
  }

  /**
   * Create a sort instance for a simple field.
   * 
   * @param field Name of the field to be sorted on.
   * @param order Ascending or descending?
   * @param nullOrder how to order null values
   */
  public Sort(String field, SortOrder order, NullSortOrder nullOrder) {
    setField(field);
    setOrder(order);
    setNullOrder(nullOrder);
  }

  /**
   * Create a sort instance for a simple field.
   * 
   * @param field The field to be sorted on.
   * @param order Ascending or descending?
   * @param nullOrder how to order null values
   */
  public Sort(FieldExpression field, SortOrder order, NullSortOrder nullOrder) {
    setField(field);
    setOrder(order);
    setNullOrder(nullOrder);
  }

  /**
   * Retrieves the field name if the field for the sort is present. If the field is not a
   * {@link StoredField}, returns null.
   * 
   * @return the field name
   */
  public String getFieldName() {
    // Expressions other than a plain stored field have no single name. They return null here,
    // which also makes isRelevancySort false for them.
    if (field instanceof StoredField) {
      return ((StoredField)field).getFieldName();
    } else {
      return null;
    }
  }

  /**
   * Get the field to sort on. This may be a more complex expression than a simple named field.
   * 
   * @return the field to sort on
   */
  public FieldExpression getField() {
    return field;
  }

  /**
   * Set the field or expression used to sort. The value is parsed as a field expression; if it
   * cannot be parsed, it is used as a plain field name.
   * 
   * @param value The field or expression to sort on.
   */
  public void setField(String value) {
    try {
      // A string that fails to parse as an expression is kept verbatim as a stored field name.
      field = FieldExpressionFactory.parseFieldExpression(value);
    } catch (IllegalArgumentException e) {
      field = new StoredField(value);
    }
  }

  /**
   * Set the field or expression to sort on. This may be a more complex query expression than a
   * simple named field.
   * 
   * @param value the field to sort on
   */
  public void setField(FieldExpression value) {
    field = value;
  }

  /**
   * Returns true if this sort is a relevancy sort.
   * 
   * @return true if this sort is a relevancy sort.
   */
  public boolean isRelevancySort() {
    // True only for a stored field named exactly ".score"; relevancySort builds this sort with
    // DESCENDING.
    return ".score".equals(getFieldName());
  }

  /**
   * Get the sort order (ascending or descending).
   * 
   * @return the sort order
   */
  public SortOrder getOrder() {
    return order;
  }

  /**
   * Set the sort order (ascending or descending).
   * 
   * @param order the sort order
   */
  public void setOrder(SortOrder order) {
    this.order = order;
  }

  /**
   * Retrieves the expected position of null return values.
   * 
   * @return the expected position of null return values.
   */
  public NullSortOrder getNullOrder() {
    return nullOrder;
  }

  /**
   * Set the expected position of null return values.
   * 
   * @param value method for ordering the null return values
   */
  public void setNullOrder(NullSortOrder value) {
    this.nullOrder = value;
  }

  /**
   * Test if the sort field is ascending.
   * 
   * @return true if ascending
   */
  public boolean isAscending() {
    return SortOrder.ASCENDING.equals(order);
  }

  /**
   * Test if the sort field is descending.
   * 
   * @return true if descending
   */
  public boolean isDescending() {
    return SortOrder.DESCENDING.equals(order);
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof Sort) {
      Sort o = (Sort)other;
      // Enums compare by identity, and field may be null on both sides.
      return this.order == o.order && nullOrder == o.nullOrder && ObjectUtils.equals(this.field, o.field);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // nullOrder is left out of the hash. The equals/hashCode contract still holds, because equal
    // sorts hash alike.
    return ObjectUtils.hashCode(ObjectUtils.hashCode(order), field);
  }

  @Override
  public Sort clone() {
    try {
      Sort clone = (Sort)super.clone();
      // The field expression is deep-copied; the enum values need no copy.
      clone.field = this.field != null ? this.field.clone() : null;
      return clone;
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder();

    if (field == null) {
      buffer.append("NULL");
    } else {
      buffer.append(field.toString());
    }

    buffer.append(':').append(order);
    // DEFAULT is omitted, giving "title:ASCENDING". Only FIRST or LAST adds " NULLS FIRST" or "
    // NULLS LAST".
    if (nullOrder != null && nullOrder != NullSortOrder.DEFAULT) {
      buffer.append(" NULLS ").append(nullOrder);
    }

    return buffer.toString();
  }

  /**
   * Create a new Sort instance using the relevancy sort (score in descending order)
   * 
   * @return a relevancy sort
   */
  public static Sort relevancySort() {
    return new Sort(".score", SortOrder.DESCENDING);
  }

  /**
   * Create a sort instance from a string based representation of the sort.
   * 
   * @param value the string value to parse into values for the Sort.
   * @return the parsed Sort
   */
  public static Sort valueOf(String value) {
    StringParser reader = StringParser.valueOf(value);
    Sort sort = parseSort(reader);
    // Trailing tokens after the sort make this fail, so "a:asc b" is rejected.
    reader.require(StringParser.TokenType.EOS);
    return sort;
  }

  /**
   * Parses an inline sort specification from the given token stream.
   * 
   * @param reader the token stream to pull the sort specification from.
   * @return the parsed sort.
   */
  public static Sort parseSort(StringParser reader) {
    FieldExpression expr = FieldExpressionParsers.parseArgument(reader);
    if (expr == null) {
      // When no expression is specified, we're sorting by nothing
      expr = new Constant();
    }

    // Example: "date:desc NULLS last" parses to DESCENDING with LAST. The NULLS value is
    // upper-cased, so any case works, and unknown values throw IllegalArgumentException.
    if (reader.expect(StringParser.TokenType.COLON)) {
      SortOrder order = SortOrder.fromExternal(reader.readString());
      NullSortOrder nullOrder = NullSortOrder.DEFAULT;
      if (reader.expectKeyword("NULLS")) {
        nullOrder = NullSortOrder.valueOf(reader.readString().toUpperCase());
      }
      return new Sort(expr, order, nullOrder);
    }

    // Without a colon the order is ASCENDING, not DEFAULT_ORDER, so parsing "date" differs from
    // new Sort("date").
    return new Sort(expr, SortOrder.ASCENDING);
  }
}
