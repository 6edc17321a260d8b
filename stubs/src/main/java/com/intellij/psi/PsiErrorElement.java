// Stand-in for the IDE host's parse error element.
package com.intellij.psi;

public interface PsiErrorElement extends PsiElement {
    String getErrorDescription();
}
