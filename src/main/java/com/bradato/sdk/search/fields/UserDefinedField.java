package com.bradato.sdk.search.fields;

import com.bradato.sdk.schema.Schema;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.schema.UserDefinedFieldDef;
import com.bradato.util.BradatoDateFormat;
import com.bradato.util.FieldExpressionHandler;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;
import com.bradato.util.query.QueryHandler;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An expression that references a user defined field by its name
 * location and has a set of parameterized properties.
 *
 */
public class UserDefinedField extends FieldExpression {
  
  private String name;
  /**
   * Only the first size entries of args are live, and the array may have spare capacity after
   * addArgument. All reads must stop at size, not at args.length.
   */
  private FieldExpression[] args = EMPTY_ARRAY;
  private int size = 0;
  private Map<String, Serializable> parameters = new HashMap<>();
  
  public UserDefinedField(String name) {
    this(name, EMPTY_ARRAY);
  }
  
  public UserDefinedField(String name, FieldExpression... args) {
    setName(name);
    setArguments(args);
  }
  
  /**
   * @return the name
   */
  public String getName() {
    return this.name;
  }
  
  /**
   * Defines the name of this user defined field
   * @param value the name to set
   */
  public void setName(String value) {
    if (value != null) {
      this.name = value;
    } else {
      throw new IllegalArgumentException("Name cannot be null");
    }
  }
  
  /**
   * @return the args
   */
  public List<FieldExpression> getArguments() {
    // Returns a fresh list of the live entries, so changing it does not affect this expression.
    List<FieldExpression> result = new ArrayList<>(this.size);
    for (int i = 0; i < this.size; i++) {
      result.add(this.args[i]);
    }
    return result;
  }
  
  /**
   * @param value the args to set
   */
  public void setArguments(List<FieldExpression> value) {
    // A null list clears the arguments.
    setArguments(value != null ? value.toArray(EMPTY_ARRAY) : EMPTY_ARRAY);
  }
  
  /**
   * @param value the args to set
   */
  public void setArguments(FieldExpression... value) {
    if (value == null || value.length == 0) {
      this.args = EMPTY_ARRAY;
      this.size = 0;
    } else {
      // The array is copied, so later changes to the caller's array have no effect here.
      this.args = Arrays.copyOf(value, value.length);
      this.size = value.length;
    }
  }
  
  /**
   * Adds a parameterized argument to this expression's list of arguments
   * @param value an expression
   * @return this expression
   */
  public UserDefinedField addArgument(FieldExpression value) {
    // Grows to 2n+1, so the shared empty array of length 0 becomes length 1 and is never written
    // to. For example, capacities go 0, 1, 3, 7.
    if (this.args.length == this.size) {
      this.args = Arrays.copyOf(this.args, this.args.length*2 + 1);
    }
    this.args[this.size] = value;
    this.size++;
    return this;
  }
  
  /**
   * Returns the value of a parameter associated with the expression given then
   * define name or null if no parameter of that name is defined
   * @param key a parameter name
   * @return an object or null
   */
  public Object getParameter(String key) {
    return this.parameters.get(key);
  }
  
  /**
   * Returns the value of a parameter associated with the expression given then
   * define name or the default value if there is no parameter of that name
   * or the parameter associated is not coercible to a string
   * @param key a parameter name
   * @param defaultValue a default value
   * @return a string or the default value
   */
  public String getParameter(String key, String defaultValue) {
    Object value = getParameter(key);
    // Any non-null value is returned through toString(), so numbers, dates and booleans never fall
    // back to the default.
    return value != null ? value.toString() : defaultValue;
  }
  
  /**
   * Returns the value of a parameter associated with the expression given then
   * define name or the default value if there is no parameter of that name
   * or the parameter associated is not a date
   * @param key a parameter name
   * @param defaultValue a default value
   * @return a date or the default value
   */
  public Date getParameter(String key, Date defaultValue) {
    Object value = getParameter(key);
    return value instanceof Date ? (Date)value : defaultValue;
  }
  
  /**
   * Returns the value of a parameter associated with the expression given then
   * define name or the default value if there is no parameter of that name
   * or the parameter associated is not coercible to an integer
   * @param key a parameter name
   * @param defaultValue a default value
   * @return a int or the default value
   */
  public int getParameter(String key, int defaultValue) {
    Object value = getParameter(key);
    // Any Number is accepted and narrowed with intValue(), so a large long or a fraction is
    // truncated rather than rejected.
    return value instanceof Number ? ((Number)value).intValue() : defaultValue;
  }
  
  /**
   * Returns the value of a parameter associated with the expression given then
   * define name or the default value if there is no parameter of that name
   * or the parameter associated is not coercible to a long
   * @param key a parameter name
   * @param defaultValue a default value
   * @return a long or the default value
   */
  public long getParameter(String key, long defaultValue) {
    Object value = getParameter(key);
    return value instanceof Number ? ((Number)value).longValue() : defaultValue;
  }
  
  /**
   * Returns the value of a parameter associated with the expression given then
   * define name or the default value if there is no parameter of that name
   * or the parameter associated is not coercible to a double
   * @param key a parameter name
   * @param defaultValue a default value
   * @return a double or the default value
   */
  public double getParameter(String key, double defaultValue) {
    Object value = getParameter(key);
    return value instanceof Number ? ((Number)value).doubleValue() : defaultValue;
  }
  
  /**
   * Returns the value of a parameter associated with the expression given then
   * define name or the default value if there is no parameter of that name
   * or the parameter associated is not a boolean
   * @param key a parameter name
   * @param defaultValue a default value
   * @return a boolean or the default value
   */
  public boolean getParameter(String key, boolean defaultValue) {
    Object value = getParameter(key);
    return value instanceof Boolean ? (Boolean)value : defaultValue;
  }
  
  /**
   * Sets the value of a parameter.  If the value is null, the parameter is removed.
   * @param key a parameter name
   * @param value a value
   * @return this expression
   */
  public UserDefinedField setParameter(String key, String value) {
    setParameterInternal(key, value);
    return this;
  }
  
  /**
   * Sets the value of a parameter.  If the value is null, the parameter is removed.
   * @param key a parameter name
   * @param value a value
   * @return this expression
   */
  public UserDefinedField setParameter(String key, Boolean value) {
    setParameterInternal(key, value);
    return this;
  }
  
  /**
   * Sets the value of a parameter.  If the value is null, the parameter is removed.
   * @param key a parameter name
   * @param value a value
   * @return this expression
   */
  public UserDefinedField setParameter(String key, Date value) {
    setParameterInternal(key, value);
    return this;
  }
  
  /**
   * Sets the value of a parameter.  If the value is null, the parameter is removed.
   * @param key a parameter name
   * @param value a value
   * @return this expression
   */
  public UserDefinedField setParameter(String key, Number value) {
    // Numbers are stored in their narrowest integral form so that, for example, 5L and a
    // BigDecimal of 5 are stored and compared as the same value.
    setParameterInternal(key, coerce(value));
    return this;
  }
  
  /**
   * Removes a parameter from the expression
   * @param key a parameter name
   * @return this expression
   */
  public UserDefinedField removeParameter(String key) {
    this.parameters.remove(key);
    return this;
  }
  
  private void setParameterInternal(String key, Serializable value) {
    if (value != null) {
      this.parameters.put(key, value);
    } else {
      this.parameters.remove(key);
    }
  }

  

  @Override
  public boolean hasChildren() {
    // This returns true even when there are no arguments.
    return true;
  }

  @Override
  public boolean isConstant() {
    return false;
  }
  
  @Override
  public SchemaField.Type getType(Schema schema) {
    UserDefinedFieldDef udf = schema.getUserDefinedField(this.name);
    return udf != null ? udf.getType() : SchemaField.Type.STRING;
  }

  @Override
  public void rewrite(QueryHandler handler, boolean recursive) {
    // The loop covers only the live arguments, stopping at size.
    for (int i = 0; i < this.size; i++) {
      rewrite(handler, recursive, this.args[i]);
    }
  }

  @Override
  public FieldExpression rewriteChildren(FieldExpressionHandler handler) {
    FieldExpression[] rewrite = null;
    for (int i = 0; i < this.size; i++) {
      FieldExpression arg = handleFieldExpression(handler, this.args[i]);
      if (arg != this.args[i]) {
        // The array is copied only when the first argument changes; unchanged children keep
        // returning this with no allocation.
        rewrite = rewrite == null ? Arrays.copyOf(this.args, this.size) : rewrite;
        rewrite[i] = arg;
      }
    }
    if (rewrite != null) {
      // The clone gets a copy of the parameter map, so later setParameter calls on either object
      // do not affect the other.
      UserDefinedField clone = (UserDefinedField) super.clone();
      clone.args = rewrite;
      clone.size = rewrite.length;
      clone.parameters = new HashMap<>();
      for (Map.Entry<String, Serializable> entry : this.parameters.entrySet()) {
        clone.parameters.put(entry.getKey(), entry.getValue());
      }
      return clone;
    } else {
      return this;
    }
  }

  @Override
  public boolean equalsIgnoreAlias(FieldExpression other) {
    if (other instanceof UserDefinedField) {
      UserDefinedField o = (UserDefinedField)other;
      if (this.name.equals(o.name) && this.size == o.size) {
        for (int i = 0; i < this.size; i++) {
          if (!equalsIgnoreAlias(this.args[i], o.args[i])) {
            return false;
          }
        }
        // Parameters take part in equality, so the same UDF with different parameter values is not
        // equal.
        return this.parameters.equals(o.parameters);
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = super.hashCode();
    h = ObjectUtils.hashCode(h, this.name);
    // The parameter map is hashed as a whole, which does not depend on HashMap iteration order,
    // while arguments are hashed in order.
    h = ObjectUtils.hashCode(h, this.parameters);
    for (int i = 0; i < this.size; i++) {
      h = ObjectUtils.hashCode(h, this.args[i]);
    }
    return h;
  }

  @Override
  protected void toString(StringBuilder buffer, StringMode mode) {
    buffer.append("UDF(");
    ModelStringUtils.quoteFieldName(buffer, getName());
    for (int i = 0; i < this.size; i++) {
      buffer.append(", ");
      mode.toString(buffer, this.args[i]);
    }
    // Parameters are written in HashMap iteration order, so the order in the output is not
    // defined.
    for (Map.Entry<String, Serializable> entry : this.parameters.entrySet()) {
      Object value = entry.getValue();
      buffer.append(", ");
      ModelStringUtils.quoteFieldName(buffer, entry.getKey());
      buffer.append('=');
      // BigDecimal uses toPlainString() so that a value such as 1E+3 is written as 1000.
      if (value instanceof BigDecimal) {
        buffer.append(((BigDecimal)value).toPlainString());
      } else if (value instanceof Number) {
        buffer.append(value);
      } else if (value instanceof Boolean) {
        if ((boolean)value) {
          buffer.append("true");
        } else {
          buffer.append("false");
        }
      } else if (value instanceof Date) {
        buffer.append(BradatoDateFormat.formatMillisecondsOptional((Date)value));
      } else {
        ModelStringUtils.quote(buffer, value.toString());
      }
    }
    buffer.append(")");
  }
  
  @Override
  public UserDefinedField clone() {
    UserDefinedField clone = (UserDefinedField) super.clone();
    // Arguments are deep-cloned and trimmed to size, a null argument staying null, while
    // parameter values are shared because only the map is copied.
    clone.args = this.size != 0 ? new FieldExpression[this.size] : EMPTY_ARRAY;
    for (int i = 0; i < this.size; i++) {
      clone.args[i] = this.args[i] != null ? this.args[i].clone() : null;
    }
    clone.parameters = new HashMap<>();
    for (Map.Entry<String, Serializable> entry : this.parameters.entrySet()) {
      clone.parameters.put(entry.getKey(), entry.getValue());
    }
    return clone;
  }
  
  /**
   * A Long that fits in int becomes an Integer. A BigDecimal with scale 0 becomes an Integer or a
   * Long if it fits, otherwise it is kept. For example, 3000000000 becomes a Long. Other Number
   * types are returned unchanged.
   */
  private static Number coerce(Number value) {
    if (value instanceof Long) {
      long v = value.longValue();
      if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
        return (int)v;
      }
    } else if (value instanceof BigDecimal) {
      BigDecimal v = (BigDecimal)value;
      // Only scale 0 is narrowed, so 5.0, which has scale 1, stays a BigDecimal.
      if (v.scale()==0) {
        try {
          return v.intValueExact();
        } catch (ArithmeticException ie) {
          try {
            return v.longValueExact();
          } catch (ArithmeticException le) {
            return value;
          }
        }
      }
    }
    return value;
  }
  
  /**
   * This accepts only the listed types and throws on null or on any other type.
   */
  private static SchemaField.Type validateType(SchemaField.Type value) {
    if (value != null) {
      switch (value) {
      case BOOLEAN:
      case FLOAT:
      case DOUBLE:
      case INTEGER:
      case LONG:
      case STRING:
      case POINT:
      case SHAPE:
      case DECIMAL:
      case DATE:
        return value;
      default:
        throw new IllegalArgumentException("type cannot be " + value);
      }
    } else {
      throw new IllegalArgumentException("type cannot be null");
    }
  }
  
}
