/*
 * Restyles directory nodes in the project view of an Amper project. A directory holding
 * module.yaml or module.amper shows its name in bold. A directory that is the source of an
 * AmperFragmentEntity in the current workspace snapshot shows its name in plain text, with the
 * location string removed. Files, and every node of a non-Amper project, keep the platform's
 * default presentation.
 */
package com.intellij.amper.project

import com.intellij.amper.project.entities.AmperFragmentEntity
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ProjectViewNodeDecorator
import com.intellij.ide.util.treeView.PresentableNodeDescriptor
import com.intellij.platform.backend.workspace.virtualFile
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.ui.SimpleTextAttributes

class AmperProjectViewNodeDecorator : ProjectViewNodeDecorator {
    override fun decorate(node: ProjectViewNode<*>?, data: PresentationData?) {
        node?.virtualFile?.let { file ->
            if (!file.isDirectory) return

            val project = node.project
            val amperProjectManager = AmperProjectManager.getInstance(project)
            if (!amperProjectManager.isAmperProject) return

            // Either build file marks a module root, and this check takes priority over the
            // workspace-fragment styling below.
            val isAmperModuleNode = file.findChild("module.yaml") != null
                    || file.findChild("module.amper") != null

            // Collects only those entities whose source URL resolves to this exact directory.
            val entities = project.workspaceModel.currentSnapshot.entitiesBySource {
                it.virtualFileUrl?.virtualFile == file
            }
            val isInWorkspace = entities.any { it is AmperFragmentEntity }

            if (isAmperModuleNode) {
                data?.clearText()
                data?.addText(PresentableNodeDescriptor.ColoredFragment(file.name, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES))
            } else if (isInWorkspace) {
                data?.clearText()
                data?.addText(PresentableNodeDescriptor.ColoredFragment(file.name, SimpleTextAttributes.REGULAR_ATTRIBUTES))
                // Clearing the location hides the extra path hint that the view would otherwise
                // append after the name.
                data?.setLocationString(null)
            }
        }
    }
}
