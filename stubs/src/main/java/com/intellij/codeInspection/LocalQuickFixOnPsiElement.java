// Stand-in for the IDE host's quick fix bound to the element it fixes.
package com.intellij.codeInspection;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public abstract class LocalQuickFixOnPsiElement implements LocalQuickFix {
    private final PsiElement startElement;

    protected LocalQuickFixOnPsiElement(PsiElement element) {
        startElement = element;
    }

    public final PsiElement getStartElement() {
        return startElement;
    }

    public abstract String getText();

    public abstract void invoke(Project project, PsiFile file, PsiElement startElement, PsiElement endElement);

    public boolean isAvailable(Project project, PsiFile file, PsiElement startElement, PsiElement endElement) {
        return startElement.isValid();
    }

    @Override
    public String getName() {
        return getText();
    }

    @Override
    public void applyFix(Project project, ProblemDescriptor descriptor) {
        // Invokes without first checking isAvailable, unlike the platform's applyFix, which skips
        // unavailable fixes.
        invoke(project, startElement.getContainingFile(), startElement, startElement);
    }
}
