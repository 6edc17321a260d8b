// Stand-in for the IDE host's PSI directory over a virtual directory.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public interface PsiDirectory extends PsiFileSystemItem {
    PsiDirectory[] EMPTY_ARRAY = new PsiDirectory[0];

    VirtualFile getVirtualFile();
    PsiDirectory getParentDirectory();
    PsiDirectory getParent();
    PsiDirectory[] getSubdirectories();
    PsiFile[] getFiles();
    PsiDirectory findSubdirectory(String name);
    PsiFile findFile(String name);
    PsiDirectory createSubdirectory(String name);
    PsiFile createFile(String name);
}
