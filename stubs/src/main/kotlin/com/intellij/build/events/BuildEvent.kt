// Stand-in for the IDE host's build events: what a build reports to the build tool window.
package com.intellij.build.events

abstract class BuildEvent(val id: Any, val parentId: Any?, val message: String)

interface EventResult
