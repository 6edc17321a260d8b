// Stand-in for the IDE host's presentation of a target (its name and icon in popups).
package com.intellij.platform.backend.presentation

import javax.swing.Icon

class TargetPresentation private constructor(val presentableText: String, val icon: Icon?) {
    class Builder internal constructor(private val text: String) {
        private var icon: Icon? = null
        fun icon(icon: Icon?) = apply { this.icon = icon }
        fun presentation() = TargetPresentation(text, icon)
    }

    companion object {
        @JvmStatic fun builder(presentableText: String) = Builder(presentableText)
    }
}
