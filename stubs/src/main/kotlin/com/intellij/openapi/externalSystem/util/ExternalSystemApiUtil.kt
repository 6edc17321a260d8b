// Stand-in for the IDE host's external systems: their managers (registered as `externalSystemManager`;
// none is here).
package com.intellij.openapi.externalSystem.util

import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface ExternalSystemManager {
    val systemId: ProjectSystemId
    val settingsProvider: com.intellij.util.Function<Project, Any?>
}

object ExternalSystemApiUtil {
    private val managers = ExtensionPointName<ExternalSystemManager>("com.intellij.externalSystemManager")

    @JvmStatic fun getManager(systemId: ProjectSystemId): ExternalSystemManager? = managers.extensionList.firstOrNull { it.systemId == systemId }
}
