/*
 * Reports usage statistics for a project. It counts Amper-related files through countAmperFiles,
 * then emits one project event and, for Amper projects, a platforms event that lists each platform
 * and product type with its share of products. getMetrics drives the flow, and groupPlatforms
 * turns the product list into per-platform entries.
 */
package com.intellij.amper.statistic

import com.intellij.amper.AmperFilesData
import com.intellij.amper.countAmperFiles
import com.intellij.internal.statistic.beans.MetricEvent
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.ObjectEventData
import com.intellij.internal.statistic.eventLog.events.ObjectListEventField
import com.intellij.internal.statistic.service.fus.collectors.ProjectUsagesCollector
import com.intellij.openapi.project.Project

class AmperProjectUsagesCollector : ProjectUsagesCollector() {
    /**
     * Allowed values for platform_name, lowercased to match the lowercased names that
     * groupPlatforms reports.
     */
    private val platformNames = listOf(
        "js", "jvm", "wasm", "wasmJs", "wasmWasi", "android", "linuxX64", "macosX64", "macosArm64", "iosSimulatorArm64",
        "iosX64", "linuxArm64", "watchosSimulatorArm64", "watchosX64", "watchosArm32", "watchosArm64",
        "tvosSimulatorArm64", "tvosX64", "tvosArm64", "iosArm64", "androidNativeArm32",
        "androidNativeArm64", "androidNativeX86", "androidNativeX64", "mingwX64", "watchosDeviceArm64",
    ).map { it.lowercase() }

    override fun getGroup(): EventLogGroup = GROUP
    override fun requiresReadAccess() = true

    override fun getMetrics(project: Project): Set<MetricEvent> {
        if (project.isDisposed) return emptySet()
        val data = project.countAmperFiles()
        // Non-Amper projects report only amper_project=false, with no counts and no platforms
        // event.
        if (!data.isAmperProject) return setOf(PROJECT.metric(AMPER_PROJECT with false))

        val metrics = mutableSetOf<MetricEvent>()
        metrics += PROJECT.metric(
            AMPER_PROJECT with true,
            AMPER_MODULE_FILES with data.moduleFiles,
            AMPER_TEMPLATE_FILES with data.templateFiles,
            GRADLE_FILES with data.gradleFiles,
            GRADLE_INTEROP with data.gradleInterop
        )

        // metrics for platforms
        val platforms = groupPlatforms(data)
        metrics += PLATFORMS.metric(platforms)

        return metrics
    }

    /**
     * Pairs each platform of each product with that product's type, groups the types by platform,
     * and emits one entry per distinct type. The percent counts all products on the platform,
     * whatever their type, and divides by the total number of products, truncating the result. For
     * example, with 4 products where 3 list jvm (2 app, 1 lib), both jvm entries get 3*100/4 = 75.
     * An empty product list yields no entries, so the division never runs with a zero divisor.
     */
    private fun groupPlatforms(data: AmperFilesData): List<ObjectEventData> =
        data.products.flatMap { product ->
            product.platforms.map { platform -> platform to product.type }
        }.groupBy({ it.first }) { it.second }
            .flatMap { (platform, types) ->
                types.toSet().map { type ->
                    val percent = types.size * 100 / data.products.size
                    ObjectEventData(PLATFORM_TYPE with type, PLATFORM_NAME with platform.lowercase(), PLATFORM_PERCENT with percent)
                }
            }

    /**
     * Properties initialise in declaration order, so GROUP exists before the events below are
     * registered on it.
     */
    private val GROUP = EventLogGroup("amper", 2)
    private val AMPER_PROJECT = EventFields.Boolean("amper_project")
    private val AMPER_MODULE_FILES = EventFields.BoundedInt("amper_module_files", intArrayOf(0,1,2,3,4,5,6,7,8,9,10,20,30,50))
    private val AMPER_TEMPLATE_FILES = EventFields.BoundedInt("amper_template_files", intArrayOf(0,1,2,3,4,5,6,7,8,9,10,20,30,50))
    private val GRADLE_FILES = EventFields.BoundedInt("gradle_files", intArrayOf(0,1,2,3,4,5,6,7,8,9,10,20,30,50))
    private val GRADLE_INTEROP = EventFields.Boolean("gradle_interop")

    private val PLATFORM_TYPE = EventFields.String("type", listOf("app", "lib"))
    private val PLATFORM_NAME = EventFields.String("platform_name", platformNames)
    private val PLATFORM_PERCENT = EventFields.Int("platform_percent")

    private val PLATFORMS = GROUP.registerEvent("platforms", ObjectListEventField(
        "module", PLATFORM_TYPE, PLATFORM_NAME, PLATFORM_PERCENT,
    ))
    private val PROJECT = GROUP.registerVarargEvent("project", AMPER_PROJECT, AMPER_MODULE_FILES, AMPER_TEMPLATE_FILES, GRADLE_FILES, GRADLE_INTEROP)
}
