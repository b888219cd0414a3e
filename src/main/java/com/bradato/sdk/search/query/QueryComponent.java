package com.bradato.sdk.search.query;

import com.bradato.util.BradatoDateFormat;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.ObjectUtils;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Describes the basic behaviors and functionality of an BradatoL query component.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({
        JoinClause.class, Query.class, BoostQuery.class, FilterQuery.class, JoinQuery.class, QueryString.class,
        SubQuery.class, PhraseQuery.class, BooleanNotQuery.class, BooleanAndQuery.class, BooleanOrQuery.class,
        CompositeJoinQuery.class, CompositeJoinQuery.Clause.class, GraphQuery.class, AccessControlQuery.class})
abstract class QueryComponent implements Cloneable, Serializable {

    @XmlTransient
    protected Parameter parameters = null;

    /**
     * Gets an iterator over all the parameters in this query. The iterator supports
     * removal of the current parameter.
     * @return an {@link Iterator} over all the parameters for this object.
     */
    public Iterator<Map.Entry<String, Object>> parameters() {
        return new ParameterIterator();
    }

    /**
     * Checks if there are any parameters set.
     * @return true if there are parameters set, false if not.
     */
    public boolean containsParameters() {
        return this.parameters != null;
    }

    /**
     * Checks if a specific parameter is in this query.
     * @param name the parameter name.
     * @return true if the parameter is set and false if not.
     */
    public boolean containsParameter(String name) {
        return this.getParameter(name) != null;
    }

    /**
     * Gets a query's parameter.
     * @param name Name of parameter (case insensitive).
     * @return the parameter value or {@code null} if there is no such parameter.
     */
    public final Object getParameter(final String name) {
        for (Parameter p = this.parameters; p != null; p = p.next) {
            if (name.equalsIgnoreCase(p.name)) {
                return p.value;
            }
        }
        // Parameters in the list take priority; names stored in fields, such as boost in Query,
        // are answered only when no list entry matches.
        return getInternalParameter(name);
    }

    /**
     * Gets any default parameter value.
     * @param name the parameter name.
     * @return the default parameter value.
     */
    protected Object getInternalParameter(String name) {
        return null;
    }

    /**
     * Gets a parameter from this query. If the parameter isn't explicitly set, the
     * default value is used instead.
     * @param name Name of parameter as a String (case insensitive).
     * @param defaultValue the value for the parameter if it's not set.
     * @return the parameter value as a string.
     */
    public final String getParameter(final String name, final String defaultValue) {
        final Object value = getParameter(name);
        return (value != null) ? value.toString() : defaultValue;
    }

    /**
     * Gets a parameter from this query. If the parameter isn't explicitly set, the default
     * value is used instead.
     * @param name the name of the parameter as a String (case insensitive).
     * @param defaultValue the value for the parameter if it's not set.
     * @return the parameter value as a boolean.
     */
    public final boolean getParameter(final String name, final boolean defaultValue) {
        return ObjectUtils.toBooleanValue(getParameter(name), defaultValue);
    }

    /**
     * Gets a parameter from this query. If the parameter isn't explicitly set, the default
     * value is used instead.
     * @param name the name of the parameter as a String (case insensitive).
     * @param defaultValue the value for the parameter if it's not set.
     * @return the parameter value as an int.
     */
    public final int getParameter(final String name, final int defaultValue) {
        final Object value = getParameter(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            // Unparseable text falls back to the default rather than throwing, and a Number is
            // narrowed, so 3.9 gives 3.
            return Integer.parseInt(value.toString());
        } catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Gets a parameter from this query. If the parameter isn't explicitly set, the default
     * value is used instead.
     * @param name the name of the parameter as a String (case insensitive).
     * @param defaultValue the value for the parameter if it's not set.
     * @return the parameter value as a long.
     */
    public final long getParameter(final String name, final long defaultValue) {
        final Object value = getParameter(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(value.toString());
        } catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Gets a parameter from this query. If the parameter isn't explicitly set, the default
     * value is used instead.
     * @param name the name of the parameter as a String (case insensitive).
     * @param defaultValue the value for the parameter if it's not set.
     * @return the parameter value as a float.
     */
    public final float getParameter(final String name, final float defaultValue) {
        final Object value = getParameter(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        try {
            return Float.parseFloat(value.toString());
        } catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Gets a parameter from this query. If the parameter isn't explicitly set, the default
     * value is used instead.
     * @param name the name of the parameter as a String (case insensitive).
     * @param defaultValue the value for the parameter if it's not set.
     * @return the parameter value as a double.
     */
    public final double getParameter(final String name, final double defaultValue) {
        final Object value = getParameter(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(value.toString());
        } catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Gets a parameter from this query. If {@code null} is returned by {@link #getParameter(String)}, the default value
     * is returned instead.
     * @param name Name of parameter as a String (case insensitive).
     * @param defaultValue Value returned if parameter does not exist.
     */
    public Object getParameter(final String name, final Object defaultValue) {
        final Object value = getParameter(name);
        return (value != null) ? value : defaultValue;
    }

    /**
     * Sets all of the parameters provided on this component.
     * @param value the parameters to use.
     */
    public final void setParameters(final Map<String, Object> value) {
        if (value != null) {
            for (Map.Entry<String, Object> entry : value.entrySet()) {
                this.setParameter(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Sets some parameters, overriding the old value if override is set to true.
     * @param params the parameters.
     * @param override should the old values be overwritten or not.
     */
    public void setParameters(final Map<String, Object> params, final boolean override) {
        if (override) {
            this.setParameters(params);
        } else if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Keeps existing values, including ones supplied by getInternalParameter, so a
                // boost set in a field is never overwritten when override is false.
                if (!this.containsParameter(entry.getKey())) {
                    this.setParameter(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Sets a parameter on this query.
     * @param name the name of the parameter.
     * @param value the value of the parameter. If null, the parameter is removed.
     */
    public void setParameter(final String name, final Object value) {
        // A null value removes the parameter rather than storing null; getParameter relies on null
        // to mean unset.
        if (value == null) {
            removeParameter(name);
        } else if ("boost".equalsIgnoreCase(name)) {
            final int boost = parseIntParameter(value, QueryParameters.DEFAULT_BOOST);
            if (boost == QueryParameters.DEFAULT_BOOST) {
                removeParameter(name);
            } else {
                setParameterInternal(name, boost);
            }
        } else {
            setParameterInternal(name, value);
        }
    }

    // Unlike the typed getters, a string that cannot be parsed throws NumberFormatException here
    // instead of falling back to the default.
    protected static int parseIntParameter(final Object value, final int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value != null) {
            return Integer.parseInt(value.toString());
        } else {
            return defaultValue;
        }
    }

    // Names match case-insensitively, so "Boost" and "boost" share one slot and the first spelling
    // set is the one kept; new names go on the tail, so insertion order is also rendering order.
    private void setParameterInternal(String name, Object value) {
        if (parameters == null) {
            parameters = new Parameter(name, value);
        } else if (parameters.name.equalsIgnoreCase(name)) {
            parameters.value = value;
        } else {
            Parameter node = parameters;
            // The loop always stops on the last node, so the append after it links to the tail
            // when no name matched.
            for (; node.next != null; node = node.next) {
                if (node.next.name.equalsIgnoreCase(name)) {
                    node.next.value = value;
                    return;
                }
            }
            node.next = new Parameter(name, value);
        }
    }

    /**
     * Removes a parameter from this query.
     * @param name the name of the parameter to remove.
     * @return The old parameter value or {@code null} if there wasn't such a parameter.
     */
    public Object removeParameter(final String name) {
        if (parameters != null) {
            if (parameters.name.equalsIgnoreCase(name)) {
                final Object value = parameters.value;
                this.parameters = this.parameters.next;
                return value;
            }
            Parameter node = parameters;
            for (; node.next != null; node = node.next) {
                if (node.next.name.equalsIgnoreCase(name)) {
                    final Object value = node.next.value;
                    node.next = node.next.next;
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Sets a enum parameter for the query. This ensures enum values are consistent.
     *
     * @param key
     *            The key.
     * @param value
     *            The value. {@code null} removes the parameter.
     * @param enumValues All permitted enum values
     *
     * @throws IllegalArgumentException
     *             Thrown if <code>value</code> doesn't exist in <code>values</code>.
     */
    protected final void setEnumParameter(final String key, final Object value, final String... enumValues) {
        if (value != null) {
            // Matching is done in lower case against enumValues as written, so enumValues must be
            // lower-case or they can never match. The canonical array element is what gets stored.
            final String v = value.toString().toLowerCase();
            for (int i = 0; i < enumValues.length; i++) {
                if (v.equals(enumValues[i])) {
                    setParameterInternal(key, enumValues[i]);
                    return;
                }
            }
            final StringBuilder buffer = new StringBuilder();
            // With an empty enumValues and a non-null value this indexes element 0 and throws
            // ArrayIndexOutOfBoundsException.
            buffer.append("One of '").append(enumValues[0]);
            for (int i = 1; i < enumValues.length; i++) {
                buffer.append(", ").append(enumValues[i]);
            }
            buffer.append("' required, was ").append(value);
            throw new IllegalArgumentException(buffer.toString());
        } else {
            removeParameter(key);
        }
    }

    /**
     * Sets an string parameter for the query. This ensures string values are consistent.
     *
     * @param key
     *            The key.
     * @param value
     *            The value. {@code null} removes the parameter.
     */
    protected final void setStringParameter(final String key, final Object value) {
        if (value != null) {
            setParameterInternal(key, value.toString());
        } else {
            removeParameter(key);
        }
    }

    /**
     * Sets an integer parameter for the query. This ensures integer values are consistent.
     *
     * @param key
     *            The key.
     * @param value
     *            The value. {@code null} removes the parameter.
     *
     * @throws IllegalArgumentException
     *             Thrown if value can't be coerced to a {@code Integer}.
     */
    protected final void setIntegerParameter(final String key, final Object value) {
        if (value instanceof Integer) {
            setParameterInternal(key, value);
        } else if (value != null) {
            try {
                setParameterInternal(key, Integer.valueOf(value.toString()));
            } catch (final NumberFormatException e) {
                throw new IllegalArgumentException("Integer required, was " + value);
            }
        } else {
            removeParameter(key);
        }
    }

    /**
     * Sets an unsigned integer parameter for the query. This ensures integer values are consistent and that they're positive.
     *
     * @param key
     *            The key.
     * @param value
     *            The value. {@code null} removes the parameter.
     *
     * @throws IllegalArgumentException
     *             Thrown if value can't be coerced to a {@code Integer}.
     */
    protected final void setUnsignedParameter(final String key, final Object value) {
        if (value != null) {
            try {
                // The negative check sits inside the try, but only NumberFormatException is
                // caught, so its IllegalArgumentException propagates unchanged.
                final Integer v = (value instanceof Integer) ? (Integer) value : Integer.valueOf(value.toString());
                if (v < 0) {
                    throw new IllegalArgumentException("Unsigned integer required, was " + value);
                }
                setParameterInternal(key, v);
            } catch (final NumberFormatException e) {
                throw new IllegalArgumentException("Unsigned integer required, was " + value);
            }
        } else {
            removeParameter(key);
        }
    }

    /**
     * Sets an boolean parameter for the query. This ensures value value is consistent.
     *
     * @param key
     *            The key.
     * @param value
     *            The value. {@code null} removes the parameter.
     *
     * @throws IllegalArgumentException
     *             Thrown if value can't be coerced.
     */
    protected final void setBooleanParameter(final String key, final Object value) {
        if (value instanceof Boolean) {
            setParameterInternal(key, value);
        } else if (value != null) {
            final String v = value.toString().toLowerCase();
            if (ObjectUtils.isTrue(v)) {
                setParameterInternal(key, Boolean.TRUE);
            } else if (ObjectUtils.isFalse(v)) {
                setParameterInternal(key, Boolean.FALSE);
            } else {
                throw new IllegalArgumentException("Boolean value required, was " + value);
            }
        } else {
            removeParameter(key);
        }
    }

    /**
     * Sets a rollup parameter.
     *
     * @param key
     *            The key.
     * @param value
     *            The value. {@code null} removes the parameter.
     *
     * @throws IllegalArgumentException
     *             Thrown if value can't be coerced.
     */
    protected final void setRollupParameter(final String key, final Object value) {
        // True maps to 100 and false to 0. Any other value must be a non-negative integer, for
        // example "40", or setUnsignedParameter throws.
        if (value instanceof Integer) {
            setUnsignedParameter(key, value);
        } else if (Boolean.TRUE.equals(value)) {
            setParameterInternal(key, 100);
        } else if (Boolean.FALSE.equals(value)) {
            setParameterInternal(key, 0);
        } else if (value != null) {
            String v = value.toString().toLowerCase();
            if (ObjectUtils.isTrue(v)) {
                setParameterInternal(key, 100);
            } else if (ObjectUtils.isFalse(v)) {
                setParameterInternal(key, 0);
            } else {
                setUnsignedParameter(key, value);
            }
        } else {
            removeParameter(key);
        }
    }
    
    /**
     * Determines if a parameter should be included in the query's compact string representation.
     * @param key the parameter name.
     * @param value the parameter value.
     * @return true if the parameter should be included and false if not.
     */
    protected boolean isCompactParameter(final String key, final Object value) {
        return true;
    }

    // Writes parameters separated by commas with no leading separator; appendParameters below
    // prefixes every entry with ", " so it can follow existing text.
    protected void addParameters(final StringBuilder buffer, final boolean compact) {
        if (parameters != null) {
            String prefix = "";
            if (compact) {
                for (Parameter p = parameters; p != null; p = p.next) {
                    if (isCompactParameter(p.name, p.value)) {
                        buffer.append(prefix);
                        QueryComponent.addParameter(buffer, p.name, p.value);
                        prefix = ", ";
                    }
                }
            } else {
                for (Parameter p = parameters; p != null; p = p.next) {
                    buffer.append(prefix);
                    QueryComponent.addParameter(buffer, p.name, p.value);
                    prefix = ", ";
                }
            }
        }
    }

    protected void appendParameters(final StringBuilder buffer, final boolean compact) {
        if (parameters != null) {
            if (compact) {
                for (Parameter p = parameters; p != null; p = p.next) {
                    if (isCompactParameter(p.name, p.value)) {
                        buffer.append(", ");
                        QueryComponent.addParameter(buffer, p.name, p.value);
                    }
                }
            } else {
                for (Parameter p = parameters; p != null; p = p.next) {
                    buffer.append(", ");
                    QueryComponent.addParameter(buffer, p.name, p.value);
                }
            }
        }
    }

    // Every parameter is printed here, one per line, because the nodes that call this print no
    // toString line of their own.
    protected void prettyFormatParameters(final StringBuilder buffer, final int indent) {
        for (Parameter p = parameters; p != null; p = p.next) {
            indent(buffer, indent);
            buffer.append(p.name).append(" = ");
            escape(buffer, p.value);
            buffer.append('\n');
        }
    }

    protected static void appendParameter(final StringBuilder buffer, final String name, final Object value) {
        if (value != null) {
            buffer.append(", ");
            addParameter(buffer, name, value);
        }
    }

    protected static void addParameter(final StringBuilder buffer, final String name, final Object value) {
        ModelStringUtils.quoteFieldName(buffer, name);
        buffer.append('=');
        escape(buffer, value);
    }

    // Date values render as date("..."), arrays as one quoted string, and anything else as a
    // quoted field name via toString.
    protected static void escape(StringBuilder buffer, Object value) {
        if (value == null) {
            buffer.append("null");
        } else if (Boolean.TRUE.equals(value)) {
            buffer.append("true");
        } else if (Boolean.FALSE.equals(value)) {
            buffer.append("false");
        } else if (value instanceof Number) {
            buffer.append(value);
        } else if (value instanceof Date) {
            buffer.append("date(\"");
            buffer.append(BradatoDateFormat.formatMillisecondsOptional((Date) value));
            buffer.append("\")");
        } else if (value instanceof Object[]) {
            ModelStringUtils.quote(buffer, Arrays.toString(((Object[]) value)));
        } else {
            // Any other object is embedded in the query as a string.
            ModelStringUtils.quoteFieldName(buffer, value.toString());
        }
    }

    // Adds up the names of the parameters that equals compares, so the order, ignored parameters
    // and parameters at their default leave the hash alone.
    @Override
    public int hashCode() {
        int hc = 77;
        for (Parameter p = parameters; p != null; p = p.next) {
            if (!contains(Query.IGNORE_PARAMETERS, p.name)
                    && !p.value.equals(getDefault(Query.DEFAULT_PARAMETERS, p.name))) {
                hc += p.name.toLowerCase(Locale.ROOT).hashCode();
            }
        }
        return hc;
    }

    // Names match case-insensitively, as in getParameter.
    private static boolean contains(Set<String> names, String name) {
        for (String n : names) {
            if (n.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static Object getDefault(Map<String, Object> defaults, String name) {
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    // Without defaults and with an empty ignore set this is a strict comparison, where both lists
    // must have the same size and every value must match. Otherwise it takes the union of
    // non-ignored names from both sides, and a missing value counts as equal to its default.
    protected boolean equals(Object other, Map<String, Object> defaults, Set<String> ignore) {
        if (!(other instanceof QueryComponent)) {
            return false;
        }
        QueryComponent o = (QueryComponent) other;
        if (parameters == null && o.parameters == null) {
            return true;
        }
        // When defaults is null, ignore must not be null, or size() throws.
        if (defaults == null && ignore.size() == 0) {
            if (parameters == null || o.parameters == null) {
                return false;
            }
            // Comparing sizes first stops a subset from passing as equal, because the loop below
            // only checks names from this side.
            if (parameters.size() == o.parameters.size()) {
                for (Parameter p = parameters; p != null; p = p.next) {
                    Object ov = o.getParameter(p.name);
                    if (ov == null || !ov.equals(p.value)) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        } else {
            Set<String> keys = new HashSet<>();
            for (Parameter p = this.parameters; p != null; p = p.next) {
                if (!contains(ignore, p.name)) {
                    keys.add(p.name);
                }
            }
            for (Parameter p = o.parameters; p != null; p = p.next) {
                if (!contains(ignore, p.name)) {
                    keys.add(p.name);
                }
            }
            for (String key : keys) {
                Object thisValue = this.getParameter(key);
                Object otherValue = o.getParameter(key);
                if (defaults != null) {
                    // A parameter explicitly set to its default value matches an unset one. For
                    // example, wildcard=false equals no wildcard parameter when defaults map
                    // wildcard to false.
                    thisValue = (thisValue != null) ? thisValue : getDefault(defaults, key);
                    otherValue = (otherValue != null) ? otherValue : getDefault(defaults, key);
                }
                // Identity check covers the case where both values are null, meaning unset with no
                // default, and counts it as equal.
                if (thisValue == otherValue) {
                    continue;
                }
                if (thisValue == null || otherValue == null) {
                    return false;
                }
                if (!thisValue.equals(otherValue)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Escapes and quotes a string value.
     *
     * @param buffer
     *            Receives the generated string.
     * @param value
     *            The string value to be formatted.
     * @param quote
     *            Should we quote the string?
     */
    protected void escape(final StringBuilder buffer, final String value, final boolean quote) {
        if (quote) {
            buffer.append('"');
        }
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            // Each of these characters is preceded by a backslash, so a,b becomes a\,b.
            if ("\\\",=<>[]{}():~^".indexOf(c) != -1) {
                buffer.append('\\');
            }
            buffer.append(c);
        }
        if (quote) {
            buffer.append('"');
        }
    }

    /**
     * Gets a non-compact string representation of this component.
     */
    @Override
    public final String toString() {
        return this.toString(false);
    }

    /**
     * Renders this object to a string.
     *
     * @param compact
     *            Compact or pretty string?
     * @return The generated string.
     */
    public final String toString(final boolean compact) {
        final StringBuilder buffer = new StringBuilder();
        toString(buffer, compact);
        return buffer.toString();
    }

    /**
     * Renders this object to a string.
     *
     * @param buffer
     *            Receives the generated string.
     * @param compact
     *            Compact or pretty string?
     */
    protected abstract void toString(StringBuilder buffer, boolean compact);

    /**
     * Pretty prints the QueryComponent to <code>stdout</code>.
     */
    @com.bradato.util.SuppressWarnings("NP_NULL_PARAM_DEREF_ALL_TARGETS_DANGEROUS")
    public final void prettyPrint() {
        prettyPrint(System.out);
    }

    /**
     * Pretty prints the QueryComponent to the PrintStream.
     * @param out the PrintStream to send the output to.
     */
    public final void prettyPrint(PrintStream out) {
        out.print(prettyFormat());
    }

    /**
     * Formats the query in a human-readable format.
     * @return the QueryComponent as prettified string.
     */
    public final String prettyFormat() {
        final StringBuilder buffer = new StringBuilder();
        prettyFormat(buffer, 0);
        return buffer.toString();
    }

    /**
     * Renders this node as a string in a human-friendly indent format. The children
     * should be displayed as indented relative to <code>indent</code>.
     * @param buffer the StringBuilder to append the pretty text to.
     * @param indent the current indent level.
     */
    protected void prettyFormat(final StringBuilder buffer, final int indent) {
        // Indent is two spaces per level.
        ModelStringUtils.repeat(buffer, "  ", indent);
        this.toString(buffer, false);
        buffer.append('\n');
    }

    protected static StringBuilder indent(final StringBuilder buffer, final int indent) {
        for (int i = 0; i < indent; i++) {
            buffer.append("  ");
        }
        return buffer;
    }

    // Each Parameter node is copied, so changing the clone's parameter list leaves the original
    // alone; the values themselves are shared.
    @Override
    public QueryComponent clone() {
        try {
            final QueryComponent clone = (QueryComponent) super.clone();
            if (this.parameters != null) {
                clone.parameters = new Parameter(this.parameters.name, this.parameters.value);
                Parameter cursor = clone.parameters;
                for (Parameter p = this.parameters.next; p != null; p = p.next) {
                    cursor.next = new Parameter(p.name, p.value);
                    cursor = cursor.next;
                }
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    // A singly linked list keyed by name; duplicates differing only in case never coexist because
    // every write matches names case-insensitively.
    protected static final class Parameter implements Map.Entry<String, Object>, Serializable {
        protected String name;
        protected Object value;
        protected Parameter next;

        public Parameter(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        /**
         * Counts this node and every node after it, so calling it on the head gives the full list
         * length.
         */
        public int size() {
            int size = 1;
            for (Parameter cursor = this.next; cursor != null; cursor = cursor.next) {
                size++;
            }
            return size;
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
        public Object setValue(Object v) {
            // Entries are read-only through the iterator; values change only via setParameter.
            throw new UnsupportedOperationException();
        }

        @Override
        public int hashCode() {
            // Only the name is hashed; equals also compares the value, which is consistent because
            // equal entries share a name.
            return name.hashCode();
        }

        @Override
        public boolean equals(final Object other) {
            if (other instanceof Parameter) {
                final Parameter o = (Parameter) other;
                // Value must be non-null here; setParameter removes a parameter instead of storing
                // null, so stored values are never null.
                return name.equals(o.name) && value.equals(o.value);
            }
            return false;
        }
    }

    // Iterates the live linked list, so remove() unlinks nodes from this component directly;
    // parent trails current by one node so the predecessor can be relinked.
    private final class ParameterIterator implements Iterator<Map.Entry<String, Object>> {

        private Parameter cursor;
        private Parameter current;
        private Parameter parent = null;

        public ParameterIterator() {
            this.current = null;
            this.cursor = parameters;
        }

        @Override
        public boolean hasNext() {
            return cursor != null;
        }

        @Override
        public Map.Entry<String, Object> next() {
            if (cursor != null) {
                parent = current;
                current = cursor;
                cursor = cursor.next;
                return current;
            } else {
                throw new NoSuchElementException();
            }
        }

        /**
         * Throws IllegalStateException if current is no longer linked after parent, for example
         * after a second remove() or a change made outside the iterator.
         */
        @Override
        public void remove() {
            if (parent == null) {
                if (current == null || parameters != current) {
                    throw new IllegalStateException();
                }
                // With no parent, current must be the head, so removing it advances the head of
                // the list.
                parameters = parameters.next;
            } else if (parent.next != current) {
                throw new IllegalStateException();
            } else {
                // Relinking parent to cursor drops current.
                parent.next = cursor;
            }
            // The removed node must not become the next node's predecessor, so parent stays put.
            current = parent;
        }

    }
}
