// Stand-in for Gradle's tooling API: cancellation of Gradle operations.
package org.gradle.tooling

object GradleConnector {
    @JvmStatic fun newCancellationTokenSource() = CancellationTokenSource()
}

class CancellationTokenSource {
    private val token = CancellationToken()

    fun token() = token
    fun cancel() {
        token.isCancellationRequested = true
    }
}

class CancellationToken {
    var isCancellationRequested = false
        internal set
}
