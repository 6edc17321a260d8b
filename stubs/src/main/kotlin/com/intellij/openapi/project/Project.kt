// Stand-in for the IDE host's project: a directory with its project-level services, message bus
// and the list of open projects.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.ComponentManagerImpl
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

interface Project : ComponentManager, UserDataHolder {
    val name: String
    val basePath: String?
    val isDefault: Boolean
    val isOpen: Boolean
    val baseDir: VirtualFile?
    val projectFilePath: String?
}

class ProjectImpl(val root: Path) : ComponentManagerImpl(), Project,
    UserDataHolder by UserDataHolderBase() {
    override val name: String = root.fileName?.toString() ?: root.toString()
    override val basePath: String = root.toString().replace('\\', '/')
    override val isDefault: Boolean = false
    override var isOpen: Boolean = false
        internal set
    override val baseDir: VirtualFile? get() = LocalFileSystem.getInstance().findFileByNioFile(root)
    override val projectFilePath: String get() = "$basePath/.idea/misc.xml"
    override fun toString() = "Project(name=$name, basePath=$basePath)"
}

interface ProjectManagerListener {
    fun projectOpened(project: Project) {}
    fun projectClosed(project: Project) {}
}

/** What to do while a project opens; [beforeOpen] may refuse the opening by returning false. */
class OpenProjectTask(
    val forceOpenInNewFrame: Boolean = false,
    val projectToClose: Project? = null,
    val isNewProject: Boolean = false,
    val beforeOpen: (suspend (Project) -> Boolean)? = null,
)

/** Marker for things that work while indexes are being built. */
interface DumbAware

abstract class DumbAwareAction(text: String? = null) : com.intellij.openapi.actionSystem.AnAction(text), DumbAware

/** The stand-in never builds indexes, so the project is always smart. */
suspend fun Project.waitForSmartMode() {}

@JvmName("waitForSmartModeOf")
suspend fun waitForSmartMode(project: Project) = project.waitForSmartMode()
