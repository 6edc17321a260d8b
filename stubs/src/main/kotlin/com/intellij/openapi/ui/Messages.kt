// Stand-in for the IDE host's message dialogs: the dialog is printed and answered on standard input.
package com.intellij.openapi.ui

import javax.swing.Icon

object Messages {
    /**
     * A combo box offering [values] that also takes a typed value: an empty answer takes [initialValue], the end of
     * the input cancels (null).
     */
    @JvmStatic
    fun showEditableChooseDialog(message: String, title: String, icon: Icon?, values: Array<String>, initialValue: String): String? {
        println("$title\n$message")
        values.forEach { println("  $it") }
        print("[$initialValue]: ")
        System.out.flush()
        return readlnOrNull()?.trim()?.ifEmpty { initialValue }
    }
}
