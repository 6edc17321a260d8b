// Stand-in for the IDE host's build-view message kinds.
package com.intellij.build.events

interface MessageEvent {
    enum class Kind { ERROR, WARNING, INFO, STATISTICS, SIMPLE }
}
