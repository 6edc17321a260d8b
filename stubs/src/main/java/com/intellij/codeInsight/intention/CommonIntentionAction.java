// Stand-in for the IDE host's common type of intention actions and mod-command actions (the fixes of an
// annotation), each usable as an intention.
package com.intellij.codeInsight.intention;

import com.intellij.modcommand.ModCommandAction;

public interface CommonIntentionAction {
    String getFamilyName();

    IntentionAction asIntention();

    /** This action as a mod-command action, or null when it is none. */
    default ModCommandAction asModCommandAction() {
        return null;
    }
}
