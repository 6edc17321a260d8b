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
    var isExpired = false
        private set

    fun addAction(action: NotificationAction): Notification = apply { actions += action }
    fun expire() { isExpired = true }
    fun notify(project: Project?) = NotificationsManager.getNotificationsManager().showNotification(this, project)
}

class NotificationGroup(val displayId: String) {
    fun createNotification(content: String, type: NotificationType) = Notification(displayId, content, type)
    fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, title, content, type)
}

object NotificationGroupManager {
    @JvmStatic fun getInstance() = this
    fun getNotificationGroup(groupId: String) = NotificationGroup(groupId)
}

open class NotificationsManager {
    val shown = mutableListOf<Notification>()

    fun showNotification(notification: Notification, project: Project?) {
        shown += notification
        println("[notification] ${notification.title} ${notification.content}".trimEnd())
    }

    companion object {
        private val instance = NotificationsManager()
        @JvmStatic fun getNotificationsManager() = instance
    }
}
