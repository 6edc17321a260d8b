// Stand-in for the IDE host's source of quick fixes for an unresolved reference (Java, for the platform types callers rely on).
package com.intellij.codeInspection;

public interface LocalQuickFixProvider {
    /** Null or none by default. */
    default LocalQuickFix[] getQuickFixes() {
        return null;
    }
}
