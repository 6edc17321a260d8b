/*
 * Console progress reporter: each message is printed as it arrives, and at the end the errors
 * collected by the base class are reprinted and turned into a false result.
 */
package com.intellij.amper.project.sync

import com.intellij.amper.AmperProgressReporterBase
import com.intellij.build.events.MessageEvent

/**
 * Prints reported messages to the console; errors go to stderr.
 */
internal class TestProgressReporter : AmperProgressReporterBase() {

    override fun reportStart() {
        // Console reporter doesn't need to report start
    }

    override fun reportMessage(message: String, kind: MessageEvent.Kind) {
        if (kind == MessageEvent.Kind.ERROR) {
            System.err.println(message)
        } else {
            println(message)
        }
    }

    /**
     * Each error prints as "message: description", or just the message when the description is
     * null; returns true only when no errors were recorded.
     */
    override fun finishAndReportResult(): Boolean {
        if (errors.isEmpty()) {
            return true
        }
        errors.forEach { err ->
            val message = buildString {
                append(err.message)
                if (err.description != null) {
                    append(": ")
                    append(err.description)
                }
            }
            System.err.println(message)
        }
        return false
    }

    /**
     * Reports the same outcome as finishing, but without printing anything.
     */
    override fun cancel(): Boolean = errors.isEmpty()
}
