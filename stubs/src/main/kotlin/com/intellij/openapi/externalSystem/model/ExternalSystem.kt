// Stand-in for the IDE host's external-system model: system ids, task types and sync tasks.
package com.intellij.openapi.externalSystem.model

class ProjectSystemId(val id: String, val readableName: String = id) {
    override fun equals(other: Any?) = other is ProjectSystemId && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = id
}
