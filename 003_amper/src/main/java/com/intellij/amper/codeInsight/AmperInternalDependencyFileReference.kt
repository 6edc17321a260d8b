/*
 * Resolves the last segment of a module dependency path to the module files inside the named
 * directory, instead of to the directory itself. Resolution, target checks, renames and quick
 * fixes all share that rule: the final segment stands for a module directory. Quick fixes offer to
 * create a missing module file. Renames strip any module file name so the path stays a directory
 * path.
 */
package com.intellij.amper.codeInsight

import com.intellij.amper.codeInsight.reference.AmperInternalDependencyReferenceSet
import com.intellij.amper.lang.AmperFile
import com.intellij.codeInsight.daemon.quickFix.FileReferenceQuickFixProvider
import com.intellij.codeInsight.daemon.quickFix.NewFileLocation
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementResolveResult
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiFileSystemItem
import com.intellij.psi.ResolveResult
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceHelperRegistrar

class AmperInternalDependencyFileReference(
    referenceSet: AmperInternalDependencyReferenceSet,
    range: TextRange,
    index: Int,
    text: String)
  : FileReference(referenceSet, range, index, text) {

  override fun getQuickFixes(): Array<out LocalQuickFix>? {
    val quickFixes = super.getQuickFixes()
    // Only the last segment stands for a module, so earlier segments keep just the inherited
    // fixes.
    if (!isLast) {
      return quickFixes
    }
    // The new file goes under the missing path, named after the host file's format: Amper files
    // get "module.amper", anything else "module.yaml".
    val newFileLocation = FileReferenceQuickFixProvider.getNewFileLocation(this, fileNameToCreate, true)
    return if (newFileLocation != null) {
      (quickFixes ?: emptyArray<LocalQuickFix>()) + CreateModuleFileQuickFix(
        NewFileLocation(
          newFileLocation.directories,
          newFileLocation.subPath + fileNameToCreate,
          if (element.containingFile is AmperFile) "module.amper" else "module.yaml"
        ),
        element
      )
    }
    else {
      quickFixes
    }
  }

  override fun rename(newName: String): PsiElement {
    // A bare name such as "lib" becomes "./lib", so the path stays relative.
    var adjustedNewPath = if (newName.startsWith(".")) newName else "./$newName"
    // drop the module file name from the path, if present:
    val possibleSuffix = POSSIBLE_MODULE_FILE_NAMES.find { adjustedNewPath.endsWith(it) }
    if (possibleSuffix != null) {
      // Without a slash before the matched name, removeSuffix leaves the path as it is.
      adjustedNewPath = adjustedNewPath.removeSuffix("/$possibleSuffix")
    }
    return super.rename(adjustedNewPath)
  }

  override fun isReferenceTo(element: PsiElement): Boolean {
    if (super.isReferenceTo(element)) return true
    // A directory also counts as a target when this reference resolves to its first module file
    // found in list order.
    if (isLast && element is PsiDirectory) {
      val moduleFile: PsiFile? = POSSIBLE_MODULE_FILE_NAMES.firstNotNullOfOrNull { element.findFile(it) }
      if (moduleFile != null) {
        val resolveResult = multiResolve(true)
        return resolveResult.any { FileReferenceHelperRegistrar.areElementsEquivalent(it.element as PsiFileSystemItem, moduleFile) }
      }
    }
    return false
  }

  override fun innerResolve(caseSensitive: Boolean, containingFile: PsiFile): Array<ResolveResult> {
    val results = super.innerResolve(caseSensitive, containingFile)
    if (isLast && results.isNotEmpty()) {
      // the last path segment names a module directory; resolve it to the module files inside
      val parent = results[0].element
      // A last segment naming a file rather than a directory resolves to nothing.
      if (parent !is PsiDirectory) return ResolveResult.EMPTY_ARRAY
      // Each listed module file found becomes a result; none found leaves the reference
      // unresolved.
      val destination = POSSIBLE_MODULE_FILE_NAMES.mapNotNull { parent.findFile(it) }
      return destination.map { PsiElementResolveResult(it) }.toTypedArray()
    }
    return results
  }
}
