// Stand-in for the IDE host's parser driver: the parser walks the tokens (whitespace and comments
// skipped) and marks the ranges that become tree nodes.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public interface PsiBuilder {
    CharSequence getOriginalText();
    /** Null at the end of the text. */
    IElementType getTokenType();
    String getTokenText();
    int getCurrentOffset();
    void advanceLexer();
    boolean eof();
    IElementType lookAhead(int steps);
    Marker mark();
    void error(String messageText);
    ASTNode getTreeBuilt();

    interface Marker {
        Marker precede();
        void drop();
        void rollbackTo();
        void done(IElementType type);
        void error(String message);
    }
}
