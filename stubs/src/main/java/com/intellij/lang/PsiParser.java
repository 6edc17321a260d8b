// Stand-in for the IDE host's parser: builds the tree of [root] through the builder's markers.
package com.intellij.lang;

import com.intellij.psi.tree.IElementType;

public interface PsiParser {
    ASTNode parse(IElementType root, PsiBuilder builder);
}
