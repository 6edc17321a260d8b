// Stand-in for the build tool's frontend library: the project model read from the module files.
package org.jetbrains.amper.frontend

import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.amper.frontend.api.Trace
import org.jetbrains.amper.frontend.plugins.TaskFromPluginDescription
import org.jetbrains.amper.frontend.schema.ProductType
import org.jetbrains.amper.frontend.schema.Settings
import org.jetbrains.amper.problems.reporting.BuildProblem
import java.nio.file.Path

class Model(val projectRoot: Path, val modules: List<AmperModule>)

interface AmperModuleSource {
    val moduleDir: Path
}

data class AmperModuleFileSource(val buildFile: Path) : AmperModuleSource {
    override val moduleDir: Path get() = buildFile.parent
}

data class TraceablePath(val value: Path, val trace: Trace?)

/** What the module file itself declares, before defaults and templates are applied. */
class ModuleOrigin(val apply: List<TraceablePath>?)

interface ModulePart

class RepositoriesModulePart(val mavenRepositories: List<Repository>) : ModulePart {
    data class Repository(val id: String, val url: String)
}

class AmperModule(
    val userReadableName: String,
    val type: ProductType,
    val source: AmperModuleSource,
    val origin: ModuleOrigin,
    val parts: List<ModulePart>,
) {
    val fragments = mutableListOf<Fragment>()
    val tasksFromPlugins = mutableListOf<TaskFromPluginDescription>()
    /** What the frontend reported reading the module's files. */
    var problems: List<BuildProblem> = emptyList()
    override fun toString() = "AmperModule($userReadableName)"
}

/** The module read from [moduleFile]. */
fun Model.getModule(moduleFile: VirtualFile): AmperModule? =
    modules.firstOrNull { (it.source as? AmperModuleFileSource)?.buildFile == moduleFile.toNioPath() }

enum class FragmentDependencyType { REFINE, FRIEND }

/** A link from a fragment to [target]; in `fragmentDependants` the target is the dependant. */
data class FragmentLink(val type: FragmentDependencyType, val target: Fragment)

/**
 * Sources of one platform set of a module. [modifier] is the suffix of its folders and keys:
 * "" or "@jvm".
 */
class Fragment(
    val name: String,
    val module: AmperModule,
    val modifier: String,
    val platforms: Set<Platform>,
    val isTest: Boolean,
    val src: Path,
    val resourcesPath: Path,
    val settings: Settings,
) {
    val fragmentDependencies = mutableListOf<FragmentLink>()
    val fragmentDependants = mutableListOf<FragmentLink>()
    val externalDependencies = mutableListOf<Notation>()
    val generatedSrcRelativeDirs: List<Path> = emptyList()
    val generatedResourcesRelativeDirs: List<Path> = emptyList()
    val generatedClassesRelativeDirs: List<Path> = emptyList()
    override fun toString() = "Fragment(${module.userReadableName}.$name)"
}

sealed interface Notation {
    /** Where the dependency was declared. */
    var trace: Trace?
}

sealed class DefaultScopedNotation(val compile: Boolean, val runtime: Boolean, val exported: Boolean) : Notation {
    override var trace: Trace? = null
}

class LocalModuleDependency(val module: AmperModule, compile: Boolean = true, runtime: Boolean = true, exported: Boolean = false) :
    DefaultScopedNotation(compile, runtime, exported) {
    override fun toString() = "LocalModuleDependency(${module.userReadableName})"
}

class MavenDependency(val coordinates: String, compile: Boolean = true, runtime: Boolean = true, exported: Boolean = false) :
    DefaultScopedNotation(compile, runtime, exported) {
    override fun toString() = "MavenDependency($coordinates)"
}
