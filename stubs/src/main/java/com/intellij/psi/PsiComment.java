// Stand-in for the IDE host's comment leaf.
package com.intellij.psi;

import com.intellij.psi.tree.IElementType;

public interface PsiComment extends PsiElement {
    IElementType getTokenType();
}
