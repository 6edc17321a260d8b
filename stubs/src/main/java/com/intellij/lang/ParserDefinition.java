// Stand-in for the IDE host's parser definition of a language, registered as `lang.parserDefinition`.
package com.intellij.lang;

import com.intellij.lexer.Lexer;
import com.intellij.openapi.project.Project;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;

public interface ParserDefinition {
    Lexer createLexer(Project project);
    PsiParser createParser(Project project);
    IFileElementType getFileNodeType();

    /** Tokens the parser never sees and that become whitespace leaves. */
    default TokenSet getWhitespaceTokens() {
        return TokenSet.WHITE_SPACE;
    }

    TokenSet getCommentTokens();
    TokenSet getStringLiteralElements();
    /** The PSI of a composite node. */
    PsiElement createElement(ASTNode node);
    PsiFile createFile(FileViewProvider viewProvider);
}
