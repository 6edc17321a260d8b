// Stand-in for the build tool's frontend library: builds the project model from the module files.
package org.jetbrains.amper.frontend.aomBuilder

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import org.jetbrains.amper.frontend.AmperModule
import org.jetbrains.amper.frontend.AmperModuleFileSource
import org.jetbrains.amper.frontend.DefaultScopedNotation
import org.jetbrains.amper.frontend.Fragment
import org.jetbrains.amper.frontend.FragmentDependencyType
import org.jetbrains.amper.frontend.FragmentLink
import org.jetbrains.amper.frontend.LocalModuleDependency
import org.jetbrains.amper.frontend.MavenDependency
import org.jetbrains.amper.frontend.Model
import org.jetbrains.amper.frontend.ModuleOrigin
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.amper.frontend.RepositoriesModulePart
import org.jetbrains.amper.frontend.TraceablePath
import org.jetbrains.amper.frontend.VersionCatalog
import org.jetbrains.amper.frontend.builtInCatalog
import org.jetbrains.amper.frontend.normalizedAlias
import org.jetbrains.amper.frontend.plus
import org.jetbrains.amper.frontend.readVersionCatalog
import org.jetbrains.amper.frontend.api.PsiTrace
import org.jetbrains.amper.frontend.isDescendantOf
import org.jetbrains.amper.frontend.messages.PsiBuildProblemSource
import org.jetbrains.amper.frontend.project.AmperProjectContext
import org.jetbrains.amper.frontend.project.moduleFileNames
import org.jetbrains.amper.frontend.schema.ProductType
import org.jetbrains.amper.plugins.schema.model.PluginData
import org.jetbrains.amper.problems.reporting.BuildProblem
import org.jetbrains.amper.problems.reporting.FileBuildProblemSource
import org.jetbrains.amper.problems.reporting.Level
import org.jetbrains.amper.problems.reporting.ProblemReporter
import org.jetbrains.amper.problems.reporting.SimpleBuildProblem
import java.nio.file.Path
import kotlin.io.path.exists

/** Reads every module of [projectContext]; modules that cannot be read are reported and left out. */
context(problemReporter: ProblemReporter)
/**
 * pluginData is never read in this stub, so the settings of a project's plugins add nothing to the
 * model, whereas the tool uses this data to read those settings from module files.
 */
fun readProjectModel(projectContext: AmperProjectContext, pluginData: List<PluginData>): Model {
    val root = projectContext.projectRootDir.toNioPath()
    val read = projectContext.amperModuleFiles.mapNotNull { ModuleReader(projectContext, it, problemReporter).read() }
    val modules = read.map { it.module }
    val catalog by lazy { readVersionCatalog(projectContext.project, projectContext.projectRootDir) }
    read.forEach { it.addDependencies(modules) { fragment -> builtInCatalog(fragment.settings.compose) + catalog } }
    return Model(root, modules)
}

internal fun report(reporter: ProblemReporter, id: String, psi: PsiElement, message: String, level: Level = Level.Error) =
    reporter.reportMessage(SimpleBuildProblem(id, PsiBuildProblemSource(psi), message, level))

private val KNOWN_KEYS = setOf("product", "apply", "aliases", "dependencies", "test-dependencies", "settings", "test-settings", "repositories", "layout", "tasks", "plugins")

private class ModuleReader(val context: AmperProjectContext, val file: VirtualFile, outer: ProblemReporter) {
    val found = mutableListOf<BuildProblem>()
    val reporter = ProblemReporter { outer.reportMessage(it); found += it }
    val dir: Path = file.toNioPath().parent
    lateinit var module: AmperModule
    lateinit var tree: TreeObject
    lateinit var leaves: Set<Platform>

    fun read(): ModuleReader? {
        val psiFile = file.toPsiFile(context.project)
        val fileTree = psiFile?.let { readTree(it, reporter) }
        if (fileTree !is TreeObject) {
            reporter.reportMessage(SimpleBuildProblem("module.file.unreadable",
                psiFile?.let(::PsiBuildProblemSource) ?: FileBuildProblemSource(file.toNioPath()), "The module file ${file.name} cannot be read"))
            return null
        }
        fileTree.properties.filter { it.name.substringBefore('@') !in KNOWN_KEYS }
            .forEach { report(reporter, "unknown.property", it.namePsi, "Unknown property '${it.name}'", Level.Warning) }
        val templates = appliedTemplates(fileTree, dir, context.projectRootDir.fileSystem).mapNotNull { (item, path, templateFile) ->
            val template = templateFile?.readTree(context.project, reporter)
            if (template !is TreeObject) report(reporter, "unresolved.template", item.psi, "The template '${item.text}' cannot be found or read")
            if (!path.fileName.toString().endsWith(".module-template.yaml") && !path.fileName.toString().endsWith(".module-template.amper"))
                report(reporter, "template.name.without.postfix", item.psi, "A template file name must end with .module-template.yaml or .module-template.amper", Level.Warning)
            (template as? TreeObject)?.let { TraceablePath(path, PsiTrace(item.psi)) to it }
        }
        val base = templates.map { it.second }.reduceOrNull { a, b -> merge(a, b, concatLists = true) as TreeObject }
        if (base != null) fileTree.properties.filter { it.name.startsWith("settings") }.forEach { reportRedundant(base[it.name], it) }
        tree = base?.let { merge(it, fileTree, concatLists = true) as TreeObject } ?: fileTree

        val productNode = fileTree["product"]
        val product = productNode as? TreeObject
        val typeNode = if (product != null) product["type"] else productNode
        // `.amper` files may name an application type as a reference, e.g. `jvmApp` for `jvm/app`.
        val type = (typeNode as? TreeScalar)?.let { ProductType.get(it.text) ?: ProductType.get(it.text.removeSuffix("App") + "/app") }
        if (type == null) {
            if (typeNode == null) report(reporter, "product.not.defined", productNode?.psi ?: psiFile!!, "The module has no product type")
            else report(reporter, "unknown.product.type", typeNode.psi, "Unknown product type; expected one of ${ProductType.entries.joinToString { it.value }}")
            return null
        }
        val platformItems = (product?.get("platforms") as? TreeList)?.items.orEmpty().filterIsInstance<TreeScalar>()
        leaves = platformItems.flatMap { item ->
            val platform = Platform.get(item.text)
            if (platform == null || platform.leaves.none { it in type.supportedPlatforms }) {
                report(reporter, "unknown.platform", item.psi, "'${item.text}' is not a platform of the product type ${type.value}")
            }
            platform?.leaves?.filter { it in type.supportedPlatforms }.orEmpty()
        }.toSet().ifEmpty { type.defaultPlatforms.orEmpty() }
        if (leaves.isEmpty()) {
            report(reporter, "product.type.does.not.have.default.platforms", typeNode!!.psi, "The product type ${type.value} needs its platforms listed")
            return null
        }
        module = AmperModule(dir.fileName.toString(), type, AmperModuleFileSource(file.toNioPath()),
            ModuleOrigin(templates.map { it.first }.takeIf { fileTree["apply"] != null }), listOf(RepositoriesModulePart(repositories())))
        module.problems = found
        qualified("settings").mapNotNull { it.first.value as? TreeObject }.forEach { reportSettingsProblems(it, dir, reporter) }
        createFragments()
        return this
    }

    // Each repository gives only a url and an optional id here, so any credentials, resolve or
    // publish options written on a repository are ignored, unlike the tool, which reads them into
    // the repository it builds.
    private fun repositories() = listOf(
        RepositoriesModulePart.Repository("maven-central", "https://repo1.maven.org/maven2"),
        RepositoriesModulePart.Repository("google", "https://maven.google.com"),
    ) + (tree["repositories"] as? TreeList)?.items.orEmpty().mapNotNull { item ->
        val url = (item as? TreeScalar)?.text ?: (item as? TreeObject)?.scalar("url") ?: return@mapNotNull null
        RepositoriesModulePart.Repository((item as? TreeObject)?.scalar("id") ?: url, url)
    }

    /** A setting the module file writes as the templates already set it. */
    private fun reportRedundant(base: TreeNode?, over: TreeProperty) {
        val value = over.value
        if (value is TreeObject && base is TreeObject) value.properties.forEach { reportRedundant(base[it.name], it) }
        else if (value is TreeScalar && base is TreeScalar && value.text == base.text)
            report(reporter, "setting.value.overrides.nothing", over.psi, "The value is the same as the one the templates set", Level.WeakWarning)
    }

    private val qualifiedCache = HashMap<String, List<Pair<TreeProperty, Set<Platform>>>>()

    /** The keys `prefix` and `prefix@platform` (e.g. `dependencies@ios`) with the leaves they address. */
    private fun qualified(prefix: String) = qualifiedCache.getOrPut(prefix) { tree.properties.filter { it.name.substringBefore('@') == prefix }.mapNotNull { p ->
        val qualifier = p.name.substringAfter('@', "")
        if (qualifier.isEmpty()) return@mapNotNull p to leaves
        val addressed = Platform.get(qualifier)?.leaves?.intersect(leaves).orEmpty()
        if (addressed.isEmpty()) report(reporter, "unknown.platform", p.namePsi, "'$qualifier' is not a platform of this module")
        addressed.takeIf { it.isNotEmpty() }?.let { p to it }
    } }

    private fun createFragments() {
        val sets = LinkedHashMap<Set<Platform>, String>()
        if (leaves.size == 1) sets[leaves] = leaves.single().pretty else {
            sets[leaves] = "common"
            Platform.entries.filter { !it.isLeaf && it != Platform.COMMON }.forEach { group ->
                val set = group.leaves.intersect(leaves)
                if (set.size >= 2 && set != leaves) sets[set] = group.pretty
            }
            leaves.forEach { sets[setOf(it)] = it.pretty }
        }
        for (isTest in listOf(false, true)) {
            val created = sets.map { (set, name) ->
                val modifier = if (leaves.size == 1 || set == leaves) "" else "@$name"
                val settingsTree = qualified("settings").filter { set.all { p -> p in it.second } }.sortedByDescending { it.second.size }
                    .mapNotNull { it.first.value }.fold(null as TreeNode?) { base, over -> merge(base, over, concatLists = false) }
                Fragment(if (isTest) name + "Test" else name, module, modifier, set, isTest,
                    dir.resolve((if (isTest) "test" else "src") + modifier), dir.resolve((if (isTest) "testResources" else "resources") + modifier),
                    readSettings(settingsTree as? TreeObject))
            }
            created.forEach { fragment ->
                created.filter { it.platforms.size > fragment.platforms.size && it.platforms.containsAll(fragment.platforms) }.minByOrNull { it.platforms.size }
                    ?.let { link(fragment, it, FragmentDependencyType.REFINE) }
                if (isTest) link(fragment, module.fragments.first { !it.isTest && it.platforms == fragment.platforms }, FragmentDependencyType.FRIEND)
            }
            module.fragments += created
        }
    }

    private fun link(from: Fragment, to: Fragment, type: FragmentDependencyType) {
        from.fragmentDependencies += FragmentLink(type, to)
        to.fragmentDependants += FragmentLink(type, from)
    }

    fun addDependencies(modules: List<AmperModule>, catalog: (Fragment) -> VersionCatalog) {
        for (isTest in listOf(false, true)) {
            for ((property, set) in qualified(if (isTest) "test-dependencies" else "dependencies")) {
                val fragment = module.fragments.first { it.isTest == isTest && it.platforms == set }
                val items = (property.value as? TreeList)?.items.orEmpty()
                val fragmentCatalog by lazy { catalog(fragment) }
                fragment.externalDependencies += items.mapNotNull { readDependency(it, modules, fragmentCatalog) }.onEach { notation ->
                    val missing = set - (notation as? LocalModuleDependency)?.module?.fragments?.flatMap { it.platforms }.orEmpty().toSet()
                    if (notation is LocalModuleDependency && missing.isNotEmpty()) report(reporter, "module.dependency.doesnt.have.needed.platforms",
                        (notation.trace as PsiTrace).psiElement, "The module ${notation.module.userReadableName} does not support ${missing.joinToString { it.pretty }}")
                }
            }
        }
    }

    /** `../lib`, `group:artifact:version` or `$libs.alias`, alone or as the key of `exported` / `{ exported, scope }`. */
    private fun readDependency(item: TreeNode, modules: List<AmperModule>, catalog: VersionCatalog): DefaultScopedNotation? {
        val property = (item as? TreeObject)?.properties?.singleOrNull()
        val psi = property?.namePsi ?: item.psi
        val text = property?.name ?: (item as? TreeScalar)?.text ?: return null.also { report(reporter, "dependency.invalid", item.psi, "A dependency must be a path, coordinates or a catalog reference") }
        val options = property?.value
        val flags = (options as? TreeObject)?.let { listOfNotNull(it.scalar("scope"), "exported".takeIf { _ -> it.scalar("exported") == "true" }) }
            ?: listOfNotNull((options as? TreeScalar)?.text)
        val scope = flags.firstOrNull { it != "exported" } ?: "all"
        if (scope !in setOf("all", "compile", "compile-only", "runtime", "runtime-only")) report(reporter, "dependency.scope.unknown", options!!.psi, "Unknown scope '$scope'")
        val compile = !scope.startsWith("runtime")
        val runtime = !scope.startsWith("compile")
        val exported = "exported" in flags
        val notation = when {
            text.startsWith(".") || text.startsWith("/") -> {
                // Relative to the file that says it: the module file, or a template it applies.
                val path = (psi.containingFile?.virtualFile?.parent?.toNioPath() ?: dir).resolve(text).normalize()
                val target = modules.firstOrNull { it.source.moduleDir == path }
                if (target == null) {
                    val message = when {
                        moduleFileNames.any { path.resolve(it).exists() } -> "The module '$text' is not part of the project"
                        path.exists() -> "The directory '$text' has no module file (${moduleFileNames.joinToString(" or ")})"
                        else -> "The module '$text' cannot be found"
                    }
                    return null.also { report(reporter, "unresolved.module.dependency", psi, message) }
                }
                LocalModuleDependency(target, compile, runtime, exported)
            }
            text.startsWith("$") -> {
                val coordinates = catalog.findInCatalog(text.removePrefix("$").normalizedAlias())?.value
                    ?: return null.also { report(reporter, "no.catalog.value", psi, "No catalog entry '$text'") }
                MavenDependency(coordinates, compile, runtime, exported)
            }
            else -> MavenDependency(text, compile, runtime, exported)
        }
        return notation.also { it.trace = PsiTrace(psi) }
    }
}

/**
 * [over] on top of [base]: objects merge key by key, lists are joined when [concatLists] (only at
 * the top level: dependencies, repositories) and replaced otherwise, scalars are replaced.
 */
private fun merge(base: TreeNode?, over: TreeNode?, concatLists: Boolean): TreeNode? = when {
    base == null -> over
    over == null -> base
    base is TreeObject && over is TreeObject -> {
        val names = (base.properties + over.properties).map { it.name }.distinct()
        TreeObject(over.psi, names.map { name ->
            val a = base.properties.lastOrNull { it.name == name }
            val b = over.properties.lastOrNull { it.name == name }
            (b ?: a)!!.let { TreeProperty(name, it.namePsi, it.psi, merge(a?.value, b?.value, concatLists && !name.startsWith("settings"))) }
        })
    }
    concatLists && base is TreeList && over is TreeList -> TreeList(over.psi, base.items + over.items)
    else -> over
}
