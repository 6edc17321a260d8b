/*
 * Recognizes Amper build files (module, project, plugin and template files) and Gradle version
 * catalogs by name, for VirtualFile, Path and PSI elements. Name checks ignore case. The PSI
 * variants first require a YAML or Amper PSI file, then try the backing virtual file's name and
 * fall back to the PSI file name when there is no virtual file. PatternCondition factories wrap
 * these checks for PSI patterns. findProjectFile walks up the directories, and
 * isModuleIncludedInProject matches a directory against the project file's `modules` entries.
 */
package com.intellij.amper

import com.intellij.amper.codeInsight.arrayElements
import com.intellij.amper.codeInsight.findTopLevelProperty
import com.intellij.amper.codeInsight.isAmperElement
import com.intellij.amper.codeInsight.stringValue
import com.intellij.amper.lang.AmperFile
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.patterns.PatternCondition
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.util.ProcessingContext
import java.nio.file.Path
import kotlin.io.path.name
import org.jetbrains.amper.frontend.project.Glob
import org.jetbrains.yaml.psi.YAMLFile
import org.toml.lang.psi.TomlFile

const val MODULE_YAML_FILE_NAME: String = "module.yaml"
const val MODULE_AMPER_FILE_NAME: String = "module.amper"
const val PROJECT_YAML_FILE_NAME: String = "project.yaml"
const val PROJECT_AMPER_FILE_NAME: String = "project.amper"
const val PLUGIN_YAML_FILE_NAME: String = "plugin.yaml"
const val TEMPLATE_FILE_SUFFIX: String = ".module-template.yaml"

const val GRADLE_DEFAULT_VERSION_CATALOG_NAME: String = "libs.versions.toml"
const val GRADLE_DIR_NAME: String = "gradle"

/**
 * Both spellings count and case is ignored, so "Module.YAML" matches.
 */
private fun isAmperModuleFileName(name: CharSequence): Boolean {
    return name.equalsIgnoreCase(MODULE_YAML_FILE_NAME) || name.equalsIgnoreCase(MODULE_AMPER_FILE_NAME)
}

private fun CharSequence.equalsIgnoreCase(other: String): Boolean {
    return StringUtil.equalsIgnoreCase(this, other)
}

private fun isAmperProjectFileName(name: CharSequence): Boolean {
    return name.equalsIgnoreCase(PROJECT_YAML_FILE_NAME) ||
           name.equalsIgnoreCase(PROJECT_AMPER_FILE_NAME)
}


/**
 * A suffix match, so "app.module-template.yaml" is a template file, and so is a name made of the
 * suffix alone.
 */
private fun isAmperTemplateFileName(name: CharSequence): Boolean = StringUtil.endsWithIgnoreCase(name, TEMPLATE_FILE_SUFFIX)

private fun isAmperPluginFileName(name: CharSequence): Boolean {
    return name.equalsIgnoreCase(PLUGIN_YAML_FILE_NAME)
}


fun VirtualFile.isAmperModuleFile(): Boolean {
    return isAmperModuleFileName(this.nameSequence)
}

fun Path.isAmperModuleFile(): Boolean = isAmperModuleFileName(this.name)


fun VirtualFile.isAmperTemplateFile() = isAmperTemplateFileName(nameSequence)
fun Path.isAmperTemplateFile() = isAmperTemplateFileName(this.name)

fun VirtualFile.isAmperProjectFile() = isAmperProjectFileName(this.nameSequence)
fun Path.isAmperProjectFile() = isAmperProjectFileName(this.name)


fun VirtualFile.isAmperPluginFile(): Boolean {
    return isAmperPluginFileName(this.nameSequence)
}
fun Path.isAmperPluginFile(): Boolean = isAmperPluginFileName(this.name)


/**
 * True for any of the four Amper file kinds; Gradle catalogs are not included.
 */
fun VirtualFile.isAmperFile(): Boolean = isAmperModuleFile() || isAmperTemplateFile() || isAmperProjectFile() || isAmperPluginFile()
fun Path.isAmperFile(): Boolean = isAmperModuleFile() || isAmperTemplateFile() || isAmperProjectFile() || isAmperPluginFile()
fun PsiElement.isAmperFile() = isAmperModuleFile() || isAmperTemplateFile() || isAmperProjectFile() || isAmperPluginFile()
/**
 * Project and plugin files are excluded here.
 */
fun PsiElement.isAmperModuleLikeFile() = isAmperModuleFile() || isAmperTemplateFile()

/**
 * Checks originalFile so that a non-physical copy of an Amper file still counts, but it returns
 * the containing file itself, not the original.
 */
fun PsiElement.getContainingAmperFileOrNull(): PsiFile? = containingFile.takeIf { it.originalFile.isAmperFile() }

/**
 * Only the default catalog name is recognized; catalogs with other names return false.
 */
fun VirtualFile.isGradleCatalog(): Boolean = nameSequence.equalsIgnoreCase(GRADLE_DEFAULT_VERSION_CATALOG_NAME)

/**
 * Case-sensitive, unlike isAmperTemplateFileName: "app.module-template.yaml" becomes "app", while
 * an upper-case suffix is left in place.
 */
fun String.stripTemplateSuffix(): String =
    removeSuffix(TEMPLATE_FILE_SUFFIX)

fun fromAmperFile(): PatternCondition<PsiElement> =
    object : PatternCondition<PsiElement>("from-amper-file") {
        override fun accepts(t: PsiElement, context: ProcessingContext?): Boolean {
            return t.isAmperElement()
        }
    }

fun fromAmperPluginFile(): PatternCondition<PsiElement> =
    object : PatternCondition<PsiElement>("from-amper-plugin-file") {
        override fun accepts(t: PsiElement, context: ProcessingContext?): Boolean {
            // Uses originalFile, so copies of a plugin file also match.
            return t.containingFile.originalFile.isAmperPluginFile()
        }
    }

/**
 * Directories and non-file elements fail here, which is what lets the PSI checks below cast to
 * PsiFile.
 */
private fun PsiElement.isAmperPsiFile(): Boolean {
    return this is YAMLFile || this is AmperFile
}

// Processing stops (returns false) once a module file is found among the children
fun PsiElement.isAmperModuleDirectory(): Boolean {
    // A non-directory yields null, and null is not equal to false, so the result is false.
    return (this as? PsiDirectory)?.processChildren { !it.isAmperModuleFile() } == false
}

fun PsiElement.isAmperModuleFile(): Boolean {
    if (!isAmperPsiFile()) return false

    val file = this as PsiFile
    // The fallback to file.name covers PSI files that have no virtual file.
    return file.virtualFile?.isAmperModuleFile() == true || isAmperModuleFileName(file.name)
}

fun PsiElement.isAmperTemplateFile(): Boolean {
    if (!isAmperPsiFile()) return false

    val file = this as PsiFile
    return file.virtualFile?.isAmperTemplateFile() == true || isAmperTemplateFileName(file.name)
}


fun PsiElement.isAmperProjectFile(): Boolean {
    if (!isAmperPsiFile()) return false

    val file = this as PsiFile
    return file.virtualFile?.isAmperProjectFile() == true || isAmperProjectFileName(file.name)
}

fun PsiElement.isAmperPluginFile(): Boolean {
    if (!isAmperPsiFile()) return false

    val file = this as PsiFile
    return file.virtualFile?.isAmperPluginFile() == true || isAmperPluginFileName(file.name)
}


fun PsiElement.isGradleCatalog(): Boolean {
    // There is no name fallback, so a TOML file without a virtual file is never treated as a
    // catalog.
    return (this is TomlFile && virtualFile?.isGradleCatalog() == true)
}

fun findModuleRelativePath(source: VirtualFile, target: VirtualFile): String? {
    // Returns null when VfsUtilCore finds no relative path between the two files.
    val relativePathRaw = VfsUtilCore.findRelativePath(source, target, '/') ?: return null
    // A path that already begins with "." (for example "../lib") is kept as is; any other path
    // gets a prefix, so "lib/a" becomes "./lib/a".
    return if (relativePathRaw.startsWith(".")) {
        relativePathRaw
    }else {
        "./${relativePathRaw}"
    }
}

/**
 * The project file (`project.yaml`, else `project.amper`) in this directory or the nearest ancestor that has one.
 */
fun PsiDirectory?.findProjectFile(): PsiFile? =
    generateSequence(this) { it.parentDirectory }.firstNotNullOfOrNull { it.findFile(PROJECT_YAML_FILE_NAME) ?: it.findFile(PROJECT_AMPER_FILE_NAME) }

/**
 * True when [dir] is this project file's directory (the root module) or `modules` lists it, by its path
 * or by a glob, relative to the project file.
 */
fun PsiFile.isModuleIncludedInProject(dir: PsiDirectory): Boolean {
    // The root is the project file's directory. The result is false when that file has no virtual
    // file or no parent.
    val root = originalFile.virtualFile?.parent?.toNioPath() ?: return false
    // For a project at /p and a dir at /p/libs/core, relative is libs/core.
    val relative = root.relativize(dir.virtualFile.toNioPath())
    // An empty relative path means dir is the project directory itself, which is included without
    // any `modules` entry.
    if (relative.toString().isEmpty()) return true
    // Non-string array elements are dropped. A missing `modules` property gives an empty list, so
    // the result below is false.
    val entries = findTopLevelProperty("modules")?.valueElement?.arrayElements.orEmpty().mapNotNull { it.stringValue }
    // Each entry is matched as a Glob against the relative path, and a single match is enough.
    return entries.any { Glob(it).matches(relative) }
}
