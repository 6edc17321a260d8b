// Stand-in for the IDE host's quick fix of a problem an inspection reported.
package com.intellij.codeInspection;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.openapi.project.Project;

public interface LocalQuickFix {
    String getFamilyName();

    default String getName() {
        return getFamilyName();
    }

    void applyFix(Project project, ProblemDescriptor descriptor);

    default boolean startInWriteAction() {
        return true;
    }

    default IntentionPreviewInfo generatePreview(Project project, ProblemDescriptor previewDescriptor) {
        return IntentionPreviewInfo.EMPTY;
    }

    /** A quick fix that performs [action] on the problem's file. */
    static LocalQuickFix from(ModCommandAction action) {
        return new ModCommandActionQuickFix(action);
    }
}
