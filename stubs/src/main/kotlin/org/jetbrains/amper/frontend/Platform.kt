// Stand-in for the build tool's frontend library: the platform tree (COMMON at the root, leaves are
// compilation targets).
package org.jetbrains.amper.frontend

enum class Platform(val parent: Platform? = null, val isLeaf: Boolean = false) {
    COMMON,
    JVM(COMMON, true),
    ANDROID(COMMON, true),
    WEB(COMMON),
    JS(WEB, true),
    WASM_JS(WEB, true),
    WASM_WASI(COMMON, true),
    NATIVE(COMMON),
    LINUX(NATIVE),
    LINUX_X64(LINUX, true),
    LINUX_ARM64(LINUX, true),
    APPLE(NATIVE),
    TVOS(APPLE),
    TVOS_ARM64(TVOS, true),
    TVOS_X64(TVOS, true),
    TVOS_SIMULATOR_ARM64(TVOS, true),
    MACOS(APPLE),
    MACOS_X64(MACOS, true),
    MACOS_ARM64(MACOS, true),
    IOS(APPLE),
    IOS_ARM64(IOS, true),
    IOS_SIMULATOR_ARM64(IOS, true),
    IOS_X64(IOS, true),
    WATCHOS(APPLE),
    WATCHOS_ARM64(WATCHOS, true),
    WATCHOS_ARM32(WATCHOS, true),
    WATCHOS_DEVICE_ARM64(WATCHOS, true),
    WATCHOS_SIMULATOR_ARM64(WATCHOS, true),
    MINGW(NATIVE),
    MINGW_X64(MINGW, true),
    ANDROID_NATIVE(NATIVE),
    ANDROID_NATIVE_ARM32(ANDROID_NATIVE, true),
    ANDROID_NATIVE_ARM64(ANDROID_NATIVE, true),
    ANDROID_NATIVE_X64(ANDROID_NATIVE, true),
    ANDROID_NATIVE_X86(ANDROID_NATIVE, true);

    /** The name used in module files, e.g. `iosSimulatorArm64`. */
    val pretty: String = name.lowercase().split('_').let { it[0] + it.drop(1).joinToString("") { p -> p.replaceFirstChar(Char::uppercase) } }

    val leaves: Set<Platform> get() = if (isLeaf) setOf(this) else entries.filter { it.isLeaf && it.isDescendantOf(this) }.toSet()

    companion object {
        operator fun get(pretty: String?): Platform? = entries.firstOrNull { it.pretty == pretty }
    }
}

/** True for a strict descendant: `IOS_ARM64.isDescendantOf(APPLE)`. */
fun Platform.isDescendantOf(other: Platform): Boolean = generateSequence(parent) { it.parent }.any { it == other }
