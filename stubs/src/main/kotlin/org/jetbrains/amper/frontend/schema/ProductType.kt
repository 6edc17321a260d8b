// Stand-in for the build tool's frontend library: the product types a module file may declare.
package org.jetbrains.amper.frontend.schema

import org.jetbrains.amper.frontend.Platform

enum class ProductType(val value: String, val supportedPlatforms: Set<Platform>) {
    LIB("lib", Platform.COMMON.leaves),
    JVM_APP("jvm/app", setOf(Platform.JVM)),
    JVM_LIB("jvm/lib", setOf(Platform.JVM)),
    ANDROID_APP("android/app", setOf(Platform.ANDROID)),
    IOS_APP("ios/app", Platform.IOS.leaves),
    MACOS_APP("macos/app", Platform.MACOS.leaves),
    LINUX_APP("linux/app", Platform.LINUX.leaves),
    WINDOWS_APP("windows/app", setOf(Platform.MINGW_X64)),
    JS_APP("js/app", setOf(Platform.JS)),
    WASM_JS_APP("wasmJs/app", setOf(Platform.WASM_JS)),
    WASM_WASI_APP("wasmWasi/app", setOf(Platform.WASM_WASI)),
    JVM_AMPER_PLUGIN("jvm/amper-plugin", setOf(Platform.JVM));

    /** Null for `lib`, whose platforms must be listed. */
    val defaultPlatforms: Set<Platform>? get() = supportedPlatforms.takeIf { this != LIB }

    companion object {
        operator fun get(value: String?): ProductType? = entries.firstOrNull { it.value == value }
    }
}
