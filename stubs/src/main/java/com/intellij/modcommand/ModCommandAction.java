// Stand-in for the IDE host's action that computes its edit as a command before it is applied.
package com.intellij.modcommand;

import com.intellij.codeInsight.intention.CommonIntentionAction;
import com.intellij.codeInsight.intention.IntentionAction;

public interface ModCommandAction extends CommonIntentionAction {
    String getFamilyName();

    /** How the action shows in [context], or null when it is not available there. */
    Presentation getPresentation(ActionContext context);

    ModCommand perform(ActionContext context);

    @Override
    default IntentionAction asIntention() {
        return new ModCommandActionIntention(this);
    }

    @Override
    default ModCommandAction asModCommandAction() {
        return this;
    }
}
