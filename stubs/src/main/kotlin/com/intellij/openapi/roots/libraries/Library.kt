// Stand-in for the IDE host's libraries: the project library table holds one library per library
// entity of the workspace model's project table.
package com.intellij.openapi.roots.libraries

import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.LibraryId
import com.intellij.platform.workspace.jps.entities.LibraryTableId

interface Library {
    val name: String?
}

class LibraryTable(private val project: Project) {
    fun getLibraryByName(name: String): Library? =
        if (LibraryId(name, LibraryTableId.ProjectLibraryTableId) in project.workspaceModel.currentSnapshot) object : Library {
            override val name = name
        } else null
}

object LibraryTablesRegistrar {
    @JvmStatic fun getInstance() = this

    fun getLibraryTable(project: Project) = LibraryTable(project)
}
