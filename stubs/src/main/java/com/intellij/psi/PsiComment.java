// Stand-in for the IDE host's comment leaf.
package com.intellij.psi;

public interface PsiComment extends PsiElement {
}
