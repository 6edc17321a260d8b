// Stand-in for the IDE host's modules: each module entity of the project's workspace model is a
// module, found by name or by the files under its content roots.
package com.intellij.openapi.module

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.workspaceModel.ide.toPath

interface Module {
    val name: String
    val project: Project
}

private data class ModuleImpl(override val name: String, override val project: Project) : Module

class ModuleManager(private val project: Project) {
    val modules: Array<Module>
        get() = project.workspaceModel.currentSnapshot.entities(ModuleEntity::class.java).map { ModuleImpl(it.name, project) }.toList().toTypedArray()

    fun findModuleByName(name: String): Module? = ModuleImpl(name, project).takeIf { ModuleId(name) in project.workspaceModel.currentSnapshot }

    companion object {
        @JvmStatic fun getInstance(project: Project): ModuleManager = project.service()
    }
}

object ModuleUtilCore {
    /** The module whose content root is the nearest one holding [file]. */
    @JvmStatic
    fun findModuleForFile(file: VirtualFile, project: Project): Module? {
        val path = file.toNioPath()
        val entity = project.workspaceModel.currentSnapshot.entities(ModuleEntity::class.java)
            .flatMap { module -> module.contentRoots.map { module to it.url.toPath() } }
            .filter { path.startsWith(it.second) }.maxByOrNull { it.second.nameCount }?.first
        return entity?.let { ModuleImpl(it.name, project) }
    }
}

object ModuleUtil {
    @JvmStatic
    fun findModuleForPsiElement(element: PsiElement): Module? =
        ((element as? PsiDirectory)?.virtualFile ?: element.containingFile?.originalFile?.virtualFile)
            ?.let { ModuleUtilCore.findModuleForFile(it, element.project) }
}
