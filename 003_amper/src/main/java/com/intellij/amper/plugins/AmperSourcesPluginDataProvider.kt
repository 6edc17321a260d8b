package com.intellij.amper.plugins

import com.intellij.amper.getAmperProjectContext
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.amper.plugins.schema.model.PluginData
import java.nio.file.Files
import kotlin.io.path.extension
import kotlin.io.path.isDirectory
import kotlin.io.path.readText

private val TASK_ACTION = Regex("""@TaskAction\s+(?:\w+\s+)*fun\s+(\w+)\s*\(([^)]*)\)""")
private val PARAMETER = Regex("""(?:@\w+\s+)*(\w+)\s*:\s*([\w.<>?, ]+?)\s*(?:=[^,]*)?(?:,|$)""")

/**
 * Reads the plug-ins of the project from their sources: each module of product `jvm/amper-plugin` is a plug-in
 * whose task actions are the functions marked `@TaskAction` in the Kotlin files below its `src`.
 */
class AmperSourcesPluginDataProvider : AmperPluginDataProvider {
    override fun providePluginData(project: Project): List<PluginData> =
        project.getAmperProjectContext()?.pluginsModuleFiles.orEmpty().mapNotNull { providePluginData(project, it) }

    override fun providePluginData(project: Project, pluginModuleFile: VirtualFile): PluginData? {
        val dir = pluginModuleFile.parent?.toNioPath() ?: return null
        val sources = dir.resolve("src").takeIf { it.isDirectory() } ?: return null
        val actions = Files.walk(sources).use { paths -> paths.filter { it.extension == "kt" }.sorted().toList() }.flatMap { source ->
            val text = source.readText()
            TASK_ACTION.findAll(text).map { action ->
                val parameters = action.groups[2]!!
                PluginData.TaskAction(action.groupValues[1], PARAMETER.findAll(parameters.value).map {
                    PluginData.Parameter(it.groupValues[1], it.groupValues[2], source, parameters.range.first + it.groups[1]!!.range.first)
                }.toList())
            }.toList()
        }
        return PluginData(dir.fileName.toString(), actions)
    }

    /** The sources are read anew each time. */
    override fun getModificationTrackers(project: Project): List<ModificationTracker> = listOf(ModificationTracker.EVER_CHANGED)
}
