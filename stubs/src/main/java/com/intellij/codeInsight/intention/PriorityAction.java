// Stand-in for the IDE host's ordering of fixes and intentions in their list.
package com.intellij.codeInsight.intention;

public interface PriorityAction {
    enum Priority { TOP, HIGH, NORMAL, LOW, BOTTOM }

    Priority getPriority();
}
