package com.intellij.amper.run

import com.intellij.amper.externalSystem.AmperExecutionSettings
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Allows customizing the command line items of an Amper execution
 */
interface AmperCommandLineCustomizer {
  /**
   * Implementations change commandLineItems in place; nothing is returned.
   */
  fun customizeCommandLineItems(settings: AmperExecutionSettings, commandLineItems: MutableList<String>)

  companion object {
    // Implementations are registered under this extension point name.
    val EP_NAME = ExtensionPointName.create<AmperCommandLineCustomizer>("com.intellij.amper.amperCommandLineCustomizer")
  }
}
