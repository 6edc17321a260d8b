// Stand-in for the IDE host's description of an external-system project refresh.
package com.intellij.openapi.externalSystem.importing

import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.project.Project

class ImportSpecBuilder(val project: Project, val systemId: ProjectSystemId)
