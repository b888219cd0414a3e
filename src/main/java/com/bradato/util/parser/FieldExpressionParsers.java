/*
 * Turns field-expression text into FieldExpression trees. A static block fills two maps of parser
 * objects, keyed by lower-cased function name: one for calls written with empty parentheses and
 * one for calls with arguments. parseArgument reads one token and decides whether it is a quoted
 * stored field, a constant literal, a bare field name or a function call. For a call it looks up
 * the matching parser, which consumes its own arguments from the shared StringParser, mostly by
 * calling parseArgument recursively; parseArgument then requires the closing parenthesis. Parse
 * problems surface as IllegalArgumentException, including enum valueOf failures and wrapped
 * ParseException from phrase and query parsing.
 */
package com.bradato.util.parser;

import com.bradato.sdk.geo.DistanceUnits;
import com.bradato.sdk.geo.Point;
import com.bradato.sdk.schema.SchemaField.Type;
import com.bradato.sdk.search.HighlightMode;
import com.bradato.sdk.search.fields.AggregateExpression;
import com.bradato.sdk.search.fields.BinaryMathExpression;
import com.bradato.sdk.search.fields.BooleanExpression;
import com.bradato.sdk.search.fields.Cast;
import com.bradato.sdk.search.fields.ClauseContext;
import com.bradato.sdk.search.fields.Coalesce;
import com.bradato.sdk.search.fields.Collate;
import com.bradato.sdk.search.fields.Compare;
import com.bradato.sdk.search.fields.Concat;
import com.bradato.sdk.search.fields.Condition;
import com.bradato.sdk.search.fields.Constant;
import com.bradato.sdk.search.fields.CurrentTime;
import com.bradato.sdk.search.fields.DateAdd;
import com.bradato.sdk.search.fields.DateDiff;
import com.bradato.sdk.search.fields.DateExtract;
import com.bradato.sdk.search.fields.DateFormat;
import com.bradato.sdk.search.fields.DocBoost;
import com.bradato.sdk.search.fields.FieldExpression;
import com.bradato.sdk.search.fields.FieldLength;
import com.bradato.sdk.search.fields.Freshness;
import com.bradato.sdk.search.fields.FreshnessRange;
import com.bradato.sdk.search.fields.GeoBoost;
import com.bradato.sdk.search.fields.GeoDistance;
import com.bradato.sdk.search.fields.Locate;
import com.bradato.sdk.search.fields.LowerCase;
import com.bradato.sdk.search.fields.MatchingFields;
import com.bradato.sdk.search.fields.MatchingTerms;
import com.bradato.sdk.search.fields.MultiValueJoin;
import com.bradato.sdk.search.fields.MultiValueMode;
import com.bradato.sdk.search.fields.NumDocs;
import com.bradato.sdk.search.fields.PartitionId;
import com.bradato.sdk.search.fields.PhraseMatch;
import com.bradato.sdk.search.fields.PhraseScore;
import com.bradato.sdk.search.fields.QueryParameter;
import com.bradato.sdk.search.fields.RegexMatch;
import com.bradato.sdk.search.fields.ScopeField;
import com.bradato.sdk.search.fields.ScopeFrequency;
import com.bradato.sdk.search.fields.ScopeTeaser;
import com.bradato.sdk.search.fields.ScoreExplain;
import com.bradato.sdk.search.fields.StandardScore;
import com.bradato.sdk.search.fields.StoredField;
import com.bradato.sdk.search.fields.StringLength;
import com.bradato.sdk.search.fields.SubString;
import com.bradato.sdk.search.fields.Switch;
import com.bradato.sdk.search.fields.Teaser;
import com.bradato.sdk.search.fields.TitleCase;
import com.bradato.sdk.search.fields.TotalScopeFrequency;
import com.bradato.sdk.search.fields.TotalTermFrequency;
import com.bradato.sdk.search.fields.Trim;
import com.bradato.sdk.search.fields.Trim.Mode;
import com.bradato.sdk.search.fields.UnaryMathExpression;
import com.bradato.sdk.search.fields.Union;
import com.bradato.sdk.search.fields.UpperCase;
import com.bradato.sdk.search.fields.UserDefinedField;
import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.relevancy.ScoreMode;
import com.bradato.sdk.util.CalendarField;
import com.bradato.sdk.util.TimeResolution;
import com.bradato.util.DateUtils;
import com.bradato.util.ModelStringUtils;
import com.bradato.util.parser.StringParser.TokenType;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of parsers for field expression functions, keyed by lower-cased function name.
 * Functions called with no arguments and functions called with arguments are registered separately.
 */
public final class FieldExpressionParsers {

  /**
   * Parsers for calls written as name(), keyed by lower-cased name. These fields are declared
   * above the static block, so Java initializes them first; if the block were moved above them,
   * registration would hit a null map.
   */
  private static Map<String, FieldExpressionParser> noargs = new HashMap<>();
  /**
   * Parsers for calls with at least one argument, keyed by lower-cased name. A name may appear
   * here and in noargs at the same time, so both name() and name(args) are accepted; parseArgument
   * picks the map by checking for an immediate closing parenthesis.
   */
  private static Map<String, FieldExpressionParser> varargs = new HashMap<>();

  /**
   * One shared query parser that the phrase and teaser parsers use to read nested phrase and query
   * syntax from the same StringParser.
   */
  private static final QueryParsers queryParser = new QueryParsers();

  /**
   * Returns the class name without its package.
   */
  private static String getSimpleName(Class<? extends Object> type) {
    // Takes the part after the last dot of Class.getName, so a top-level class gives its plain
    // name. For a nested class the result keeps the enclosing class and the '$' separator, unlike
    // Class.getSimpleName. A name with no dot is returned whole.
    String name = type.getName();
    int pos = name.lastIndexOf('.');
    return pos < 0 ? name : name.substring(pos + 1);
  }

  /**
   * Lower-cases the key so lookups are case-insensitive. HashMap.put replaces any parser already
   * stored under the same key, so the last registration of a name wins.
   */
  public static void registerNoArgs(String name, FieldExpressionParser parser) {
    noargs.put(name.toLowerCase(), parser);
  }

  /**
   * Each name is turned into a key with toString, so enum constants register under their toString
   * text, lower-cased. One parser instance is shared by every alias given.
   */
  public static void registerNoArgs(FieldExpressionParser parser, Object... names) {
    for (Object name : names) {
      registerNoArgs(name.toString(), parser);
    }
  }

  /**
   * Same rules as registerNoArgs: the key is lower-cased and a later registration under the same
   * key replaces the earlier one.
   */
  public static void registerVarArgs(String name, FieldExpressionParser parser) {
    varargs.put(name.toLowerCase(), parser);
  }

  /**
   * Registers one parser under several aliases. Enum names go through toString before being
   * lower-cased.
   */
  public static void registerVarArgs(FieldExpressionParser parser, Object... names) {
    for (Object name : names) {
      registerVarArgs(name.toString(), parser);
    }
  }

  static {
    // Aggregations
    registerVarArgs(new AggregateParser(),
                    AggregateExpression.Method.AVG,
                    AggregateExpression.Method.STDEV,
                    AggregateExpression.Method.STDEVP,
                    AggregateExpression.Method.VAR_POP,
                    AggregateExpression.Method.VAR_SAMP,
                    AggregateExpression.Method.COUNT,
                    AggregateExpression.Method.FIRST,
                    AggregateExpression.Method.LAST,
                    AggregateExpression.Method.DISTINCT
    );

    // Unary Math
    registerVarArgs(new UnaryMathParser(),
                    UnaryMathExpression.Method.DEGREES,
                    UnaryMathExpression.Method.RANDOM,
                    UnaryMathExpression.Method.RADIANS,
                    UnaryMathExpression.Method.ABS,
                    UnaryMathExpression.Method.EXP,
                    UnaryMathExpression.Method.ACOS,
                    UnaryMathExpression.Method.ASIN,
                    UnaryMathExpression.Method.ATAN,
                    UnaryMathExpression.Method.COS,
                    UnaryMathExpression.Method.LN,
                    UnaryMathExpression.Method.SQRT,
                    UnaryMathExpression.Method.SIN,
                    UnaryMathExpression.Method.TAN,
                    UnaryMathExpression.Method.COT,
                    UnaryMathExpression.Method.CEILING,
                    UnaryMathExpression.Method.FLOOR,
                    UnaryMathExpression.Method.ROUND,
                    UnaryMathExpression.Method.BITNOT,
                    UnaryMathExpression.Method.SIGN);

    // DATEADD and DATEDIFF take the calendar unit as their first argument, whereas the extract
    // functions below are registered once per calendar field and take the unit from the function
    // name itself, e.g. YEAR(d).
    registerVarArgs(new DateAddParser(), "DATEADD");
    registerVarArgs(new DateDiffParser(), "DATEDIFF");
    registerVarArgs(new DateExtractParser(),
                    CalendarField.HOUR,
                    CalendarField.MINUTE,
                    CalendarField.SECOND,
                    CalendarField.MILLISECOND,
                    CalendarField.YEAR,
                    CalendarField.QUARTER,
                    CalendarField.MONTH,
                    CalendarField.WEEK,
                    CalendarField.DAYOFMONTH,
                    CalendarField.DAYOFWEEK,
                    CalendarField.DAYOFYEAR);

    // Binary Math
    registerVarArgs(new BinaryMathParser(),
                    BinaryMathExpression.Method.ADD,
                    BinaryMathExpression.Method.MULTIPLY,
                    BinaryMathExpression.Method.SUBTRACT,
                    BinaryMathExpression.Method.DIVIDE,
                    BinaryMathExpression.Method.MOD,
                    BinaryMathExpression.Method.ATAN2,
                    BinaryMathExpression.Method.MAX2,
                    BinaryMathExpression.Method.MIN2,
                    BinaryMathExpression.Method.LOG,
                    BinaryMathExpression.Method.POW,
                    BinaryMathExpression.Method.BITAND,
                    BinaryMathExpression.Method.BITOR,
                    BinaryMathExpression.Method.BITXOR,
                    BinaryMathExpression.Method.BITANDNOT);
    // Compare
    registerVarArgs(new CompareParser(),
                    Compare.Operator.EQ,
                    Compare.Operator.LT,
                    Compare.Operator.GT,
                    Compare.Operator.LE,
                    Compare.Operator.GE,
                    Compare.Operator.NE);
    // Boolean
    registerVarArgs(new BooleanParser(),
                    BooleanExpression.Operator.AND,
                    BooleanExpression.Operator.OR,
                    BooleanExpression.Operator.NOT);

    // IIF and IF are aliases for the same three-argument condition parser.
    registerVarArgs(new ConditionParser(), "IIF", "IF");
    registerVarArgs(new SwitchParser(), "SWITCH");

    // Overloaded functions
    registerVarArgs(new OverloadParser(AggregateExpression.Method.MAX, BinaryMathExpression.Method.MAX2), "MAX");
    // MAX, MIN and SUM are decided by argument count when parsed: one argument gives an aggregate,
    // two or more give a chain of binary operations. MAX2 and MIN2 stay reachable under their own
    // names through the binary registration above.
    registerVarArgs(new OverloadParser(AggregateExpression.Method.MIN, BinaryMathExpression.Method.MIN2), "MIN");
    registerVarArgs(new OverloadParser(AggregateExpression.Method.SUM, BinaryMathExpression.Method.ADD), "SUM");

    // String Functions
    registerVarArgs(new RegexMatchParser(), "RegexMatch");
    registerVarArgs(new LocateParser(), "Locate");
    // One parser class serves three names. Each instance is built with a fixed trim mode, so the
    // name only selects which instance runs.
    registerVarArgs(new TrimParser(Mode.BOTH), "TRIM");
    registerVarArgs(new TrimParser(Mode.LEADING), "LTRIM");
    registerVarArgs(new TrimParser(Mode.TRAILING), "RTRIM");

    // Constants of various types
    registerVarArgs(new DecimalConstantParser(), "DECIMAL", "number");
    registerVarArgs(new StringConstantParser(), "STRING");
    registerVarArgs(new DateConstantParser(), "DATE");
    registerVarArgs(new PointConstantParser(), "POINT");
    registerVarArgs(new IntegerConstantParser(), "INTEGER", "int");
    registerVarArgs(new LongConstantParser(), "LONG");
    registerVarArgs(new FloatConstantParser(), "FLOAT");
    registerVarArgs(new DoubleConstantParser(), "DOUBLE");

    // Registered under the class's simple name and the shorter alias GEO; both keys map to one
    // parser instance.
    registerVarArgs(new GeoDistanceParser(), getSimpleName(GeoDistance.class), "GEO");
    registerVarArgs(new GeoBoostParser(), getSimpleName(GeoBoost.class));
    // All these aliases build the same plain StoredField from a field name string.
    registerVarArgs(new StoredFieldParser(), getSimpleName(StoredField.class), "SOURCE", "SORT", "INDEXED", "SORTFIELD", "CACHEDFIELD");

    registerVarArgs(new PhraseScoreParser(), getSimpleName(PhraseScore.class));
    registerVarArgs(new PhraseMatchParser(), getSimpleName(PhraseMatch.class));
    registerVarArgs(new QueryParameterParser(), getSimpleName(QueryParameter.class));
    registerVarArgs(new FieldLengthParser(), getSimpleName(FieldLength.class));
    registerVarArgs(new TotalTermFrequencyParser(), getSimpleName(TotalTermFrequency.class));
    // SCOPE builds a ScopeField with the default constructor; the RAW, XML and HTML variants share
    // the same parsing and differ only in the highlight mode passed to the ScopeField.
    registerVarArgs(new ScopeFieldParser(), getSimpleName(ScopeField.class), "SCOPE");
    registerVarArgs(new RawScopeFieldParser(), "RAWSCOPE");
    registerVarArgs(new XmlScopeFieldParser(), "XMLSCOPE");
    registerVarArgs(new HtmlScopeFieldParser(), "HTMLSCOPE");
    registerVarArgs(new TeaserParser(), getSimpleName(Teaser.class));
    registerVarArgs(new ScopeTeaserParser(), getSimpleName(ScopeTeaser.class));
    registerVarArgs(new CastParser(), getSimpleName(Cast.class));
    registerVarArgs(new CoalesceVarArgs(), getSimpleName(Coalesce.class));
    registerVarArgs(new UnionVarArgs(), getSimpleName(Union.class));
    registerVarArgs(new ScoreExplainVarArgs(), getSimpleName(ScoreExplain.class));
    registerVarArgs(new DateFormatParser(), getSimpleName(DateFormat.class));
    registerVarArgs(new SubStringParser(), getSimpleName(SubString.class));
    // ZSCORE is an alias for StandardScore, which takes an expression plus literal mean and
    // standard deviation.
    registerVarArgs(new StandardScoreParser(), getSimpleName(StandardScore.class), "ZSCORE");
    registerVarArgs(new LowerCaseParser(), getSimpleName(LowerCase.class), "LOWER");
    registerVarArgs(new UpperCaseParser(), getSimpleName(UpperCase.class), "UPPER");
    registerVarArgs(new CollateParser(), "COLLATE");
    registerVarArgs(new StringLengthParser(), getSimpleName(StringLength.class), "STRLEN", "STRING_LENGTH", "CHAR_LENGTH", "CHARACTER_LENGTH");
    registerVarArgs(new TitleCaseParser(), getSimpleName(TitleCase.class));
    registerVarArgs(new MultiValueJoinParser(), getSimpleName(MultiValueJoin.class));

    // Context functions
    registerVarArgs(new ClauseContextParser(), getSimpleName(ClauseContext.class), "CLAUSE");
    // PRIMARY and FOREIGN are shorthands for ClauseContext with a fixed clause string, so they
    // take only the wrapped expression.
    registerVarArgs(new PrimaryContextParser(), "PRIMARY");
    registerVarArgs(new ForeignContextParser(), "FOREIGN");

    // The simple name of Freshness and the alias FRESHNESS lower-case to the same key, so they
    // share one entry; FRESHNESSTABLE and FRESHNESSRANGE point to the same parser.
    registerVarArgs(new FreshnessParser(), getSimpleName(Freshness.class), "FRESHNESS", "FRESHNESSTABLE", "FRESHNESSRANGE");
    registerVarArgs(new DocBoostVarArgs(), getSimpleName(DocBoost.class), "PROMOTE");

    registerVarArgs(new MatchingTermsParser(), getSimpleName(MatchingTerms.class));

    // Register the var-args versions
    registerVarArgs(new ConcatVarArgs(Concat.DEFAULT_MULTI_VALUE_MODE), getSimpleName(Concat.class));
    // The default Concat name and CONCAT_MV_REPEAT share the parser class but carry different
    // multi-value modes fixed at construction.
    registerVarArgs(new ConcatVarArgs(MultiValueMode.REPEAT), "CONCAT_MV_REPEAT");
    // Register the no-argument versions
    registerNoArgs(new ConcatNoArgs(Concat.DEFAULT_MULTI_VALUE_MODE), getSimpleName(Concat.class));
    // The empty-parentheses forms of both Concat names build a Concat with no arguments, using the
    // same mode as their argument-taking counterparts.
    registerNoArgs(new ConcatNoArgs(MultiValueMode.REPEAT), "CONCAT_MV_REPEAT");
    // MatchingFields is registered in both maps: with an argument the text becomes its label, and
    // with empty parentheses no label is set.
    registerVarArgs(new MatchingFieldsParser(), getSimpleName(MatchingFields.class));
    registerNoArgs(new MatchingFieldsNoArgs(), getSimpleName(MatchingFields.class));

    // Product is just like sum except it does multiplication instead of addition
    registerVarArgs(new MultiaryMathParser(BinaryMathExpression.Method.MULTIPLY), "PRODUCT");

    // UDF takes a function name followed by a free mix of positional expression arguments and
    // name=value parameters.
    registerVarArgs(new UDFParser(), "UDF");

    // register the no-arg versions
    registerNoArgs(new NullConstantParser(), "NULL");
    // Coalesce, Union, ScoreExplain and DocBoost/PROMOTE appear in both maps, so each accepts an
    // empty call as well as an argument list; the remaining entries here only accept empty
    // parentheses.
    registerNoArgs(new DocBoostNoArgs(), getSimpleName(DocBoost.class), "PROMOTE");
    registerNoArgs(new ScoreExplainNoArgs(), getSimpleName(ScoreExplain.class));
    registerNoArgs(new CoalesceNoArgs(), getSimpleName(Coalesce.class));
    registerNoArgs(new UnionNoArgs(), getSimpleName(Union.class));
    registerNoArgs(new PartitionIdParser(), getSimpleName(PartitionId.class));
    registerNoArgs(new CurrentTimeParser(), getSimpleName(CurrentTime.class), "NOW");
    registerNoArgs(new NumDocsParser(), getSimpleName(NumDocs.class));
    // ScopeFrequency and TotalScopeFrequency are argument-taking despite sitting among the
    // no-argument registrations; they require a field name and a scope.
    registerVarArgs(new ScopeFrequencyParser(), getSimpleName(ScopeFrequency.class));
    registerVarArgs(new TotalScopeFrequencyParser(), getSimpleName(TotalScopeFrequency.class));
    // AND, OR and NOT also accept empty parentheses, which builds a boolean expression with no
    // operands.
    registerNoArgs(new BooleanNoArgs(), BooleanExpression.Operator.AND, BooleanExpression.Operator.OR, BooleanExpression.Operator.NOT);
  }

  /**
   * Takes exactly one argument; the aggregate method comes from the called name, so AVG(price)
   * gives AggregateExpression(AVG, price). A registered name that is not a constant of the enum
   * would make valueOf throw.
   */
  private static final class AggregateParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new AggregateExpression(AggregateExpression.Method.valueOf(name.toUpperCase()), parseArgument(reader));
    }
  }

  /**
   * Takes exactly two operands plus an optional third multi-value mode word, e.g. ADD(a, b,
   * repeat) uses MultiValueMode.REPEAT, while ADD(a, b) uses the class default. The method comes
   * from the called name.
   */
  private static final class BinaryMathParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      FieldExpression a = parseArgument(reader);
      reader.require(StringParser.TokenType.COMMA);
      FieldExpression b = parseArgument(reader);
      return new BinaryMathExpression(BinaryMathExpression.Method.valueOf(name.toUpperCase()),
                                      a,
                                      b,
                                      parseMultiValueMode(reader, BinaryMathExpression.DEFAULT_MULTI_VALUE_MODE));
    }
  }

  /**
   * Folds any number of operands into a left-nested chain: PRODUCT(a, b, c) becomes
   * MULTIPLY(MULTIPLY(a, b), c). A single operand is returned unchanged, with no wrapping
   * expression.
   */
  private static final class MultiaryMathParser extends FieldExpressionParser {
    private final BinaryMathExpression.Method method;

    public MultiaryMathParser(BinaryMathExpression.Method method) {
      this.method = method;
    }

    @Override
    public FieldExpression parse(StringParser reader, String name) {
      FieldExpression result = parseArgument(reader);
      while (reader.expect(TokenType.COMMA)) {
        result = new BinaryMathExpression(method, result, parseArgument(reader));
      }
      return result;
    }
  }

  /**
   * With one operand the name means an aggregate: MAX(x) becomes AggregateExpression(MAX, x). With
   * more it folds left through the binary method, so MAX(a, b, c) becomes MAX2(MAX2(a, b), c), and
   * SUM(a, b) becomes ADD(a, b).
   */
  private static final class OverloadParser extends FieldExpressionParser {
    private final AggregateExpression.Method aggregate;
    private final BinaryMathExpression.Method math;

    public OverloadParser(AggregateExpression.Method aggregate, BinaryMathExpression.Method math) {
      this.aggregate = aggregate;
      this.math = math;
    }

    @Override
    public FieldExpression parse(StringParser reader, String name) {
      FieldExpression arg = parseArgument(reader);
      if (reader.expect(TokenType.COMMA)) {
        // two or more operands. Create BinaryMath chain
        do {
          arg = new BinaryMathExpression(math, arg, parseArgument(reader));
        }
        while (reader.expect(TokenType.COMMA));
        return arg;
      }
      // Just 1 operand. It's an Aggregate
      return new AggregateExpression(aggregate, arg);
    }
  }

  /**
   * Exactly two operands; the operator comes from the called name, so LT(a, b) gives Compare(LT,
   * a, b). No multi-value mode is read here.
   */
  private static final class CompareParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      FieldExpression a = parseArgument(reader);
      reader.require(StringParser.TokenType.COMMA);
      FieldExpression b = parseArgument(reader);
      return new Compare(Compare.Operator.valueOf(name.toUpperCase()), a, b);
    }
  }

  /**
   * Builds an operator node with no operands when called as AND(), OR() or NOT().
   */
  private static final class BooleanNoArgs extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new BooleanExpression(BooleanExpression.Operator.valueOf(name.toUpperCase()));
    }
  }

  /**
   * Takes one or more comma-separated operands for AND, OR or NOT; the operand count is not
   * checked here, so NOT(a, b) also parses.
   */
  private static final class BooleanParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new BooleanExpression(BooleanExpression.Operator.valueOf(name.toUpperCase()), parseArguments(reader));
    }
  }

  private static final class CastParser extends FieldExpressionParser {

    /**
     * Only the first dot splits the type text: the part before it goes to Type.fromExternal and
     * the part after it is parsed as a time resolution. A type with no dot builds a Cast without a
     * resolution.
     */
    private Cast newCast(FieldExpression f, String type) {
      int dot = type.indexOf('.');
      if (dot < 0) {
        return new Cast(f, Type.fromExternal(type));
      }

      Type t = Type.fromExternal(type.substring(0, dot));
      TimeResolution r = TimeResolution.MILLISECONDS.parseTimeResolution(type.substring(dot + 1));
      return new Cast(f, t, r);
    }

    @Override
    public FieldExpression parse(StringParser reader, String name) {
      FieldExpression f = parseArgument(reader);
      reader.requireKeyword("AS");
      Cast cast = newCast(f, reader.readString());
      // An optional "(*, n)" after the type sets the scale, e.g. CAST(x AS decimal(*, 2)) sets
      // scale 2. The asterisk is required as a keyword and n must be an integer literal.
      if (reader.expect(TokenType.LPAREN)) {
        reader.requireKeyword("*");
        reader.require(TokenType.COMMA);
        cast.setScale(reader.readInteger());
        reader.require(TokenType.RPAREN);
      }
      return cast;
    }
  }

  /**
   * Empty-parentheses form of Union.
   */
  private static final class UnionNoArgs extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new Union();
    }
  }

  /**
   * One or more comma-separated operands, kept in order as an array.
   */
  private static final class UnionVarArgs extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new Union(parseArguments(reader));
    }
  }

  /**
   * Empty-parentheses form of Coalesce.
   */
  private static final class CoalesceNoArgs extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new Coalesce();
    }
  }

  /**
   * One or more operands in the order written, collected by parseArguments.
   */
  private static final class CoalesceVarArgs extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new Coalesce(parseArguments(reader));
    }
  }

  /**
   * Used for Concat() and CONCAT_MV_REPEAT(); passes null instead of an operand array.
   */
  private static final class ConcatNoArgs extends FieldExpressionParser {
    private final MultiValueMode multiValueMode;

    public ConcatNoArgs(MultiValueMode multiValueMode) {
      this.multiValueMode = multiValueMode;
    }

    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new Concat(null, multiValueMode, null);
    }
  }

  /**
   * Reads one or more operands and pairs them with the mode fixed when the parser was registered;
   * the third constructor argument is passed as null.
   */
  private static final class ConcatVarArgs extends FieldExpressionParser {
    private final MultiValueMode multiValueMode;

    public ConcatVarArgs(MultiValueMode multiValueMode) {
      this.multiValueMode = multiValueMode;
    }

    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new Concat(parseArguments(reader), multiValueMode, null);
    }
  }

  /**
   * Reads one decimal literal token, so DECIMAL(1.5) works while a nested expression such as
   * DECIMAL(x) is rejected by the reader.
   */
  private static final class DecimalConstantParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new Constant(reader.readDecimal());
    }
  }

  private static final class StringConstantParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new Constant(reader.readString());
    }
  }

  private static final class IntegerConstantParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new Constant(reader.readInteger());
    }
  }

  private static final class LongConstantParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new Constant(reader.readLong());
    }
  }

  private static final class FloatConstantParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new Constant(reader.readFloat());
    }
  }

  private static final class DoubleConstantParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new Constant(reader.readDouble());
    }
  }

  /**
   * The date literal is read in UTC, matching how parseArgument reads bare date tokens.
   */
  private static final class DateConstantParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new Constant(reader.readDate(DateUtils.UTC));
    }
  }

  /**
   * Reads two literal doubles separated by a comma, e.g. POINT(1.5, 2.5) gives Point(1.5, 2.5);
   * nested expressions are not accepted for the coordinates.
   */
  private static final class PointConstantParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      double x = reader.readDouble();
      reader.require(StringParser.TokenType.COMMA);
      double y = reader.readDouble();
      return new Constant(new Point(x, y));
    }
  }

  /**
   * The first argument can be any expression, but the format must be a single string token, not an
   * expression; the third constructor argument is passed as null.
   */
  private static final class DateFormatParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      FieldExpression f = parseArgument(reader);
      reader.require(StringParser.TokenType.COMMA);
      String format = reader.readString();
      return new DateFormat(f, format, null);
    }
  }

  /**
   * Exactly three comma-separated parts in fixed order: condition, value when true, value when
   * false, e.g. IIF(c, 1, 0).
   */
  private static final class ConditionParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      FieldExpression c = parseArgument(reader);
      reader.require(StringParser.TokenType.COMMA);
      FieldExpression t = parseArgument(reader);
      reader.require(StringParser.TokenType.COMMA);
      FieldExpression f = parseArgument(reader);
      return new Condition(c, t, f);
    }
  }

  /**
   * Syntax is SWITCH(x WHEN a THEN b ... ELSE d) with keywords and no commas. Cases are added in
   * the order written, zero cases are allowed, and without ELSE no default output is set.
   */
  private static final class SwitchParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      Switch field = new Switch(parseArgument(reader));
      while (reader.expectKeyword("WHEN")) {
        FieldExpression when = parseArgument(reader);
        reader.requireKeyword("THEN");
        FieldExpression then = parseArgument(reader);
        field.addCase(when, then);
      }
      if (reader.expectKeyword("ELSE")) {
        field.setDefaultOutput(parseArgument(reader));
      }
      return field;
    }
  }

  /**
   * Requires the expression followed by two literal doubles for latitude and longitude, e.g.
   * GeoBoost(loc, 40.0, -70.0); these literals are what the GeoBoost receives.
   */
  private static final class GeoBoostParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      FieldExpression f = parseArgument(reader);
      double latitude = reader.getParameter("geo.latitude", 0.0D);
      double longitude = reader.getParameter("geo.longitude", 0.0D);
      reader.require(TokenType.COMMA);
      latitude = reader.readDouble();
      reader.require(TokenType.COMMA);
      longitude = reader.readDouble();
      return new GeoBoost(f, latitude, longitude, null);
    }
  }

  /**
   * Same layout as GeoBoost plus an optional fourth unit argument; without it the class default
   * distance units are used.
   */
  private static final class GeoDistanceParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      FieldExpression f = parseArgument(reader);
      double latitude = reader.getParameter("geo.latitude", 0.0D);
      double longitude = reader.getParameter("geo.longitude", 0.0D);
      DistanceUnits distanceUnits = GeoDistance.DEFAULT_DISTANCE_UNITS;
      reader.require(TokenType.COMMA);
      latitude = reader.readDouble();
      reader.require(TokenType.COMMA);
      longitude = reader.readDouble();
      // optional distance unit
      if (reader.expect(TokenType.COMMA)) {
        // The unit word is mapped by DistanceUnits.fromExternal, so its accepted spellings are
        // decided there.
        distanceUnits = DistanceUnits.fromExternal(reader.readString());
      }
      return new GeoDistance(f, latitude, longitude, distanceUnits, null);
    }
  }

  /**
   * The single argument is read as a string token and stored as the label.
   */
  private static final class MatchingFieldsParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      MatchingFields output = new MatchingFields();
      output.setLabel(reader.readString());
      return output;
    }
  }

  private static final class MatchingFieldsNoArgs extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new MatchingFields();
    }
  }

  /**
   * Reads a string, then an optional ":scope" part, e.g. MatchingTerms(body:para) sets the scope
   * to para; without a colon no scope is set.
   */
  private static final class MatchingTermsParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      MatchingTerms field = new MatchingTerms(reader.readString());
      if (reader.expect(TokenType.COLON)) {
        field.setScope(reader.readString());
      }
      return field;
    }
  }

  /**
   * The delimiter is optional; without a second argument an empty delimiter is passed.
   */
  private static final class MultiValueJoinParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      FieldExpression f = parseArgument(reader);
      String delimiter = reader.expect(TokenType.COMMA) ? reader.readString() : "";
      return new MultiValueJoin(f, delimiter);
    }
  }

  private static final class ScoreExplainNoArgs extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new ScoreExplain();
    }
  }

  private static final class ScoreExplainVarArgs extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      reader.readBoolean();
      return new ScoreExplain();
    }
  }

  /**
   * Reads the field name as a string token rather than an expression, so StoredField(price) names
   * the field directly.
   */
  private static final class StoredFieldParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      String fieldName = reader.readString();
      if (reader.expect(TokenType.COMMA)) {
        // parse a parameter
        reader.readBoolean();
      }
      return new StoredField(fieldName);
    }
  }

  private static final class FieldLengthParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new FieldLength(reader.readString());
    }
  }

  private static final class TotalTermFrequencyParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new TotalTermFrequency(reader.readString());
    }
  }

  /**
   * Syntax is field:phrase with an optional ", mode" keyword, which is upper-cased and passed to
   * ScoreMode.valueOf. The phrase is read by the shared query parser from the same reader, so
   * parsing resumes right after the phrase.
   */
  private static final class PhraseScoreParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      String fieldName = reader.readString();
      reader.require(TokenType.COLON);
      try {
        Phrase phrase = queryParser.parsePhrase(null, reader);
        if (reader.expect(TokenType.COMMA)) {
          return new PhraseScore(fieldName, phrase, ScoreMode.valueOf(reader.readKeyword().toUpperCase()));
        }
        return new PhraseScore(fieldName, phrase);
      } catch (ParseException e) {
        // ParseException is checked and parse cannot declare it, so it is rethrown as
        // IllegalArgumentException with the original as its cause.
        throw new IllegalArgumentException(e);
      }
    }
  }

  /**
   * Same field:phrase layout as PhraseScore, without the optional score mode.
   */
  private static final class PhraseMatchParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      String fieldName = reader.readString();
      reader.require(TokenType.COLON);
      try {
        Phrase phrase = queryParser.parsePhrase(null, reader);
        return new PhraseMatch(fieldName, phrase);
      } catch (ParseException e) {
        throw new IllegalArgumentException(e);
      }
    }
  }

  /**
   * The default value goes through parseArgument but must come out as a Constant:
   * QueryParameter(p, 5) and QueryParameter(p, INTEGER(5)) pass, while a field name, or a bare
   * NULL that parseArgument turns into Java null, throws.
   */
  private static final class QueryParameterParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      String parameterName = reader.readString();
      reader.require(TokenType.COMMA);
      FieldExpression f = parseArgument(reader);
      if (f instanceof Constant) {
        return new QueryParameter(parameterName, (Constant) f);
      }
      throw new IllegalArgumentException("Default value for QueryParameter must be a constant, was: " + f);
    }
  }

  /**
   * Reads field:scope where the scope may have several colon-separated parts, e.g. SCOPE(body:a:b)
   * gives field body and scope "a:b". parse is final, so subclasses only change the construction
   * step in create.
   */
  private static class ScopeFieldParser extends FieldExpressionParser {
    @Override
    public final FieldExpression parse(StringParser reader, String name) {
      String fieldName = reader.readString();
      StringBuilder scope = new StringBuilder();
      reader.require(TokenType.COLON);
      scope.append(reader.readString());
      // Every further colon adds another segment, which is rejoined with ':' so the scope path
      // stays one string.
      while (reader.expect(TokenType.COLON)) {
        scope.append(':').append(reader.readString());
      }
      return create(fieldName, scope.toString());
    }

    protected ScopeField create(String fieldName, String scope) {
      return new ScopeField(fieldName, scope);
    }
  }

  /**
   * Shares the field:scope parsing with its parent and only picks the XML highlight mode when
   * building the result.
   */
  private static final class XmlScopeFieldParser extends ScopeFieldParser {
    @Override
    protected ScopeField create(String fieldName, String scope) {
      return new ScopeField(HighlightMode.XML, fieldName, scope);
    }
  }

  /**
   * Same parsing as SCOPE, building the ScopeField with the RAW highlight mode.
   */
  private static final class RawScopeFieldParser extends ScopeFieldParser {
    @Override
    protected ScopeField create(String fieldName, String scope) {
      return new ScopeField(HighlightMode.RAW, fieldName, scope);
    }
  }

  /**
   * Same parsing as SCOPE, building the ScopeField with the HTML highlight mode.
   */
  private static final class HtmlScopeFieldParser extends ScopeFieldParser {
    @Override
    protected ScopeField create(String fieldName, String scope) {
      return new ScopeField(HighlightMode.HTML, fieldName, scope);
    }
  }

  /**
   * The clause name is optional and stays null when only the expression is given.
   */
  private static final class ClauseContextParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      FieldExpression f = parseArgument(reader);
      String clause = reader.expect(TokenType.COMMA) ? reader.readString() : null;
      return new ClauseContext(f, clause);
    }
  }

  /**
   * Wraps the argument with the fixed clause string ".root", so PRIMARY(x) equals ClauseContext(x,
   * ".root").
   */
  private static final class PrimaryContextParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new ClauseContext(parseArgument(reader), ".root");
    }
  }

  /**
   * Wraps the argument with the fixed clause string ".clause".
   */
  private static final class ForeignContextParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new ClauseContext(parseArgument(reader), ".clause");
    }
  }

  /**
   * Offset and length must be integer literals, not expressions, e.g. SubString(name, 0, 3).
   */
  private static final class SubStringParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      FieldExpression f = parseArgument(reader);
      reader.require(TokenType.COMMA);
      int offset = reader.readInteger();
      reader.require(TokenType.COMMA);
      int length = reader.readInteger();
      return new SubString(f, offset, length);
    }
  }

  /**
   * Mean and standard deviation are literal doubles, e.g. ZSCORE(x, 10.0, 2.5).
   */
  private static final class StandardScoreParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      FieldExpression f = parseArgument(reader);
      reader.require(TokenType.COMMA);
      double mean = reader.readDouble();
      reader.require(TokenType.COMMA);
      double stdev = reader.readDouble();
      return new StandardScore(f, mean, stdev);
    }
  }

  /**
   * The pattern is optional and passed as null when absent; when present it must be a single
   * string token.
   */
  private static final class RegexMatchParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      FieldExpression input = parseArgument(reader);
      String pattern = null;
      if (reader.expect(TokenType.COMMA)) {
         pattern = reader.readString();
      }
      return new RegexMatch(input, pattern);
    }
  }

  /**
   * Takes two or three expression arguments; the two-argument form uses the constructor without a
   * third value.
   */
  private static final class LocateParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      FieldExpression search = parseArgument(reader);
      reader.require(TokenType.COMMA);
      FieldExpression string = parseArgument(reader);
      if (reader.expect(TokenType.COMMA)) {
        return new Locate(search, string, parseArgument(reader));
      }
      return new Locate(search, string);
    }
  }

  /**
   * The characters to remove are optional and passed as null when omitted; the trim direction is
   * fixed by the instance.
   */
  private static final class TrimParser extends FieldExpressionParser {
    private final Mode mode;

    public TrimParser(Mode mode) {
      this.mode = mode;
    }

    @Override
    public FieldExpression parse(StringParser reader, String name) {
      FieldExpression input = parseArgument(reader);
      String remstr = null;
      if (reader.expect(TokenType.COMMA)) {
         remstr  = reader.readString();
      }
      return new Trim(mode, input, remstr);
    }
  }

  /**
   * Strength and decomposition are positional keywords, upper-cased for valueOf, and decomposition
   * can only be given after strength; omitted settings are simply not set.
   */
  private static final class CollateParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      Collate collate = new Collate(parseArgument(reader));
      if (reader.expect(TokenType.COMMA)) {
        collate.setStrength(Collate.Strength.valueOf(reader.readKeyword().toUpperCase()));
        if (reader.expect(TokenType.COMMA)) {
          collate.setDecomposition(Collate.Decomposition.valueOf(reader.readKeyword().toUpperCase()));
        }
      }
      return collate;
    }
  }

  /**
   * Each of these case and length parsers takes exactly one expression argument and wraps it.
   */
  private static final class LowerCaseParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new LowerCase(parseArgument(reader));
    }
  }

  private static final class UpperCaseParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new UpperCase(parseArgument(reader));
    }
  }

  private static final class TitleCaseParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new TitleCase(parseArgument(reader));
    }
  }

  private static final class StringLengthParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new StringLength(parseArgument(reader));
    }
  }

  /**
   * Takes an expression, then an optional positional decay number and any number of named
   * settings, e.g. Freshness(DocumentID, 0.99, center=2000-01-01). Named keys are compared
   * lower-cased, so they are case-insensitive, and an unknown key throws.
   */
  private static final class FreshnessParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      Freshness f = new Freshness(parseArgument(reader), null);
      if (reader.expect(TokenType.COMMA)) {
        // natsort example: Freshness(DocumentID,0.99,center=2000-01-01)
        // value is positional
        if (reader.expectNumber()) {
           // A number directly after the expression is the decay; if no comma follows, parsing
           // ends here and parseArgument then requires the closing parenthesis.
           f.setDecay(reader.getDouble());
          if (!reader.expect(TokenType.COMMA)) {
            return f;
          }
        }
        // Each pass reads one key=value pair; a later pair with the same key overwrites the
        // earlier value, except range, which adds another entry each time.
        do {
          // value is named
          String keyword = reader.readString().toLowerCase();
          if (keyword.equals("decay")) {
            reader.require(TokenType.EQ);
            f.setDecay(reader.readDouble());
          } else if (keyword.equals("center")) {
            reader.require(TokenType.EQ);
            f.setCenter(reader.readDate(DateUtils.UTC));
          } else if (keyword.equals("default")) {
            reader.require(TokenType.EQ);
            f.setDefault(reader.readDate(DateUtils.UTC));
          } else if (keyword.equals("centerresolution") || keyword.equals("centertimeunits")) {
            // centerresolution example: Freshness(DocumentID,centerresolution=DAY)
            reader.require(TokenType.EQ);
            f.setCenterResolution(TimeResolution.valueOf(reader.readString().toUpperCase()));
          } else if (keyword.equals("range")) {
            // range(...) adds a FreshnessRange
            reader.require(TokenType.LPAREN);
            // Each range(...) builds a fresh FreshnessRange starting from 0 and adds it to the
            // Freshness; several range entries accumulate in order.
            FreshnessRange range = new FreshnessRange(0L);
            // A leading integer inside range(...) is the maximum delta, with an optional comma
            // after it, e.g. range(3600, a=1.0).
            if (reader.expect(TokenType.INTEGER)) {
              // MaxDelta
               range.setMaxDelta(reader.getLong());
              reader.expect(TokenType.COMMA); // optional
            }
            // An empty range() is allowed; otherwise named settings follow, where a/quadratic,
            // b/linear and c/constant are aliases, delta overrides any leading integer and unit is
            // upper-cased for TimeResolution.valueOf.
            if (!reader.expect(TokenType.RPAREN)) {
              do {
                keyword = reader.readString().toLowerCase(); // arg name
                reader.require(TokenType.EQ);
                if (keyword.equals("a") || keyword.equals("quadratic")) {
                  range.setQuadratic(reader.readDouble());
                } else if (keyword.equals("b") || keyword.equals("linear")) {
                  range.setLinear(reader.readDouble());
                } else if (keyword.equals("c") || keyword.equals("constant")) {
                  range.setConstant(reader.readDouble());
                } else if (keyword.equals("delta")) {
                  range.setMaxDelta(reader.readLong());
                } else if (keyword.equals("unit")) {
                  range.setResolution(TimeResolution.valueOf(reader.readString().toUpperCase()));
                } else {
                  throw new IllegalArgumentException(String.format("Unexpected parameter '%s'", keyword));
                }
              } while (reader.expect(TokenType.COMMA));
              reader.require(TokenType.RPAREN);
            }
            f.addRange(range);
          } else {
            throw new IllegalArgumentException(String.format("Unexpected parameter '%s'", keyword));
          }
        } while (reader.expect(TokenType.COMMA));
      }
      return f;
    }
  }

  /**
   * Takes an expression followed by any number of key=value options; keys are compared
   * lower-cased, a repeated key overwrites the earlier value, and an unknown key throws.
   * Subclasses only override newTeaser, since parse is final.
   */
  private static class TeaserParser extends FieldExpressionParser {
    protected Teaser newTeaser(FieldExpression arg) {
      return new Teaser(arg, null);
    }

    @Override
    public final FieldExpression parse(StringParser reader, String name) {
      Teaser teaser = newTeaser(parseArgument(reader));
      while (reader.expect(TokenType.COMMA)) {
        // The option key must be a STRING token, so a quoted or numeric key fails require rather
        // than reaching the unknown-key check.
        reader.require(TokenType.STRING);
        String keyword = reader.getString().toLowerCase();
        reader.require(TokenType.EQ);
        if (keyword.equals("fallback")) {
          teaser.setFallbackField(reader.readString());
        } else if (keyword.equals("fragment")) {
          teaser.setFragment(reader.readBoolean());
        } else if (keyword.equals("mergefragments")) {
          teaser.setMergeFragments(reader.readBoolean());
        } else if (keyword.equals("numfragments")) {
          teaser.setNumFragments(reader.readInteger());
        } else if (keyword.equals("fragmentsize")) {
          teaser.setFragmentSize(reader.readInteger());
        } else if (keyword.equals("fragmentscope")) {
          teaser.setFragmentScope(reader.readString());
        } else if (keyword.equals("highlightmode")) {
          teaser.setHighlightMode(HighlightMode.valueOf(reader.readString().toUpperCase()));
        } else if (keyword.equals("separator")) {
          teaser.setSeparator(reader.readString());
        } else if (keyword.equals("highlightscope")) {
          teaser.setHighlightScope(reader.readString());
        } else if (keyword.equals("matchscope")) {
          teaser.setMatchScope(reader.readString());
        } else if (keyword.equals("tokenizer")) {
          teaser.setTokenizer(reader.readString());
        } else if (keyword.equals("whitelist")) {
          // The whitelist is given as one string and split on commas, e.g. whitelist="a,b" gives
          // two entries.
          teaser.setWhitelist(ModelStringUtils.split(reader.readString(), ','));
        } else if (keyword.equals("query")) {
          try {
            // a quoted string holds the whole query text
            if (reader.expectQuotedString()) {
              // A quoted string is parsed on its own as complete query text; otherwise the shared
              // query parser reads the query inline from the current reader position.
              teaser.setQuery(queryParser.parseQueryEx(reader.getString()));
            } else {
              // otherwise parse the query inline
              teaser.setQuery(queryParser.parseQuery(null, reader));
            }
          } catch (ParseException e) {
            // The reported column is the exception's error offset plus one, so offset 0 shows as
            // column 1.
            throw new IllegalArgumentException(String.format("Failed to parse 'query' parameter at column %d: %s",
                e.getErrorOffset() + 1,
                e.getMessage()));
          }
        } else {
          throw new IllegalArgumentException(String.format("Unexpected parameter '%s'", keyword));
        }
      }
      return teaser;
    }
  }

  /**
   * Reuses all teaser option parsing but starts from a ScopeTeaser, with its other constructor
   * arguments passed as null.
   */
  private static final class ScopeTeaserParser extends TeaserParser {
    @Override
    protected Teaser newTeaser(FieldExpression arg) {
      return new ScopeTeaser(null, arg, null, null);
    }
  }

  /**
   * One argument; the method comes from the called name, so SQRT(x) gives
   * UnaryMathExpression(SQRT, x).
   */
  private static final class UnaryMathParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new UnaryMathExpression(UnaryMathExpression.Method.valueOf(name.toUpperCase()), parseArgument(reader));
    }
  }

  /**
   * The calendar field comes from the called name, e.g. MONTH(d) gives DateExtract(MONTH, d).
   */
  private static final class DateExtractParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new DateExtract(CalendarField.valueOf(name.toUpperCase()), parseArgument(reader));
    }
  }

  /**
   * The unit is read as a string token and upper-cased for CalendarField.valueOf, e.g.
   * DATEDIFF(month, a, b) uses MONTH; both dates can be any expression.
   */
  private static final class DateDiffParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      CalendarField field = CalendarField.valueOf(reader.readString().toUpperCase());
      reader.require(StringParser.TokenType.COMMA);
      FieldExpression a = parseArgument(reader);
      reader.require(StringParser.TokenType.COMMA);
      FieldExpression b = parseArgument(reader);
      return new DateDiff(field, a, b);
    }
  }

  /**
   * Same layout as DATEDIFF: a unit word, then the date expression and the amount expression.
   */
  private static final class DateAddParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      CalendarField field = CalendarField.valueOf(reader.readString().toUpperCase());
      reader.require(StringParser.TokenType.COMMA);
      FieldExpression date = parseArgument(reader);
      reader.require(StringParser.TokenType.COMMA);
      FieldExpression amount = parseArgument(reader);
      return new DateAdd(field, date, amount);
    }
  }

  /**
   * Builds a DocBoost with no values when called with empty parentheses.
   */
  private static final class DocBoostNoArgs extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new DocBoost();
    }
  }

  /**
   * Needs at least one string value because of the do-while; further values follow after commas
   * and keep their written order.
   */
  private static final class DocBoostVarArgs extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      List<String> values = new ArrayList<>();
      do {
        values.add(reader.readString());
      } while (reader.expect(TokenType.COMMA));
      return new DocBoost(values);
    }
  }

  /**
   * NULL() gives an empty Constant, whereas a bare NULL word in parseArgument returns Java null;
   * the two are different results.
   */
  private static final class NullConstantParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new Constant();
    }
  }

  /**
   * PartitionId, CurrentTime and NumDocs only take empty parentheses and build their node without
   * reading anything.
   */
  private static final class PartitionIdParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new PartitionId();
    }
  }

  private static final class CurrentTimeParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new CurrentTime();
    }
  }

  private static final class NumDocsParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      return new NumDocs();
    }
  }

  /**
   * Reads a field name and a scope as two comma-separated string tokens, not expressions.
   */
  private static final class ScopeFrequencyParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      String fieldName = reader.readString();
      reader.require(TokenType.COMMA);
      String scope = reader.readString();
      return new ScopeFrequency(fieldName, scope);
    }
  }

  /**
   * Same two-string layout as ScopeFrequency.
   */
  private static final class TotalScopeFrequencyParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      String fieldName = reader.readString();
      reader.require(TokenType.COMMA);
      String scope = reader.readString();
      return new TotalScopeFrequency(fieldName, scope);
    }
  }

  /**
   * The UDF name comes first; after it, each comma-separated item is either a name=value parameter
   * or a positional expression argument, and positional arguments keep their order.
   */
  private static final class UDFParser extends FieldExpressionParser {
    @Override
    public FieldExpression parse(StringParser reader, String name) {
      UserDefinedField udf = new UserDefinedField(reader.readString());

      while (reader.expect(TokenType.COMMA)) {
        // When a parameter name is detected, the item is read as key=value; anything else goes
        // through parseArgument as a positional argument.
        if (reader.expectParameterName()) {
          String key = reader.getString();
          reader.require(TokenType.EQ);
          // now the value
          if (reader.expectQuotedString()) {
            udf.setParameter(key, reader.getString());
          } else if (reader.expectKeyword("TRUE")) {
            udf.setParameter(key, true);
          } else if (reader.expectKeyword("FALSE")) {
            udf.setParameter(key, false);
          } else if (reader.expect(TokenType.STRING)) {
            udf.setParameter(key, reader.getString());
          } else if (reader.expect(TokenType.INTEGER)) {
            // Integer and float literals both become decimals, and date literals are read in UTC.
            udf.setParameter(key, reader.getDecimal());
          } else if (reader.expect(TokenType.FLOAT)) {
            udf.setParameter(key, reader.getDecimal());
          } else if (reader.expect(TokenType.DATE)) {
            udf.setParameter(key, reader.getDate(DateUtils.UTC));
          } else {
            // Any other token kind for a parameter value, such as a nested function call, is
            // rejected.
            throw new IllegalArgumentException("Unexpected Token: ");
          }
        } else {
          FieldExpression arg = parseArgument(reader);
          udf.addArgument(arg);
        }
      }
      return udf;
    }
  }

  /**
   * Parses a field expression from a string, or returns null for a null string.
   */
  public static FieldExpression parse(String value) {
    // A null input returns null without creating a reader; otherwise exactly one expression is
    // parsed from the start of the text.
    if (value != null) {
      return parseArgument(StringParser.valueOf(value));
    }
    return null;
  }

  /**
   * Parses a single argument from the reader: a stored field, a constant or a function call.
   * Function names are looked up in the registered parsers.
   */
  public static FieldExpression parseArgument(StringParser reader) {
    // A single-quoted string names a stored field, e.g. 'price' gives StoredField("price"); this
    // check comes before the general quoted-string check.
    if (reader.expectSingleQuotedString()) {
      return new StoredField(reader.getString());
    } else if (reader.expectQuotedString()) {
      // everything quoted in FQL is a constant string
      return new Constant(reader.getString());
    } else if (reader.expect(TokenType.STRING)) {
      // This is either a function or a StoredField
      String name = reader.getString();
      // look for the bracket to see if it is a function
      if (reader.expect(TokenType.LPAREN)) {
        // The lower-cased name is only the map key; the parser receives the name as written, and
        // parsers that call valueOf upper-case it themselves.
        String function = name.toLowerCase();
        // try to parse the function
        if (reader.expect(TokenType.RPAREN)) {
          // try to parse a function with no arguments
          FieldExpressionParser parser = noargs.get(function);
          // An empty call uses the no-argument parser, which reads nothing further because the
          // closing parenthesis has already been consumed.
          if (parser != null) {
            return parser.parse(reader, name);
          }
          // check to see if we at least recognize it
          if (varargs.containsKey(function)) {
            // The name is known but only in argument-taking form, e.g. LowerCase() fails with this
            // message.
            throw new IllegalArgumentException(String.format("Function %s requires arguments", name));
          }
        } else {
          // try to parse a function with arguments
          FieldExpressionParser parser = varargs.get(function);
          if (parser != null) {
            FieldExpression field = parser.parse(reader, name);
            // The argument parser stops before the closing parenthesis, so it is required here; a
            // parser that leaves extra arguments unread fails at this point.
            reader.require(TokenType.RPAREN);
            return field;
          }
          // check to see if we found a registered no-args version
          if (noargs.containsKey(function)) {
            // The name is known only in empty-parentheses form, e.g. NumDocs(1) fails with this
            // message.
            throw new IllegalArgumentException(String.format("Function %s requires no arguments", name));
           }
        }
        // didn't find an appropriate parser
        throw new IllegalArgumentException(String.format("Function %s does not exist", name));
      } else if ("NULL".equalsIgnoreCase(name)) {
        // Null constant provided
        return null;
      } else if ("TRUE".equalsIgnoreCase(name)) {
        // Boolean constant provided
        return new Constant(true);
      } else if ("FALSE".equalsIgnoreCase(name)) {
        // Boolean constant provided
        return new Constant(false);
      } else {
        // field name
        return new StoredField(name);
      }
    } else if (reader.expectBinary()) {
      // A binary literal becomes a constant holding the reader's binary value.
      return new Constant(reader.getBinary());
    } else if (reader.expect(TokenType.INTEGER)) {
      // numeric constant
      return new Constant(reader.getDecimal());
    } else if (reader.expect(TokenType.FLOAT)) {
      // Integer and float literals both become decimal constants, so 3 and 3.0 are read through
      // the same getDecimal call.
      return new Constant(reader.getDecimal());
    } else if (reader.expect(TokenType.DATE)) {
      return new Constant(reader.getDate(DateUtils.UTC));
    }
    // Reached when the next token fits none of the forms above, such as a comma or a closing
    // parenthesis where an argument was expected.
    throw new IllegalArgumentException("Unexpected Token");
  }

  /**
   * Parses a comma-separated list of arguments.
   * @param reader the parsing utility
   * @return the parsed arguments
   */
  private static FieldExpression[] parseArguments(StringParser reader) {
    // The do-while requires at least one argument, so empty calls must go through the noargs map;
    // COALESCE(a, b, c) gives an array of three in written order.
    List<FieldExpression> list = new ArrayList<FieldExpression>();
    do {
      list.add(parseArgument(reader));
    } while (reader.expect(TokenType.COMMA));
    return list.toArray(new FieldExpression[list.size()]);
  }

  /**
   * Reads an optional trailing ", mode" word, upper-cased for MultiValueMode.valueOf; with no
   * comma the caller's default is returned unchanged.
   */
  private static MultiValueMode parseMultiValueMode(StringParser reader, MultiValueMode defaultValue) {
    if (reader.expect(TokenType.COMMA)) {
      return MultiValueMode.valueOf(reader.readString().toUpperCase());
    }
    return defaultValue;
  }
}
