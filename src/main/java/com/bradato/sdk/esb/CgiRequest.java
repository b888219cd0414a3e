package com.bradato.sdk.esb;

import com.bradato.util.ObjectUtils;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CGI parameters of a request, such as the query parameters of an HTTP request. Parameter
 * names are case-sensitive.
 */
public class CgiRequest implements Serializable {
  private static final long serialVersionUID = -1526934502409617226L;

  /**
   * Never null; iteration follows the order in which parameters were first set.
   */
  private final LinkedHashMap<String, String> parameters = new LinkedHashMap<>();

  /**
   * Creates a request with no parameters.
   */
  public CgiRequest() {
  }

  /**
   * Sets a parameter, replacing any earlier value. A null value removes the parameter.
   * @param name the parameter name.
   * @param value the parameter value.
   */
  public void setCgiParameter(final String name, final String value) {
    // Because null is never stored, toString never passes a null value to URLEncoder.encode, which
    // would throw. Replacing a value keeps the name at its first position.
    if (value != null) {
      parameters.put(name, value);
    } else {
      parameters.remove(name);
    }
  }

  /**
   * Gets a parameter.
   * @param name the parameter name.
   * @param defaultValue returned when the parameter is not set.
   * @return the value, or the default.
   */
  public String getCgiParameter(final String name, final String defaultValue) {
    return ObjectUtils.toStringValue(parameters.get(name), defaultValue);
  }

  /**
   * Gets a parameter as an int.
   * @param name the parameter name.
   * @param defaultValue returned when the parameter is not set or is not an integer.
   * @return the value, or the default.
   */
  public int getCgiParameter(final String name, final int defaultValue) {
    return ObjectUtils.toIntValue(parameters.get(name), defaultValue);
  }

  /**
   * Gets a parameter as a double.
   * @param name the parameter name.
   * @param defaultValue returned when the parameter is not set or is not a number.
   * @return the value, or the default.
   */
  public double getCgiParameter(final String name, final double defaultValue) {
    return ObjectUtils.toDoubleValue(parameters.get(name), defaultValue);
  }

  @Override
  public int hashCode() {
    // Map hashing ignores order, as equals does.
    return parameters.hashCode();
  }

  @Override
  public boolean equals(final Object other) {
    // Map equality ignores order, so requests with the same parameters set in different orders are
    // equal even though their toString output differs.
    return (other instanceof CgiRequest) && parameters.equals(((CgiRequest)other).parameters);
  }

  /**
   * Gives the parameters in query string form, each name and value URL-encoded: a=1&amp;q=red+car.
   */
  @Override
  public String toString() {
    final StringBuilder buffer = new StringBuilder();
    for (final Map.Entry<String, String> entry : parameters.entrySet()) {
      if (buffer.length() != 0) {
        buffer.append('&');
      }
      // The name and value are encoded separately, so their own & and = cannot split them: a value
      // of a&b=c becomes a%26b%3Dc.
      buffer.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8));
      buffer.append('=').append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
    }
    return buffer.toString();
  }
}
