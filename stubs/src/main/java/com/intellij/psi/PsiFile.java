// Stand-in for the IDE host's PSI file: the root of a file's syntax tree.
package com.intellij.psi;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.vfs.VirtualFile;

public interface PsiFile extends PsiFileSystemItem {
    PsiFile[] EMPTY_ARRAY = new PsiFile[0];

    /** Null for files not backed by disk (created from text, or copies). */
    VirtualFile getVirtualFile();
    PsiDirectory getContainingDirectory();
    PsiDirectory getParent();
    /** The file this one was copied from, or the file itself. */
    PsiFile getOriginalFile();
    FileType getFileType();
    FileViewProvider getViewProvider();
    long getModificationStamp();

    default Document getFileDocument() {
        return PsiDocumentManager.getInstance(getProject()).getDocument(this);
    }
}
