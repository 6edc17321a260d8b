// Stand-in for the IDE host's persisted state component: the state is read back on creation and
// written when its owner closes.
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
    T getState();

    void loadState(T state);

    default void noStateLoaded() {
    }
}
