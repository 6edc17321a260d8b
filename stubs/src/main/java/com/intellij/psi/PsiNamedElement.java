// Stand-in for the IDE host's PSI element with a name.
package com.intellij.psi;

public interface PsiNamedElement extends PsiElement {
    String getName();
}
