package com.bradato.util.parser;

import com.bradato.sdk.search.query.phrase.Phrase;
import com.bradato.sdk.search.query.phrase.ScopeTerm;

import java.text.ParseException;

/**
 * Abstract class for all phrase operators
 */
public abstract class PhraseOperator<T extends Phrase> extends Operator<T> {
  
  /**
   * Instantiate a new phrase using the current field expression.
   * @param parser the phrase parser used to parse any sub-phrases
   * @param fieldExpression the scope of the phrase
   * @return the new phrase
   */
  public T createPhrase(QueryParsers parser, ScopeTerm fieldExpression) {throw new UnsupportedOperationException();}

  /**
   * Parse the given phrase including its arguments and any children.
   * @param parser the phrase parser used to parse any sub-phrases
   * @param fieldExpression the field expression for this phrase
   * @param reader the string to parse
   * @return the new phrase
   * @throws ParseException if there is a problem parsing
   */
  public abstract T parse(QueryParsers parser,ScopeTerm fieldExpression,StringParser reader) throws ParseException;

  /**
   * Parses any remaining terms and appropriately assigns them to the given phrase.
   * @param parser the phrase parser used to parse any sub-phrases
   * @param phrase the preliminary phrase object
   * @param fieldExpression the field expression for the phrase
   * @param reader the string to parse
   * @return the given phrase
   * @throws ParseException if there is a problem parsing
   */
  protected T parseArguments(QueryParsers parser,T phrase,ScopeTerm fieldExpression,StringParser reader) throws ParseException {
    // Each comma-separated argument is a nested phrase (keyword followed by a parenthesis), a
    // named parameter (followed by =), or a term.
    do {
      if (reader.expectKeyword()) {
        String keyword=reader.getString();
        // Captured before the next token is read, so nested phrases and parameters report the
        // keyword position.
        int start=reader.startOffset;
        if (reader.expect(StringParser.TokenType.LPAREN)) { // nested phrase
          addTerm(parser,phrase,parser.parsePhrase(keyword,start,fieldExpression,reader)); 
        } else if (reader.expect(StringParser.TokenType.EQ)) { // named argument
          parseParameter(parser,phrase,keyword,reader,start);
        } else { // fall back to term
          addTerm(parser,phrase,parser.parsePhraseTerm(fieldExpression,keyword,reader));
        }
      } else if (reader.expect(StringParser.TokenType.STRING)) {
        String value=reader.getString();
        int start=reader.startOffset;
        if (reader.expect(StringParser.TokenType.EQ)) { // named argument
          parseParameter(parser,phrase,value,reader,start);
        } else { // instant term
          addTerm(parser,phrase,parser.parsePhraseTerm(fieldExpression,value,reader));
        } 
      } else { // must be a term or an un-nested phrase
        // Neither keyword nor string: the primitive phrase parser consumes the argument.
        addTerm(parser,phrase,parser.parsePrimitivePhrase(fieldExpression,reader));
      }
    } while (reader.expect(StringParser.TokenType.COMMA));  
    return phrase;
  }

  /**
   * Called to add any unnamed terms into the phrase after parsing them. 
   * 
   * @param parser the current parser to be used to parse any sub-phrases.
   * @param phrase the current phrase object that is being parsed into.
   * @param term the phrase that represents the parsed term.
   */
  public void addTerm(QueryParsers parser, T phrase, Phrase term) {throw new UnsupportedOperationException();}
  
  @Override
  public void addAttribute(QueryParsers parser,T phrase,String attrib) {
    // An attribute is stored as a parameter with value true.
    phrase.setParameter(attrib, true);
  }
  @Override
  public void addParameter(QueryParsers parser,T phrase,String attrib,StringParser reader) throws ParseException {
    phrase.setParameter(attrib, parser.parseObject(reader));
  }
}
