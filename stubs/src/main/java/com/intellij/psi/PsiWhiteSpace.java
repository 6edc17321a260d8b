// Stand-in for the IDE host's whitespace leaf.
package com.intellij.psi;

public interface PsiWhiteSpace extends PsiElement {
}
