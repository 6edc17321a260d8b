// Stand-in for the IDE host's place an action runs at: the file, caret offset and element there.
package com.intellij.modcommand;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public record ActionContext(Project project, PsiFile file, int offset, PsiElement element) {
    public static ActionContext from(Project project, PsiFile file, int offset) {
        return new ActionContext(project, file, offset, file.findElementAt(offset));
    }
}
