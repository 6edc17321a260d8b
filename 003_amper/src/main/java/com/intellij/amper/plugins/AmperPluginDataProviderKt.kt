@file:JvmName("AmperPluginDataProviderKt")

package com.intellij.amper.plugins

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.amper.plugins.schema.model.PluginData

fun List<AmperPluginDataProvider>.getPluginData(project: Project): List<PluginData> {
    // When several providers report the same plugin id, the first provider's entry is kept.
    return flatMap { it.providePluginData(project) }.distinctBy { it.id }
}

fun List<AmperPluginDataProvider>.getPluginData(project: Project, pluginModuleFile: VirtualFile): PluginData? {
    // Null if no provider knows the file.
    return firstNotNullOfOrNull { it.providePluginData(project, pluginModuleFile) }
}

fun List<AmperPluginDataProvider>.getModificationTrackers(project: Project): Array<ModificationTracker> {
    return flatMap { it.getModificationTrackers(project) }.toTypedArray()
}
