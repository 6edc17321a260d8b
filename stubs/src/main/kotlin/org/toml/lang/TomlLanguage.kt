// Stand-in for the IDE host's TOML plug-in: the language.
package org.toml.lang

import com.intellij.lang.Language

object TomlLanguage : Language("TOML")
