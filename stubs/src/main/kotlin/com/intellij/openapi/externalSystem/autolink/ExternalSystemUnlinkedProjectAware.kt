// Stand-in for the IDE host's auto-link extension point: a build system tells which files in a
// project not yet linked are its build files, how to link and unlink them, and reports linked paths.
package com.intellij.openapi.externalSystem.autolink

import com.intellij.openapi.Disposable
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

interface ExternalSystemProjectLinkListener {
    fun onProjectLinked(externalProjectPath: String) {}
    fun onProjectUnlinked(externalProjectPath: String) {}
}

interface ExternalSystemUnlinkedProjectAware {
    val systemId: ProjectSystemId
    fun buildFileExtensions(): Array<String>
    fun isBuildFile(project: Project, buildFile: VirtualFile): Boolean
    fun isLinkedProject(project: Project, externalProjectPath: String): Boolean
    fun subscribe(project: Project, listener: ExternalSystemProjectLinkListener, parentDisposable: Disposable)
    suspend fun linkAndLoadProjectAsync(project: Project, externalProjectPath: String)
    suspend fun unlinkProject(project: Project, externalProjectPath: String)

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<ExternalSystemUnlinkedProjectAware>("com.intellij.externalSystemUnlinkedProjectAware")
    }
}
