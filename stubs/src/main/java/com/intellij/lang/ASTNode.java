// Stand-in for the IDE host's syntax tree node: composite nodes hold children, leaves hold the text.
package com.intellij.lang;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;

public interface ASTNode extends UserDataHolder {
    ASTNode[] EMPTY_ARRAY = new ASTNode[0];

    IElementType getElementType();
    String getText();
    int getStartOffset();
    int getTextLength();
    TextRange getTextRange();
    ASTNode getTreeParent();
    ASTNode getFirstChildNode();
    ASTNode getLastChildNode();
    ASTNode getTreeNext();
    ASTNode getTreePrev();
    /** Children of the types in [filter], or all children when it is null. */
    ASTNode[] getChildren(TokenSet filter);
    void addChild(ASTNode child);
    void addChild(ASTNode child, ASTNode anchorBefore);
    void addLeaf(IElementType leafType, CharSequence leafText, ASTNode anchorBefore);
    void removeChild(ASTNode child);
    void replaceChild(ASTNode oldChild, ASTNode newChild);
    ASTNode copyElement();
    ASTNode findLeafElementAt(int offset);
    ASTNode findChildByType(IElementType type);
    PsiElement getPsi();
    <T extends PsiElement> T getPsi(Class<T> clazz);
}
