// Stand-in for the IDE host's PSI file or directory.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFileSystemItem extends PsiElement {
    String getName();
    boolean isDirectory();
    VirtualFile getVirtualFile();
    PsiFileSystemItem getParent();

    default boolean processChildren(PsiElementProcessor<? super PsiFileSystemItem> processor) {
        for (PsiElement child : getChildren()) {
            if (child instanceof PsiFileSystemItem && !processor.execute((PsiFileSystemItem) child)) return false;
        }
        return true;
    }
}
