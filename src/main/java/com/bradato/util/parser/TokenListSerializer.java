/*
 * Declares callbacks that receive tokens grouped into positions, each opened with a position
 * increment and a first token.
 */
package com.bradato.util.parser;

import com.bradato.sdk.token.Token;

public interface TokenListSerializer {

	void startPosition(int positionIncrement, Token token);
	
	void addToken(Token token);
	
	void endPosition();
	
}
