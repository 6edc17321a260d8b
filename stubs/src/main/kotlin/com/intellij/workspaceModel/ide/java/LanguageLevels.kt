// Stand-in for the IDE host's language level accessor of a module's Java settings.
package com.intellij.workspaceModel.ide.java

import com.intellij.java.workspace.entities.JavaModuleSettingsEntity
import com.intellij.pom.java.LanguageLevel

var JavaModuleSettingsEntity.Builder.languageLevel: LanguageLevel?
    get() = languageLevelId?.let { LanguageLevel.valueOf(it) }
    set(value) {
        languageLevelId = value?.name
    }
