/*
 * Defines an extension point through which providers supply plugin schema data for a project, with
 * list helpers that merge what every registered provider returns.
 */
package com.intellij.amper.plugins

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.amper.plugins.schema.model.PluginData

interface AmperPluginDataProvider {

    fun providePluginData(project: Project): List<PluginData>

    fun providePluginData(project: Project, pluginModuleFile: VirtualFile): PluginData?

    fun getModificationTrackers(project: Project): List<ModificationTracker>

    companion object {

        val EP_NAME: ExtensionPointName<AmperPluginDataProvider> = ExtensionPointName.create("com.intellij.amper.pluginDataProvider")
    }
}

fun List<AmperPluginDataProvider>.getPluginData(project: Project): List<PluginData> {
    // Joins all providers' results in list order; when two entries share an id, only the first one
    // seen is kept.
    return flatMap { it.providePluginData(project) }.distinctBy { it.id }
}

fun List<AmperPluginDataProvider>.getPluginData(project: Project, pluginModuleFile: VirtualFile): PluginData? {
    // Providers are asked in list order and the first non-null answer wins, so later providers are
    // never queried.
    return firstNotNullOfOrNull { it.providePluginData(project, pluginModuleFile) }
}

fun List<AmperPluginDataProvider>.getModificationTrackers(project: Project): Array<ModificationTracker> {
    return flatMap { it.getModificationTrackers(project) }.toTypedArray()
}
