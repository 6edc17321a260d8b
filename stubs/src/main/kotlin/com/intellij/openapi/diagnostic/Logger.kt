// Stand-in for the IDE host's logger: warnings and errors go to stderr, debug and info only when
// the system property "amper.log.debug" is set.
package com.intellij.openapi.diagnostic

import java.util.concurrent.CancellationException

/** Exceptions that steer control flow and must never be logged. */
interface ControlFlowException

open class Logger(private val category: String) {
    open val isDebugEnabled: Boolean get() = System.getProperty("amper.log.debug") != null

    fun debug(message: String?) { if (isDebugEnabled) System.err.println("DEBUG [$category] $message") }
    fun debug(message: String?, t: Throwable?) { debug(message); if (isDebugEnabled) t?.printStackTrace() }
    fun info(message: String?) { if (isDebugEnabled) System.err.println("INFO [$category] $message") }
    fun info(message: String?, t: Throwable?) { info(message); if (isDebugEnabled) t?.printStackTrace() }
    fun warn(message: String?) = System.err.println("WARN [$category] $message")
    fun warn(t: Throwable) = warn(t.toString(), t)
    fun warn(message: String?, t: Throwable?) {
        warn(message)
        if (isDebugEnabled) t?.printStackTrace()
    }
    fun error(message: String?) = System.err.println("ERROR [$category] $message")
    fun error(t: Throwable) = error(t.toString(), t)
    fun error(message: String?, t: Throwable?) {
        error(message)
        t?.printStackTrace()
    }
    fun error(message: String?, vararg details: String) = error(message + details.joinToString(prefix = " ", separator = " "))

    fun assertTrue(value: Boolean, message: Any? = null): Boolean {
        if (!value) error("Assertion failed" + (message?.let { ": $it" } ?: ""))
        return value
    }

    companion object {
        @JvmStatic
        fun getInstance(category: String): Logger = Logger(category)

        @JvmStatic
        fun getInstance(cls: Class<*>): Logger = Logger("#" + cls.name)

        /** Cancellation and control-flow exceptions are rethrown rather than logged. */
        @JvmStatic
        fun shouldRethrow(t: Throwable): Boolean = t is ControlFlowException || t is CancellationException
    }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

/** The logger of the calling file. */
@Suppress("NOTHING_TO_INLINE")
inline fun fileLogger(): Logger = Logger.getInstance(java.lang.invoke.MethodHandles.lookup().lookupClass())

fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()
