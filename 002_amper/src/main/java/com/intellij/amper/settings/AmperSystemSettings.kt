/*
 * Exposes the advanced setting amper.download.sources as one static Boolean property that reads
 * and writes it directly.
 */
package com.intellij.amper.settings

import com.intellij.openapi.options.advanced.AdvancedSettings

class AmperSystemSettings {
    companion object {
        var isDownloadSources: Boolean
            get() = AdvancedSettings.getBoolean("amper.download.sources")
            set(value) = AdvancedSettings.setBoolean("amper.download.sources", value)
    }
}
