// Stand-in for the IDE host's message bus: topics, connections and synchronous publishers.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
    override fun toString() = displayName

    companion object {
        @JvmStatic
        fun <L : Any> create(displayName: String, listenerClass: Class<L>): Topic<L> = Topic(displayName, listenerClass)
    }
}

interface MessageBusConnection : Disposable {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L)
    fun disconnect()
}

class MessageBus {
    private val connections = CopyOnWriteArrayList<Connection>()

    fun connect(): MessageBusConnection = Connection().also { connections += it }

    fun connect(parentDisposable: Disposable): MessageBusConnection =
        connect().also { Disposer.register(parentDisposable, it) }

    /** Returns a publisher that calls every handler subscribed to [topic], in subscription order. */
    fun <L : Any> syncPublisher(topic: Topic<L>): L {
        val proxy = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            if (method.declaringClass == Any::class.java) return@newProxyInstance when (method.name) {
                "toString" -> "publisher of $topic"
                "hashCode" -> System.identityHashCode(topic)
                else -> false
            }
            // Only the handlers connected to this bus are called, first by the order their
            // connections were made and then by subscription order. The IDE's message bus also
            // broadcasts a topic to child buses, for example from the application's bus to the
            // projects' buses, but this stub has no child buses.
            for (handler in connections.flatMap { it.handlers(topic) }) {
                try {
                    method.invoke(handler, *(args ?: emptyArray()))
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
            null
        }
        return topic.listenerClass.cast(proxy)
    }

    private inner class Connection : MessageBusConnection {
        private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

        fun handlers(topic: Topic<*>): List<Any> = subscriptions.filter { it.first == topic }.map { it.second }

        override fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
            subscriptions += topic to handler
        }

        override fun disconnect() {
            connections.remove(this)
        }

        override fun dispose() = disconnect()
    }
}
