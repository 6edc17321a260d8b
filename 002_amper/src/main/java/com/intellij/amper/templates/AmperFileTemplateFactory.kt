/*
 * Registers an Amper template group with the IDE's file templates, holding a single JVM
 * application module YAML template shown under a localized title.
 */
package com.intellij.amper.templates

import com.intellij.amper.AmperBundle
import com.intellij.amper.icons.AmperIcons
import com.intellij.ide.fileTemplates.FileTemplateDescriptor
import com.intellij.ide.fileTemplates.FileTemplateGroupDescriptor
import com.intellij.ide.fileTemplates.FileTemplateGroupDescriptorFactory
import javax.swing.Icon

internal class AmperFileTemplateFactory : FileTemplateGroupDescriptorFactory {
    /**
     * The group and its one template use the same Amper icon, and both titles are looked up in
     * AmperBundle.
     */
    override fun getFileTemplatesDescriptor(): FileTemplateGroupDescriptor =
        FileTemplateGroupDescriptor(
            AmperBundle.message("amper.template.group.name"),
            AmperIcons.FileType,
            createDescriptor(
                displayName = AmperBundle.message("jvm.app.module.yaml.template.group.name"),
                fileName = JVM_APP_MODULE_YAML_TEMPLATE_NAME,
                icon = AmperIcons.FileType,
            ),
        )
}

/**
 * Name of the template file registered in the group.
 */
const val JVM_APP_MODULE_YAML_TEMPLATE_NAME: String = "jvm.app.module.yaml"

private fun createDescriptor(displayName: String, fileName: String, icon: Icon): FileTemplateDescriptor =
    object : FileTemplateDescriptor(fileName, icon) {
        // Returns the captured localized title instead of the descriptor's default display name.
        override fun getDisplayName(): String = displayName
    }
