// Stand-in for the IDE host's completion auto-popup: typing handlers ask it to open completion in an editor.
package com.intellij.codeInsight

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

class AutoPopupController {
    /** The editors completion is to open in, in the order asked. */
    val scheduled = mutableListOf<Editor>()

    fun scheduleAutoPopup(editor: Editor) {
        scheduled += editor
    }

    companion object {
        @JvmStatic fun getInstance(project: Project): AutoPopupController = project.service()
    }
}
