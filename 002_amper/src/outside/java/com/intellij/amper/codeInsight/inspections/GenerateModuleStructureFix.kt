/*
 * Fills a module file with content from the generator extension whose id was given, as a quick
 * fix. For generators marked as Compose apps, it first makes sure Compose is enabled and a Compose
 * dependency is present. It then applies the generator's extra configuration, saves the document,
 * and starts both a Gradle refresh and an Amper sync before generating content. The private
 * PsiElement extensions at the end read values through a JsonLikePsiWalker chosen by PSI type, so
 * the same checks work in YAML and Amper syntax.
 */
package com.intellij.amper.codeInsight.inspections

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.AmperModuleStructureGenerator
import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.findTopLevelProperty
import com.intellij.amper.codeInsight.quickFixes.EnableComposeFix
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.amper.project.sync.AmperSyncProjectAction
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.model.SideEffectGuard
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.externalSystem.importing.ImportSpecBuilder
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker
import org.jetbrains.plugins.gradle.util.GradleConstants
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker

/**
 * A quick fix that generates a module structure using the [AmperModuleStructureGenerator] with the given id.
 *
 * For Compose-based modules, it also enables Compose, adds the Compose dependencies and syncs the project.
 */
internal class GenerateModuleStructureFix(private val generatorId: String) : LocalQuickFix {

  /**
   * Resolved on first use; null when no registered generator has this id or when several do, and
   * then applyFix changes nothing.
   */
  private val generator: AmperModuleStructureGenerator? by lazy {
    AmperModuleStructureGenerator.EP_NAME.extensionList.singleOrNull { it.id == generatorId }
  }

  override fun generatePreview(project: Project, previewDescriptor: ProblemDescriptor): IntentionPreviewInfo {
    // No preview is shown for this fix.
    return IntentionPreviewInfo.EMPTY
  }

  override fun getFamilyName(): String = AmperBundle.message("inspections.empty.module.generate")

  override fun getName(): String {
    // An unresolved generator makes the fix show only the family name.
    val genName = generator?.name ?: return familyName
    return AmperBundle.message("inspections.empty.module.generate.sample", genName) ?: familyName
  }

  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    // Throws when project-model side effects are not allowed in the current context, so nothing
    // below runs there.
    SideEffectGuard.checkSideEffectAllowed(SideEffectGuard.EffectType.PROJECT_MODEL)

    val moduleFile: PsiFile = descriptor.psiElement.containingFile

    if (generator?.isComposeApp == true) {
      // 1. Enable Compose
      val settings = moduleFile.findTopLevelProperty("settings")
      // Compose counts as enabled for either `compose: enabled` or `compose: { enabled: true }`; a
      // missing settings block, any other value or an unrecognised PSI syntax all give false.
      val isComposeEnabled = settings?.valueElement?.objectProperties()
                               ?.find { it.name == "compose" }
                               ?.valueElement
                               ?.let { composeVal ->
                                 // check compose: enabled
                                 if (composeVal.stringValueOf() == "enabled") true
                                 else {
                                   // check compose: { enabled: true }
                                   composeVal.objectProperties()?.find { it.name == "enabled" }?.valueElement?.stringValueOf() == "true"
                                 }
                               } == true

      if (!isComposeEnabled) {
        // Invoked with a null editor, so the intention edits the file's PSI directly.
        EnableComposeFix(moduleFile).asIntention().invoke(project, null, moduleFile)
      }

      // 2. Add Compose dependencies
      val dependencies = moduleFile.findTopLevelProperty("dependencies")
      // An item counts as Compose when its string value, or the name of its enclosing property,
      // starts with "$compose"; null when there is no dependencies array.
      val hasComposeDependency = dependencies?.valueElement?.arrayElements()
                ?.any { it.dependencyText()?.startsWith("\$compose") == true }

      // Both null (no dependencies found) and false lead to adding the dependencies.
      if (hasComposeDependency != true) {
        AddComposeDependenciesFix().applyFix(moduleFile)
      }

      generator?.let {
        // 3. Add extra configuration
        PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(moduleFile.fileDocument)
        it.applyExtraConfiguration(project, moduleFile)
      }
      // 4. Sync the project
      FileDocumentManager.getInstance().saveDocument(moduleFile.fileDocument)
      // The document is saved first so the Gradle refresh and Amper sync read the edited file from
      // disk.
      ExternalSystemUtil.refreshProjects(ImportSpecBuilder(project, GradleConstants.SYSTEM_ID))
      // A synthetic event whose only data context is the project, used to run the sync action
      // without a user gesture.
      val event = AnActionEvent(null, SimpleDataContext.getProjectContext(project), "EditorPopup", Presentation(), ActionManager.getInstance(), 0)
      AmperSyncProjectAction().actionPerformed(event)
    }

    // 5. Generate module structure
    generator?.generateModuleContent(moduleFile)
  }
}

/**
 * Leaf tokens are judged by their parent's language; any other PSI gives null, which makes every
 * helper below return null.
 */
private fun PsiElement.psiWalker(): JsonLikePsiWalker? = when {
  this is YAMLPsiElement || (this is LeafPsiElement && parent is YAMLPsiElement) -> YamlJsonPsiWalker.INSTANCE
  this is AmperElement || (this is LeafPsiElement && parent is AmperElement) -> AmperJsonLikePsiWalker
  else -> null
}

/**
 * Null when the element is not an object value.
 */
private fun PsiElement.objectProperties(): List<PropertyWrapper>? = psiWalker()?.createValueAdapter(this)?.asObject?.propertyList?.map {
  PropertyWrapper(it)
}

/**
 * Maps each array item back to its underlying PSI element.
 */
private fun PsiElement.arrayElements(): List<PsiElement>? = psiWalker()?.createValueAdapter(this)?.asArray?.elements?.map { it.delegate }

/**
 * Accepts string literals only; unquoteString strips the quotes, so both quoted and plain
 * `enabled` compare equal.
 */
private fun PsiElement.stringValueOf(): String? = psiWalker()?.createValueAdapter(this)?.takeIf { it.isStringLiteral }?.delegate?.text?.let(StringUtil::unquoteString)

/**
 * When the item is not a string literal, falls back to the name of its enclosing property, which
 * covers entries written as `key: value`.
 */
private fun PsiElement.dependencyText(): String? {
  val walker = psiWalker() ?: return null
  val value = walker.createValueAdapter(this)
  return value?.takeIf { it.isStringLiteral }?.delegate?.text?.let(StringUtil::unquoteString)
         ?: walker.getParentPropertyAdapter(this)?.name
}
