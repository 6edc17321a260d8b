// Stand-in for the IDE host's project view: a node for a file, its presentation (coloured text
// fragments and a location string) and the decorators that change the presentation.
package com.intellij.ide.projectView

import com.intellij.ide.util.treeView.PresentableNodeDescriptor.ColoredFragment
import com.intellij.openapi.extensions.ProjectExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class ProjectViewNode<Value>(val project: Project) {
    abstract val virtualFile: VirtualFile?
}

class PresentationData(var presentableText: String?, private var locationString: String? = null) {
    val coloredText = mutableListOf<ColoredFragment>()

    fun clearText() = coloredText.clear()
    fun addText(fragment: ColoredFragment) { coloredText += fragment }
    fun getLocationString(): String? = locationString
    fun setLocationString(text: String?) { locationString = text }
}

interface ProjectViewNodeDecorator {
    fun decorate(node: ProjectViewNode<*>?, data: PresentationData?)

    companion object {
        @JvmField
        val EP_NAME = ProjectExtensionPointName<ProjectViewNodeDecorator>("com.intellij.projectViewNodeDecorator")
    }
}
