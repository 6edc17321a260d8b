// Stand-in for the IDE host's reference to one segment of a file path; no reference of this kind is made here yet.
package com.intellij.psi.impl.source.resolve.reference.impl.providers

import com.intellij.psi.PsiReference

abstract class FileReference : PsiReference
