package com.intellij.amper.plugins

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.amper.plugins.schema.model.PluginData

interface AmperPluginDataProvider {

    fun providePluginData(project: Project): List<PluginData>

    /**
     * Returns null when this provider has no data for the file; callers then try the next
     * provider.
     */
    fun providePluginData(project: Project, pluginModuleFile: VirtualFile): PluginData?

    fun getModificationTrackers(project: Project): List<ModificationTracker>

    companion object {

        val EP_NAME: ExtensionPointName<AmperPluginDataProvider> = ExtensionPointName.create("com.intellij.amper.pluginDataProvider")
    }
}
