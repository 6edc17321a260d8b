// Stand-in for the IDE host's PSI element: a node of a file's syntax tree (Java, for the platform nullability callers rely on).
package com.intellij.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

public interface PsiElement extends UserDataHolder {
    PsiElement[] EMPTY_ARRAY = new PsiElement[0];

    Project getProject();
    Language getLanguage();
    PsiManager getManager();
    PsiElement[] getChildren();
    PsiElement getParent();
    PsiElement getFirstChild();
    PsiElement getLastChild();
    PsiElement getNextSibling();
    PsiElement getPrevSibling();
    PsiFile getContainingFile();
    TextRange getTextRange();
    int getStartOffsetInParent();
    int getTextLength();
    /** The leaf at [offset], relative to this element's start. */
    PsiElement findElementAt(int offset);
    int getTextOffset();
    String getText();
    void accept(PsiElementVisitor visitor);
    PsiElement copy();
    PsiElement add(PsiElement element);
    PsiElement addBefore(PsiElement element, PsiElement anchor);
    PsiElement addAfter(PsiElement element, PsiElement anchor);
    PsiElement addRangeAfter(PsiElement first, PsiElement last, PsiElement anchor);
    void delete();
    PsiElement replace(PsiElement newElement);
    boolean isValid();
    boolean isWritable();
    boolean isPhysical();
    ASTNode getNode();

    default PsiReference getReference() {
        PsiReference[] references = getReferences();
        return references.length == 0 ? null : references[0];
    }

    default PsiReference[] getReferences() {
        return PsiReference.EMPTY_ARRAY;
    }

    /** The innermost reference whose range holds [offset] (relative to this element). */
    default PsiReference findReferenceAt(int offset) {
        java.util.List<PsiReference> references = PsiReferencesKt.referencesAt(this, offset);
        return references.isEmpty() ? null : references.get(0);
    }
}
