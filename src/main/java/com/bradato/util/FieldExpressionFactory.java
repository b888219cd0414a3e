/*
 * Builds query field-expression trees in code, and parses them from text. Each instance method
 * wraps its arguments in one SDK expression node: a stored-field reference, cast, constant,
 * string, boolean, aggregate, date, math, conditional or comparison node. The String overloads
 * first turn a field name into a stored-field reference, so sum("price") builds the same node as
 * sum(field("price")). The factory keeps no instance state, so the eagerly created shared object
 * from getInstance can serve every caller. The static parse methods wrap text in a StringParser,
 * let FieldExpressionParsers read each argument, take an optional alias, and collect
 * comma-separated lists into an array.
 */
package com.bradato.util;

import com.bradato.sdk.geo.Point;
import com.bradato.sdk.schema.SchemaField;
import com.bradato.sdk.search.fields.AggregateExpression;
import com.bradato.sdk.search.fields.BinaryMathExpression;
import com.bradato.sdk.search.fields.BooleanExpression;
import com.bradato.sdk.search.fields.Cast;
import com.bradato.sdk.search.fields.Coalesce;
import com.bradato.sdk.search.fields.Compare;
import com.bradato.sdk.search.fields.Concat;
import com.bradato.sdk.search.fields.Condition;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.DateAdd;
import com.bradato.sdk.search.fields.DateDiff;
import com.bradato.sdk.search.fields.DateExtract;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.LowerCase;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.sdk.search.fields.StringLength;
import com.bradato.sdk.search.fields.TitleCase;
import com.bradato.sdk.search.fields.Trim;
import com.bradato.sdk.search.fields.UnaryMathExpression;
import com.bradato.sdk.search.fields.Union;
import com.bradato.sdk.search.fields.UpperCase;
import com.bradato.sdk.util.CalendarField;
import com.bradato.sdk.util.TimeResolution;
import com.bradato.util.parser.FieldExpressionParsers;
import com.bradato.util.parser.StringParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A factory for creating field expressions using a natural API.
 * Use the static {@link #getInstance()} method to get an instance.
 * <p>The API makes it a little easier to create field expressions in code.
 * For example:
 * <pre>
 * Query query = new Query()
 *    .withField(gt(field("date"),constant("2015-01-01")))
 *    ;
 * </pre>
 * <p>This class provides a Factory for {@link FieldExpression}s, however, 
 * this class also supports using a {@link StringParser} to parse String into
 * FieldExpressions.  An example:
 * <pre>
 *  StringParser parser = new StringParser("title, sum(price) AS b, -100, 'string'");
 *  FieldExpression[] exprs = parseFieldExpressions(parser);
 * </pre>
 * 
 */
public class FieldExpressionFactory {

  /**
   * Created during class initialization, so getInstance never returns null and needs no locking.
   * The factory has no instance fields, so a single shared object is enough; the constructor is
   * protected, which still lets subclasses create their own.
   */
  private static final FieldExpressionFactory INSTANCE = new FieldExpressionFactory();

  /**
   * Protected empty constructor.
   */
  protected FieldExpressionFactory() {
  }

  /**
   * Every String-taking overload below goes through this method to turn a name into a StoredField
   * node. Nothing here checks the name, so any text, null included, is passed to StoredField as
   * given.
   */
  public FieldExpression field(String fieldName) {
    return new StoredField(fieldName);
  }

  /**
   * The to* methods from here on only build a Cast node around the argument with a target schema
   * type; no value is converted when the method is called.
   */
  public FieldExpression toBoolean(FieldExpression arg) {
    return new Cast(arg, SchemaField.Type.BOOLEAN);
  }

  public FieldExpression toInt(FieldExpression arg) {
    return new Cast(arg, SchemaField.Type.INTEGER);
  }

  public FieldExpression toLong(FieldExpression arg) {
    return new Cast(arg, SchemaField.Type.LONG);
  }

  public FieldExpression toFloat(FieldExpression arg) {
    return new Cast(arg, SchemaField.Type.FLOAT);
  }

  public FieldExpression toDouble(FieldExpression arg) {
    return new Cast(arg, SchemaField.Type.DOUBLE);
  }

  public FieldExpression toDate(FieldExpression arg) {
    return new Cast(arg, SchemaField.Type.DATE);
  }

  public FieldExpression toMoney(FieldExpression arg) {
    return new Cast(arg, SchemaField.Type.MONEY);
  }

  public FieldExpression toDecimal(FieldExpression arg) {
    return new Cast(arg, SchemaField.Type.DECIMAL);
  }

  /**
   * Casts to DECIMAL with a scale.
   * @param arg The argument to cast.
   * @param scale The number of decimal places to keep.
   * @return The field expression.
   */
  public FieldExpression toDecimal(FieldExpression arg, final int scale) {
    // Built as a plain DECIMAL cast and then given a scale on the same object, which is why the
    // local is typed Cast rather than FieldExpression: setScale is a Cast method. For example,
    // toDecimal(field("price"), 2) yields a DECIMAL cast of price with scale 2.
    Cast cast = new Cast(arg, SchemaField.Type.DECIMAL);
    cast.setScale(scale);
    return cast;
  }

  /**
   * These five casts use the Cast constructor that takes a TimeResolution instead of a schema
   * type, giving units from milliseconds up to days.
   */
  public FieldExpression toMilliseconds(FieldExpression arg) {
    return new Cast(arg, TimeResolution.MILLISECONDS);
  }

  public FieldExpression toSeconds(FieldExpression arg) {
    return new Cast(arg, TimeResolution.SECONDS);
  }

  public FieldExpression toMinutes(FieldExpression arg) {
    return new Cast(arg, TimeResolution.MINUTES);
  }

  public FieldExpression toHours(FieldExpression arg) {
    return new Cast(arg, TimeResolution.HOURS);
  }

  public FieldExpression toDays(FieldExpression arg) {
    return new Cast(arg, TimeResolution.DAYS);
  }

  /**
   * This takes an argument, so it overloads Object.toString() rather than overriding it; calling
   * toString() with no argument on the factory still gives the inherited Object text.
   */
  public FieldExpression toString(FieldExpression arg) {
    return new Cast(arg, SchemaField.Type.STRING);
  }

  public FieldExpression toPoint(FieldExpression arg) {
    return new Cast(arg, SchemaField.Type.POINT);
  }

  public FieldExpression toShape(FieldExpression arg) {
    return new Cast(arg, SchemaField.Type.SHAPE);
  }

  /**
   * Each constant overload passes the value straight to the matching Constant constructor, and
   * Java overload resolution picks the kind: constant(5) makes an int constant, while constant(5L)
   * makes a long one.
   */
  public Constant constant(boolean value) {
    return new Constant(value);
  }

  public Constant constant(int value) {
    return new Constant(value);
  }

  public Constant constant(long value) {
    return new Constant(value);
  }

  public Constant constant(float value) {
    return new Constant(value);
  }

  public Constant constant(double value) {
    return new Constant(value);
  }

  public Constant constant(Date value) {
    return new Constant(value);
  }

  public Constant constant(String value) {
    return new Constant(value);
  }

  public Constant constant(Point value) {
    return new Constant(value);
  }

  public Constant constant(BigDecimal value) {
    return new Constant(value);
  }

  /**
   * Unlike constant(String), which keeps the text as a string constant, this stores the parsed
   * Date, so a comparison against it is built with a date value.
   */
  public Constant date(String value) {
    // The string is parsed right away by BradatoDateFormat, so a bad date fails at the time this
    // is called, not later when the query runs.
    return new Constant(BradatoDateFormat.parse(value));
  }
  
  /**
   * Creates a decimal constant from its string representation.
   * @param value string representation of the decimal value
   * @return decimal constant expression with value
   */
  public Constant decimal(String value) {
    // The BigDecimal constructor throws NumberFormatException at call time if the text is not a
    // decimal number. Passing text keeps the exact digits: "0.1" stays exactly 0.1, while
    // constant(0.1) would hold the double nearest to it.
    return new Constant(new BigDecimal(value));
  }
  
  /**
   * Creates a decimal constant from a BigDecimal.
   * @param value BigDecimal value
   * @return decimal constant expression with value
   */
  public Constant decimal(BigDecimal value) {
    // Does the same as constant(BigDecimal); it exists so that it pairs with decimal(String) under
    // one name.
    return new Constant(value);
  }


  /**
   * The one-argument trim forms pass null as remstr to the two-argument form; which characters a
   * null remstr removes is decided by Trim.
   */
  public FieldExpression trim(FieldExpression arg) {
    return trim(arg, null);
  }

  public FieldExpression trim(FieldExpression arg, String remstr) {
    // The three trim families differ only in Trim.Mode: BOTH here, LEADING for ltrim and TRAILING
    // for rtrim.
    return new Trim(Trim.Mode.BOTH, arg, remstr);
  }

  public FieldExpression ltrim(FieldExpression arg) {
    return ltrim(arg, null);
  }

  public FieldExpression ltrim(FieldExpression arg, String remstr) {
    return new Trim(Trim.Mode.LEADING, arg, remstr);
  }

  public FieldExpression rtrim(FieldExpression arg) {
    return rtrim(arg, null);
  }

  public FieldExpression rtrim(FieldExpression arg, String remstr) {
    return new Trim(Trim.Mode.TRAILING, arg, remstr);
  }

  public FieldExpression stringLength(FieldExpression arg) {
    return new StringLength(arg);
  }

  public FieldExpression toLowerCase(FieldExpression arg) {
    return new LowerCase(arg);
  }

  public FieldExpression toUpperCase(FieldExpression arg) {
    return new UpperCase(arg);
  }

  public FieldExpression toTitleCase(FieldExpression arg) {
    return new TitleCase(arg);
  }

  /**
   * The varargs array is handed to Concat as is; concat() with no arguments passes an empty array.
   */
  public FieldExpression concat(FieldExpression... args) {
    return new Concat(args);
  }

  /**
   * and, or and not all use the same BooleanExpression constructor and differ only by operator.
   * not also takes varargs, so how several operands under NOT combine is left to
   * BooleanExpression.
   */
  public BooleanExpression and(FieldExpression... args) {
    return new BooleanExpression(BooleanExpression.Operator.AND, args);
  }

  public BooleanExpression or(FieldExpression... args) {
    return new BooleanExpression(BooleanExpression.Operator.OR, args);
  }

  public BooleanExpression not(FieldExpression... args) {
    return new BooleanExpression(BooleanExpression.Operator.NOT, args);
  }

  /**
   * Each aggregate has a FieldExpression form that builds the node and, for most methods, a String
   * form that calls field(name) first; for example, avg("price") builds AVG over the stored field
   * price. varSamp and varPop accept only expressions.
   */
  public AggregateExpression avg(FieldExpression arg) {
    return new AggregateExpression(AggregateExpression.Method.AVG, arg);
  }

  public AggregateExpression avg(String field) {
    return avg(field(field));
  }

  public AggregateExpression min(FieldExpression arg) {
    return new AggregateExpression(AggregateExpression.Method.MIN, arg);
  }

  public AggregateExpression min(String field) {
    return min(field(field));
  }

  public AggregateExpression max(FieldExpression arg) {
    return new AggregateExpression(AggregateExpression.Method.MAX, arg);
  }

  public AggregateExpression max(String field) {
    return max(field(field));
  }

  public AggregateExpression sum(FieldExpression arg) {
    return new AggregateExpression(AggregateExpression.Method.SUM, arg);
  }

  public AggregateExpression sum(String field) {
    return sum(field(field));
  }

  public AggregateExpression varSamp(FieldExpression arg) {
    return new AggregateExpression(AggregateExpression.Method.VAR_SAMP, arg);
  }

  public AggregateExpression varPop(FieldExpression arg) {
    return new AggregateExpression(AggregateExpression.Method.VAR_POP, arg);
  }

  public AggregateExpression stdev(FieldExpression arg) {
    return new AggregateExpression(AggregateExpression.Method.STDEV, arg);
  }

  public AggregateExpression stdev(String field) {
    return stdev(field(field));
  }

  public AggregateExpression stdevp(FieldExpression arg) {
    return new AggregateExpression(AggregateExpression.Method.STDEVP, arg);
  }

  public AggregateExpression stdevp(String field) {
    return stdevp(field(field));
  }

  public AggregateExpression count(FieldExpression arg) {
    return new AggregateExpression(AggregateExpression.Method.COUNT, arg);
  }

  public AggregateExpression count(String field) {
    return count(field(field));
  }

  public AggregateExpression first(FieldExpression arg) {
    return new AggregateExpression(AggregateExpression.Method.FIRST, arg);
  }

  public AggregateExpression first(String field) {
    return first(field(field));
  }

  public AggregateExpression last(FieldExpression arg) {
    return new AggregateExpression(AggregateExpression.Method.LAST, arg);
  }

  public AggregateExpression last(String field) {
    return last(field(field));
  }

  /**
   * The extraction methods pair one CalendarField with the argument in a DateExtract; nothing here
   * checks that the argument holds a date.
   */
  public DateExtract hour(FieldExpression arg) {
    return new DateExtract(CalendarField.HOUR, arg);
  }

  public DateExtract minute(FieldExpression arg) {
    return new DateExtract(CalendarField.MINUTE, arg);
  }

  public DateExtract second(FieldExpression arg) {
    return new DateExtract(CalendarField.SECOND, arg);
  }

  public DateExtract millisecond(FieldExpression arg) {
    return new DateExtract(CalendarField.MILLISECOND, arg);
  }

  public DateExtract year(FieldExpression arg) {
    return new DateExtract(CalendarField.YEAR, arg);
  }

  public DateExtract quarter(FieldExpression arg) {
    return new DateExtract(CalendarField.QUARTER, arg);
  }

  public DateExtract month(FieldExpression arg) {
    return new DateExtract(CalendarField.MONTH, arg);
  }

  public DateExtract week(FieldExpression arg) {
    return new DateExtract(CalendarField.WEEK, arg);
  }

  public DateExtract dayOfMonth(FieldExpression arg) {
    return new DateExtract(CalendarField.DAYOFMONTH, arg);
  }

  public DateExtract dayOfWeek(FieldExpression arg) {
    return new DateExtract(CalendarField.DAYOFWEEK, arg);
  }

  public DateExtract dayOfYear(FieldExpression arg) {
    return new DateExtract(CalendarField.DAYOFYEAR, arg);
  }

  /**
   * Each add* method forwards to dateAdd with a fixed CalendarField. The amount is itself an
   * expression, so it can be a constant or another field.
   */
  public FieldExpression addMilliseconds(FieldExpression arg, FieldExpression amount) {
    return dateAdd(CalendarField.MILLISECOND, arg, amount);
  }

  public FieldExpression addSeconds(FieldExpression arg, FieldExpression amount) {
    return dateAdd(CalendarField.SECOND, arg, amount);
  }

  public FieldExpression addMinutes(FieldExpression arg, FieldExpression amount) {
    return dateAdd(CalendarField.MINUTE, arg, amount);
  }

  public FieldExpression addHours(FieldExpression arg, FieldExpression amount) {
    return dateAdd(CalendarField.HOUR, arg, amount);
  }

  /**
   * Days map to CalendarField.DAYOFYEAR, the same field diffDays uses, so adding days and
   * measuring days are built on one unit.
   */
  public FieldExpression addDays(FieldExpression arg, FieldExpression amount) {
    return dateAdd(CalendarField.DAYOFYEAR, arg, amount);
  }

  public FieldExpression addWeeks(FieldExpression arg, FieldExpression amount) {
    return dateAdd(CalendarField.WEEK, arg, amount);
  }

  public FieldExpression addMonths(FieldExpression arg, FieldExpression amount) {
    return dateAdd(CalendarField.MONTH, arg, amount);
  }

  public FieldExpression addQuarters(FieldExpression arg, FieldExpression amount) {
    return dateAdd(CalendarField.QUARTER, arg, amount);
  }

  public FieldExpression addYears(FieldExpression arg, FieldExpression amount) {
    return dateAdd(CalendarField.YEAR, arg, amount);
  }

  /**
   * Public so that callers can pass any CalendarField directly; the named add* helpers are
   * shortcuts for fixed fields.
   */
  public FieldExpression dateAdd(CalendarField field, FieldExpression arg, FieldExpression amount) {
    return new DateAdd(field, arg, amount);
  }

  /**
   * The diff* methods mirror add*: each fixes a CalendarField and forwards start and end to
   * dateDiff in that order, so swapping the arguments swaps them in the DateDiff node.
   */
  public FieldExpression diffMilliseconds(FieldExpression start, FieldExpression end) {
    return dateDiff(CalendarField.MILLISECOND, start, end);
  }

  public FieldExpression diffSeconds(FieldExpression start, FieldExpression end) {
    return dateDiff(CalendarField.SECOND, start, end);
  }

  public FieldExpression diffMinutes(FieldExpression start, FieldExpression end) {
    return dateDiff(CalendarField.MINUTE, start, end);
  }

  public FieldExpression diffHours(FieldExpression start, FieldExpression end) {
    return dateDiff(CalendarField.HOUR, start, end);
  }

  public FieldExpression diffDays(FieldExpression start, FieldExpression end) {
    return dateDiff(CalendarField.DAYOFYEAR, start, end);
  }

  public FieldExpression diffWeeks(FieldExpression start, FieldExpression end) {
    return dateDiff(CalendarField.WEEK, start, end);
  }

  public FieldExpression diffMonths(FieldExpression start, FieldExpression end) {
    return dateDiff(CalendarField.MONTH, start, end);
  }

  public FieldExpression diffQuarters(FieldExpression start, FieldExpression end) {
    return dateDiff(CalendarField.QUARTER, start, end);
  }

  public FieldExpression diffYears(FieldExpression start, FieldExpression end) {
    return dateDiff(CalendarField.YEAR, start, end);
  }

  /**
   * Builds the node that every diff* helper ends in; start comes before end in the constructor as
   * well.
   */
  public FieldExpression dateDiff(CalendarField field, FieldExpression start, FieldExpression end) {
    return new DateDiff(field, start, end);
  }

  /**
   * DISTINCT is built as an aggregate method, like count or sum, so it has the same
   * FieldExpression and String pair.
   */
  public AggregateExpression distinct(FieldExpression arg) {
    return new AggregateExpression(AggregateExpression.Method.DISTINCT, arg);
  }

  public AggregateExpression distinct(String field) {
    return distinct(field(field));
  }

  /**
   * With no seed given, the current time in milliseconds becomes the seed, so calls at different
   * moments embed different seeds; use rand(long) to put a fixed seed into the expression.
   */
  public UnaryMathExpression rand() {
    return rand(System.currentTimeMillis());
  }

  /**
   * The long seed is wrapped as a Constant and sent through rand(FieldExpression), so all three
   * rand forms end in the same kind of RANDOM node.
   */
  public UnaryMathExpression rand(long seed) {
    return rand(constant(seed));
  }

  public UnaryMathExpression rand(FieldExpression arg) {
    return new UnaryMathExpression(UnaryMathExpression.Method.RANDOM, arg);
  }

  /**
   * Each unary math method maps to one UnaryMathExpression.Method, and its String form wraps the
   * name with field(name) first.
   */
  public UnaryMathExpression degrees(FieldExpression arg) {
    return new UnaryMathExpression(UnaryMathExpression.Method.DEGREES, arg);
  }

  public UnaryMathExpression degrees(String field) {
    return degrees(field(field));
  }

  public UnaryMathExpression radians(FieldExpression arg) {
    return new UnaryMathExpression(UnaryMathExpression.Method.RADIANS, arg);
  }

  public UnaryMathExpression radians(String field) {
    return radians(field(field));
  }

  /**
   * exp, like bitnot and rand, has no String overload, so callers pass field(name) themselves.
   */
  public UnaryMathExpression exp(FieldExpression arg) {
    return new UnaryMathExpression(UnaryMathExpression.Method.EXP, arg);
  }

  public UnaryMathExpression abs(FieldExpression arg) {
    return new UnaryMathExpression(UnaryMathExpression.Method.ABS, arg);
  }

  public UnaryMathExpression abs(String field) {
    return abs(field(field));
  }

  public UnaryMathExpression acos(FieldExpression arg) {
    return new UnaryMathExpression(UnaryMathExpression.Method.ACOS, arg);
  }

  public UnaryMathExpression acos(String field) {
    return acos(field(field));
  }

  public UnaryMathExpression asin(FieldExpression arg) {
    return new UnaryMathExpression(UnaryMathExpression.Method.ASIN, arg);
  }

  public UnaryMathExpression asin(String field) {
    return asin(field(field));
  }

  public UnaryMathExpression atan(FieldExpression arg) {
    return new UnaryMathExpression(UnaryMathExpression.Method.ATAN, arg);
  }

  public UnaryMathExpression atan(String field) {
    return atan(field(field));
  }

  public UnaryMathExpression cos(FieldExpression arg) {
    return new UnaryMathExpression(UnaryMathExpression.Method.COS, arg);
  }

  public UnaryMathExpression cos(String field) {
    return cos(field(field));
  }

  public UnaryMathExpression ln(FieldExpression arg) {
    return new UnaryMathExpression(UnaryMathExpression.Method.LN, arg);
  }

  public UnaryMathExpression ln(String field) {
    return ln(field(field));
  }

  public UnaryMathExpression sqrt(FieldExpression arg) {
    return new UnaryMathExpression(UnaryMathExpression.Method.SQRT, arg);
  }

  public UnaryMathExpression sqrt(String field) {
    return sqrt(field(field));
  }

  public UnaryMathExpression sin(FieldExpression arg) {
    return new UnaryMathExpression(UnaryMathExpression.Method.SIN, arg);
  }

  public UnaryMathExpression sin(String field) {
    return sin(field(field));
  }

  public UnaryMathExpression tan(FieldExpression arg) {
    return new UnaryMathExpression(UnaryMathExpression.Method.TAN, arg);
  }

  public UnaryMathExpression tan(String field) {
    return tan(field(field));
  }

  public UnaryMathExpression cot(FieldExpression arg) {
    return new UnaryMathExpression(UnaryMathExpression.Method.COT, arg);
  }

  public UnaryMathExpression cot(String field) {
    return cot(field(field));
  }

  public UnaryMathExpression sign(FieldExpression arg) {
    return new UnaryMathExpression(UnaryMathExpression.Method.SIGN, arg);
  }

  public UnaryMathExpression sign(String field) {
    return sign(field(field));
  }

  public UnaryMathExpression ceiling(FieldExpression arg) {
    return new UnaryMathExpression(UnaryMathExpression.Method.CEILING, arg);
  }

  public UnaryMathExpression ceiling(String field) {
    return ceiling(field(field));
  }

  public UnaryMathExpression round(FieldExpression arg) {
    return new UnaryMathExpression(UnaryMathExpression.Method.ROUND, arg);
  }

  public UnaryMathExpression round(String field) {
    return round(field(field));
  }

  public UnaryMathExpression floor(FieldExpression arg) {
    return new UnaryMathExpression(UnaryMathExpression.Method.FLOOR, arg);
  }

  public UnaryMathExpression floor(String field) {
    return floor(field(field));
  }
  
  /**
   * bitnot is the only bit operation with one operand, so it is a unary node; the other bit
   * operations below build binary nodes.
   */
  public UnaryMathExpression bitnot(FieldExpression arg) {
    return new UnaryMathExpression(UnaryMathExpression.Method.BITNOT, arg);
  }

  /**
   * The binary methods keep x and y in the order given. Order matters for subtract, divide, mod,
   * atan2, log and pow; for example, subtract(a, b) is built with a as the first operand. Which
   * operand of log is the base is defined by BinaryMathExpression.
   */
  public BinaryMathExpression bitand(FieldExpression x, FieldExpression y) {
    return new BinaryMathExpression(BinaryMathExpression.Method.BITAND, x, y);
  }

  public BinaryMathExpression bitor(FieldExpression x, FieldExpression y) {
    return new BinaryMathExpression(BinaryMathExpression.Method.BITOR, x, y);
  }

  public BinaryMathExpression bitxor(FieldExpression x, FieldExpression y) {
    return new BinaryMathExpression(BinaryMathExpression.Method.BITXOR, x, y);
  }

  public BinaryMathExpression bitandnot(FieldExpression x, FieldExpression y) {
    return new BinaryMathExpression(BinaryMathExpression.Method.BITANDNOT, x, y);
  }
  
  public BinaryMathExpression add(FieldExpression x, FieldExpression y) {
    return new BinaryMathExpression(BinaryMathExpression.Method.ADD, x, y);
  }

  public BinaryMathExpression subtract(FieldExpression x, FieldExpression y) {
    return new BinaryMathExpression(BinaryMathExpression.Method.SUBTRACT, x, y);
  }

  public BinaryMathExpression multiply(FieldExpression x, FieldExpression y) {
    return new BinaryMathExpression(BinaryMathExpression.Method.MULTIPLY, x, y);
  }

  public BinaryMathExpression divide(FieldExpression x, FieldExpression y) {
    return new BinaryMathExpression(BinaryMathExpression.Method.DIVIDE, x, y);
  }

  public BinaryMathExpression mod(FieldExpression x, FieldExpression y) {
    return new BinaryMathExpression(BinaryMathExpression.Method.MOD, x, y);
  }

  public BinaryMathExpression atan2(FieldExpression x, FieldExpression y) {
    return new BinaryMathExpression(BinaryMathExpression.Method.ATAN2, x, y);
  }

  public BinaryMathExpression log(FieldExpression x, FieldExpression y) {
    return new BinaryMathExpression(BinaryMathExpression.Method.LOG, x, y);
  }

  public BinaryMathExpression pow(FieldExpression x, FieldExpression y) {
    return new BinaryMathExpression(BinaryMathExpression.Method.POW, x, y);
  }

  /**
   * min2 and max2 take two operands and build a binary math node. The single-argument min and max
   * above build aggregates instead, and the different names keep the two kinds apart.
   */
  public BinaryMathExpression min2(FieldExpression x, FieldExpression y) {
    return new BinaryMathExpression(BinaryMathExpression.Method.MIN2, x, y);
  }

  public BinaryMathExpression max2(FieldExpression x, FieldExpression y) {
    return new BinaryMathExpression(BinaryMathExpression.Method.MAX2, x, y);
  }

  /**
   * Condition receives its three parts in this order: the test, the value used when the test
   * holds, and the value used otherwise.
   */
  public Condition iif(FieldExpression condition, FieldExpression trueValue, FieldExpression falseValue) {
    return new Condition(condition, trueValue, falseValue);
  }
  
  /**
   * coalesce and union hand their varargs array to the node unchanged, so an empty call passes an
   * empty array.
   */
  public Coalesce coalesce(FieldExpression...input) {
    return new Coalesce(input);
  }

  public Union union(FieldExpression...input) {
    return new Union(input);
  }
  
  /**
   * Each comparison fixes one Compare.Operator, with x as the left operand; gt(field("date"),
   * constant("2015-01-01")) therefore tests date against the constant as in the class example.
   */
  public Compare eq(FieldExpression x, FieldExpression y) {
    return new Compare(Compare.Operator.EQ, x, y);
  }

  public Compare lt(FieldExpression x, FieldExpression y) {
    return new Compare(Compare.Operator.LT, x, y);
  }

  public Compare gt(FieldExpression x, FieldExpression y) {
    return new Compare(Compare.Operator.GT, x, y);
  }

  public Compare le(FieldExpression x, FieldExpression y) {
    return new Compare(Compare.Operator.LE, x, y);
  }

  public Compare ge(FieldExpression x, FieldExpression y) {
    return new Compare(Compare.Operator.GE, x, y);
  }

  public Compare ne(FieldExpression x, FieldExpression y) {
    return new Compare(Compare.Operator.NE, x, y);
  }

  /**
   * Returns the same object on every call, created when the class was initialized.
   */
  public static FieldExpressionFactory getInstance() {
    return INSTANCE;
  }

  /**
   * Converts a value that may be a String or a FieldExpression into a
   * FieldExpression.  A FieldExpression is returned as is; any other
   * non-null value is parsed from its string form.
   */
  public static FieldExpression parseFieldExpression(Object value) {
    // A FieldExpression is returned as the same object, not a copy, so later changes to the
    // result, such as setting an alias, also show through the caller's reference.
    if (value instanceof FieldExpression) {
      return (FieldExpression) value;
    }
    if (value != null) {
      // Any other object, for example an Integer 5, is turned into the text "5" and parsed through
      // the StringParser form, so the result is whatever FieldExpressionParsers reads from that
      // text.
      return parseFieldExpression(StringParser.valueOf(value.toString()));
    }
    // A null input yields null rather than an exception.
    return null;
  }

  /**
   * Works like the Object form for text, without the instanceof test; a null string also yields
   * null.
   */
  public static FieldExpression parseFieldExpression(String value) {
    if (value != null) {
      return parseFieldExpression(StringParser.valueOf(value));
    }
    return null;
  }

  public static FieldExpression[] parseFieldExpressions(final String value) {
    // Treats the whole text as a comma-separated list; for example, "title, sum(price) AS b" gives
    // two expressions, the second with alias b.
    return parseFieldExpressions(StringParser.valueOf(value));
  }
  
  public static FieldExpression[] parseFieldExpressions(final StringParser reader) {
    // Collects expressions in the order they appear in the text.
    List<FieldExpression> result = new ArrayList<FieldExpression>();
    // The do-while parses one expression before it looks for a comma, so at least one parse is
    // attempted even on text with no comma; each COMMA token matched adds one more expression.
    do {
      result.add(parseFieldExpression(reader));
    } while (reader.expect(StringParser.TokenType.COMMA));
    // The array has exactly one entry per parsed expression, in text order.
    return result.toArray(new FieldExpression[result.size()]);
  }

  public static FieldExpression parseFieldExpression(StringParser reader) {
    // The argument itself is read by FieldExpressionParsers; this method then checks the tokens
    // that follow it for an alias.
    FieldExpression value = FieldExpressionParsers.parseArgument(reader);
    // handles an optional alias
    if (reader.expectKeyword("AS")) {
      // The keyword AS is checked first, so whatever comes after AS is read with readString as the
      // alias.
      value.setAlias(reader.readString());
    } else if (reader.expect(StringParser.TokenType.STRING)) {
      // Without AS, a STRING token directly after the expression is also taken as the alias, using
      // its text from getString.
      value.setAlias(reader.getString());
    }
    // Returned with or without an alias; when neither form matches, the following tokens are left
    // for the caller, for example the comma that parseFieldExpressions looks for.
    return value;
  }
  
  /**
   * Clones a list of field expressions.
   * @param value The list of expressions to clone, or null to do nothing.
   * @return The cloned expressions, or null.
   */
  public static List<FieldExpression> clone(final List<FieldExpression> value) {
    // A null list gives null back, not an empty list.
    if (value != null) {
      // Presized to the input size, since exactly one clone is added per element.
      List<FieldExpression> clone = new ArrayList<FieldExpression>(value.size());
      for (FieldExpression field : value) {
        // Each element is replaced by its own clone() result, in the same order; how deep each
        // copy goes depends on that expression's clone method.
        clone.add(field.clone());
      }
      return clone;
    }
    return null;
  }

}
