// Stand-in for the IDE host's notifications: shown ones are printed.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR, IDE_UPDATE }

abstract class NotificationAction(val text: String?) {
    abstract fun actionPerformed(e: AnActionEvent, notification: Notification)

    companion object {
        @JvmStatic
        fun createSimpleExpiring(text: String, action: Runnable): NotificationAction = object : NotificationAction(text) {
            override fun actionPerformed(e: AnActionEvent, notification: Notification) {
                action.run()
                notification.expire()
            }
        }
    }
}

open class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    constructor(groupId: String, content: String, type: NotificationType) : this(groupId, "", content, type)

    val actions = mutableListOf<NotificationAction>()

    fun addAction(action: NotificationAction): Notification = apply { actions += action }
    /**
     * Does nothing here, whereas the host marks the notification expired and hides its balloon.
     */
    fun expire() {}
}

open class NotificationsManager {
    fun showNotification(notification: Notification, project: Project?) {
        println("[notification] ${notification.title} ${notification.content}".trimEnd())
    }

    companion object {
        private val instance = NotificationsManager()
        @JvmStatic fun getNotificationsManager() = instance
    }
}
