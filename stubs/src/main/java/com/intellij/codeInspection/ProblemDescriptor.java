// Stand-in for the IDE host's problem an inspection reported: the element, message, kind and fixes.
package com.intellij.codeInspection;

import com.intellij.psi.PsiElement;

public interface ProblemDescriptor {
    PsiElement getPsiElement();
    String getDescriptionTemplate();
    ProblemHighlightType getHighlightType();
    LocalQuickFix[] getFixes();
}
