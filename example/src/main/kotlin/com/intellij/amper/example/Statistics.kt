// The start, issue 13: usage statistics of a project and the file template groups.
package com.intellij.amper.example

import com.intellij.ide.fileTemplates.FileTemplateGroupDescriptorFactory
import com.intellij.internal.statistic.collectors.fus.fileTypes.FileTypeUsageSchemaDescriptor
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.extensions.PluginDescriptors
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.writeText

/**
 * J11: opens [dir] as a plain project, prints the metrics of the registered project usage collectors
 * (under read access when they ask for it) and the usage schemas its files belong to.
 */
fun stats(dir: Path): Int {
    val project = openPlain(dir)
    for (collector in ExtensionPointName<ProjectUsagesCollector>("com.intellij.statistics.projectUsagesCollector").extensionList) {
        val group = collector.getGroup()
        println("Group ${group.id} (version ${group.version}):")
        val metrics = if (collector.requiresReadAccess()) runReadAction { collector.getMetrics(project) } else collector.getMetrics(project)
        metrics.forEach { println("  $it") }
    }
    val schemas = ExtensionPointName<FileTypeUsageSchemaDescriptor>("com.intellij.fileTypeUsageSchemaDescriptor").descriptors
        .map { it.attributes["schema"] to PluginDescriptors.instantiate(it.implementationClass!!) as FileTypeUsageSchemaDescriptor }
    println("File type schemas:")
    for (path in Files.walk(dir).use { paths -> paths.filter(Files::isRegularFile).sorted().toList() }) {
        val file = LocalFileSystem.getInstance().findFileByNioFile(path) ?: continue
        schemas.filter { it.second.describes(project, file) }.forEach { println("  ${dir.relativize(path)}: ${it.first}") }
    }
    ProjectManagerEx.getInstanceEx().closeAndDispose(project)
    return 0
}

/**
 * J12: lists the registered file template groups with their templates, then creates the module file
 * `module.<extension>` in [dir] from the template of the group "Amper".
 */
fun template(dir: Path): Int {
    val factories = ExtensionPointName<FileTemplateGroupDescriptorFactory>("com.intellij.fileTemplateGroup").extensionList
    println("File template groups:")
    for (group in factories.map { it.getFileTemplatesDescriptor() }) {
        println("  ${group.title} (icon ${group.icon})")
        group.templates.forEach { println("    ${it.getDisplayName()}: ${it.fileName} (icon ${it.icon})") }
    }
    val factory = factories.firstOrNull { it.getFileTemplatesDescriptor().title == "Amper" } ?: return 1.also { println("No group Amper") }
    val template = factory.getFileTemplatesDescriptor().templates.first()
    // The host keeps a template's text in the resource fileTemplates/<file name>.ft of the plug-in that registers it.
    val text = factory.javaClass.getResource("/fileTemplates/${template.fileName}.ft")!!.readText()
    val file = Files.createDirectories(dir).resolve("module." + template.fileName.substringAfterLast('.'))
    file.writeText(text)
    println("Created $file from ${template.fileName}:\n$text")
    return 0
}
