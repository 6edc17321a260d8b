// Stand-in for the IDE host's base class of hand-written lexers.
package com.intellij.lexer;

public abstract class LexerBase extends Lexer {
}
