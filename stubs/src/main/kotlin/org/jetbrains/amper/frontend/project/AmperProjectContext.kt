// Stand-in for the build tool's frontend library: which files make up a project.
package org.jetbrains.amper.frontend.project

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.amper.frontend.aomBuilder.TreeList
import org.jetbrains.amper.frontend.aomBuilder.TreeObject
import org.jetbrains.amper.frontend.aomBuilder.TreeScalar
import org.jetbrains.amper.frontend.aomBuilder.readTree
import org.jetbrains.amper.frontend.aomBuilder.toPsiFile
import org.jetbrains.amper.frontend.messages.PsiBuildProblemSource
import org.jetbrains.amper.problems.reporting.FileBuildProblemSource
import org.jetbrains.amper.problems.reporting.Level
import org.jetbrains.amper.problems.reporting.NoopProblemReporter
import org.jetbrains.amper.problems.reporting.ProblemReporter
import org.jetbrains.amper.problems.reporting.SimpleBuildProblem
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import kotlin.io.path.relativeTo

interface AmperProjectContext {
    /** The IDE project the files are read in. */
    val project: Project
    val projectRootDir: VirtualFile
    val amperModuleFiles: List<VirtualFile>
    val pluginsModuleFiles: List<VirtualFile>
}

val projectFileNames = listOf("project.yaml", "project.amper")
val moduleFileNames = listOf("module.yaml", "module.amper")

fun VirtualFile.findModuleFile(): VirtualFile? = moduleFileNames.firstNotNullOfOrNull { findChild(it) }

class StandaloneAmperProjectContext(
    override val project: Project,
    override val projectRootDir: VirtualFile,
    val projectFile: VirtualFile?,
    override val amperModuleFiles: List<VirtualFile>,
) : AmperProjectContext {
    /** Modules whose product is `jvm/amper-plugin`. */
    override val pluginsModuleFiles: List<VirtualFile> by lazy {
        amperModuleFiles.filter { file ->
            val product = (file.readTree(project, NoopProblemReporter) as? TreeObject)?.get("product")
            ((product as? TreeObject)?.scalar("type") ?: (product as? TreeScalar)?.text) == "jvm/amper-plugin"
        }
    }

    companion object {
        /**
         * The project around [start]: the nearest directory at or above it with a project file, else
         * the nearest with a module file (a single-module project). Null when there is neither.
         */
        fun find(start: VirtualFile, project: Project, problemReporter: ProblemReporter): StandaloneAmperProjectContext? {
            val dirs = generateSequence(if (start.isDirectory) start else start.parent) { it.parent }
            dirs.firstNotNullOfOrNull { dir -> projectFileNames.firstNotNullOfOrNull { dir.findChild(it) } }?.let {
                return StandaloneAmperProjectContext(project, it.parent!!, it, listModules(it, project, problemReporter))
            }
            val moduleFile = dirs.firstNotNullOfOrNull { it.findModuleFile() } ?: return null
            return StandaloneAmperProjectContext(project, moduleFile.parent!!, null, listOf(moduleFile))
        }

        /** The root module (if any) and the modules named in `modules:`, paths or globs. */
        private fun listModules(projectFile: VirtualFile, project: Project, problemReporter: ProblemReporter): List<VirtualFile> {
            val root = projectFile.parent!!
            val result = LinkedHashSet(listOfNotNull(root.findModuleFile()))
            val psiFile = projectFile.toPsiFile(project)
            val tree = psiFile?.let { readTree(it, problemReporter) }
            if (tree !is TreeObject) {
                problemReporter.reportMessage(SimpleBuildProblem("project.file.unreadable",
                    psiFile?.let(::PsiBuildProblemSource) ?: FileBuildProblemSource(projectFile.toNioPath()), "The project file cannot be read"))
                return result.toList()
            }
            val entries = (tree["modules"] as? TreeList)?.items.orEmpty().filterIsInstance<TreeScalar>()
            for (entry in entries) {
                val source = PsiBuildProblemSource(entry.psi)
                val path = entry.text.trim().removePrefix("./")
                if (path.any { it in "*?[{" }) {
                    val found = globDirs(root.toNioPath(), path).mapNotNull { projectFile.fileSystem.findFileByPath(it.toString())?.findModuleFile() }
                    if (found.isEmpty()) problemReporter.reportMessage(SimpleBuildProblem("project.module.glob.0.matches.nothing", source,
                        "The glob '${entry.text}' matches no module directory", Level.Warning))
                    result += found
                    continue
                }
                val dir = root.findFileByRelativePath(path)
                when {
                    dir == root -> problemReporter.reportMessage(SimpleBuildProblem("project.module.root.is.included.by.default", source,
                        "The project root is a module by default when it holds a module file", Level.WeakWarning))
                    dir?.findModuleFile() == null -> problemReporter.reportMessage(SimpleBuildProblem("project.module.dir.0.has.no.module.file", source,
                        "The directory '${entry.text}' does not hold a module file (${moduleFileNames.joinToString(" or ")})"))
                    else -> result += dir.findModuleFile()!!
                }
            }
            return result.toList()
        }

        private fun globDirs(root: Path, glob: String): List<Path> {
            val matcher = FileSystems.getDefault().getPathMatcher("glob:$glob")
            val depth = glob.count { it == '/' } + 1
            return Files.walk(root, depth).use { paths ->
                paths.filter { it.isDirectory() && it != root && !it.name.startsWith(".") && matcher.matches(it.relativeTo(root)) }.sorted().toList()
            }
        }
    }
}
