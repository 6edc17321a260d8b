/*
 * Connects Amper to the IDE's external-system auto-link support. It recognises Amper build files
 * by name and delegates linking and unlinking to AmperOpenProjectProvider. A path counts as linked
 * only when the project is an Amper project whose root equals that path. After each Amper sync, a
 * message-bus listener reads the fragment module paths from the workspace model. It compares them
 * with the previous set and reports each added path as linked and each removed path as unlinked.
 */
package com.intellij.amper.project

import com.intellij.amper.AmperConstants
import com.intellij.amper.project.entities.AmperModelEntity
import com.intellij.amper.project.sync.AmperSyncListener
import com.intellij.amper.project.sync.AmperSyncResult
import com.intellij.amper.project.sync.AmperSyncTaskDescriptor
import com.intellij.openapi.Disposable
import com.intellij.openapi.externalSystem.autolink.ExternalSystemProjectLinkListener
import com.intellij.openapi.externalSystem.autolink.ExternalSystemUnlinkedProjectAware
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.storage.entities
import com.intellij.util.containers.CollectionFactory
import com.intellij.workspaceModel.ide.toPath

import java.nio.file.Path
import kotlin.io.path.pathString

internal class AmperUnlinkedProjectAware : ExternalSystemUnlinkedProjectAware {
    override val systemId: ProjectSystemId = AmperConstants.systemId
    override fun buildFileExtensions() = arrayOf("yaml", "amper")
    /**
     * Matching is by exact name, so a file such as other.yaml has an accepted extension but is not
     * treated as a build file.
     */
    private val amperFiles = setOf("module.yaml", "project.yaml", "module.amper", "project.amper")
    override fun isBuildFile(project: Project, buildFile: VirtualFile): Boolean {
        return buildFile.name in amperFiles
    }

    override suspend fun linkAndLoadProjectAsync(project: Project, externalProjectPath: String) {
        AmperOpenProjectProvider().linkToExistingProjectAsync(externalProjectPath, project)
    }

    override fun isLinkedProject(project: Project, externalProjectPath: String): Boolean {
        val projectManager = AmperProjectManager.getInstance(project)
        if (!projectManager.isAmperProject) {
            return false
        }
        // Compares Path objects, so the given string must form the same path as projectRoot for
        // the project to count as linked.
        return projectManager.projectRoot == Path.of(externalProjectPath)
    }

    override suspend fun unlinkProject(project: Project, externalProjectPath: String) {
        AmperOpenProjectProvider().unlinkProject(project, externalProjectPath)
    }

    override fun subscribe(project: Project, listener: ExternalSystemProjectLinkListener, parentDisposable: Disposable) {
        // Reports linked/unlinked project paths after each sync
        project.messageBus.connect(parentDisposable).subscribe(AmperSyncListener.TOPIC, UnlinkedProjectAwareAmperSyncListener(project, listener))
    }

    private class UnlinkedProjectAwareAmperSyncListener(
        private val project: Project,
        private val listener: ExternalSystemProjectLinkListener
    ) : AmperSyncListener {
        /**
         * The set is captured when the listener is created, so the first sync reports only changes
         * made since subscription.
         */
        var currentProjectPaths = calculateAmperProjectPaths()
        override fun syncFinished(task: AmperSyncTaskDescriptor, result: AmperSyncResult) {
            val newProjectPaths = calculateAmperProjectPaths()
            // Example: with the old set {a, b} and the new set {b, c}, c is reported as linked, a
            // as unlinked, and {b, c} becomes the current set.
            newProjectPaths.filter { it !in currentProjectPaths }.forEach { listener.onProjectLinked(it) }
            currentProjectPaths.filter { it !in newProjectPaths }.forEach { listener.onProjectUnlinked(it) }
            currentProjectPaths = newProjectPaths
        }

        /**
         * Reads only the first AmperModelEntity in the snapshot and gathers the module URL of each
         * fragment as a path string, skipping fragments without one. The strings go into a
         * file-path set, so duplicates collapse, and the result is an empty set when no model
         * entity exists.
         */
        private fun calculateAmperProjectPaths(): Set<String> {
            return WorkspaceModel.getInstance(project).currentSnapshot.entities<AmperModelEntity>()
                .firstOrNull()?.model?.modules?.flatMap { it.fragments }?.mapNotNull { it.moduleUrl?.toPath()?.pathString }?.toCollection(
                    CollectionFactory.createFilePathSet()
                )
                ?: emptySet()
        }

    }

}
