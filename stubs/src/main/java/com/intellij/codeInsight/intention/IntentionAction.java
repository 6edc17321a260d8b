// Stand-in for the IDE host's intention action: offered at the caret, run on the file.
package com.intellij.codeInsight.intention;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public interface IntentionAction {
    String getText();
    String getFamilyName();
    boolean isAvailable(Project project, Editor editor, PsiFile file);
    void invoke(Project project, Editor editor, PsiFile file);

    default boolean startInWriteAction() {
        return true;
    }

    default IntentionPreviewInfo generatePreview(Project project, Editor editor, PsiFile file) {
        return IntentionPreviewInfo.EMPTY;
    }
}
