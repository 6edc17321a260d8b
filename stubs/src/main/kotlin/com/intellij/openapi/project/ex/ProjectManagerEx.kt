// Stand-in for the IDE host's project manager: opens a directory as a project and runs the
// start-up activities registered in plugin.xml.
package com.intellij.openapi.project.ex

import com.intellij.openapi.Disposer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.OpenProjectTask
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import java.nio.file.Path
import kotlinx.coroutines.launch

class ProjectManagerEx : ProjectManager() {
    suspend fun openProjectAsync(projectStoreBaseDir: Path, options: OpenProjectTask = OpenProjectTask()): Project? {
        options.projectToClose?.let { closeAndDispose(it) }
        val project = ProjectImpl(projectStoreBaseDir.toAbsolutePath().normalize())
        // projectOpened is published before beforeOpen runs, so listeners hear of a project even
        // when beforeOpen refuses it; the IDE host calls beforeOpen first.
        ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).projectOpened(project)
        if (options.beforeOpen?.invoke(project) == false) {
            Disposer.dispose(project)
            return null
        }
        project.isOpen = true
        projects += project
        for (activity in postStartupActivity.extensionList) {
            project.coroutineScope.launch { activity.execute(project) }
        }
        return project
    }

    companion object {
        private val instance = ProjectManagerEx()
        private val postStartupActivity = ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity")

        @JvmStatic
        fun getInstanceEx(): ProjectManagerEx = instance
    }
}
