// Stand-in for the IDE host's element processor: returns false to stop the processing.
package com.intellij.psi;

@FunctionalInterface
public interface PsiElementProcessor<T> {
    boolean execute(T element);
}
