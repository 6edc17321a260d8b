/*
 * Converts the Amper frontend Platform enum into the platform enum of the IDE workspace model, so
 * frontend platform values can be stored in fragment entities. The mapping is one to one by
 * constant name. Grouping values such as COMMON, NATIVE, APPLE or IOS map to the grouping constant
 * with the same name. They are not expanded into their leaf targets, so the hierarchy stays as it
 * is in the frontend enum.
 */
package com.intellij.amper.project.entities

import org.jetbrains.amper.frontend.Platform

public fun Platform.toIJModel(): AmperModel.Fragment.Platform {
    // The when is an expression with no else branch, so it must cover every Platform constant;
    // adding a constant to the frontend enum stops this from compiling until a matching branch and
    // IDE constant are added, instead of failing only at run time.
    return when(this) {
        Platform.COMMON -> AmperModel.Fragment.Platform.COMMON
        Platform.JS -> AmperModel.Fragment.Platform.JS
        Platform.JVM -> AmperModel.Fragment.Platform.JVM
        Platform.WEB -> AmperModel.Fragment.Platform.WEB
        Platform.WASM_JS -> AmperModel.Fragment.Platform.WASM_JS
        Platform.WASM_WASI -> AmperModel.Fragment.Platform.WASM_WASI
        Platform.ANDROID -> AmperModel.Fragment.Platform.ANDROID
        Platform.NATIVE -> AmperModel.Fragment.Platform.NATIVE
        Platform.LINUX -> AmperModel.Fragment.Platform.LINUX
        Platform.ANDROID_NATIVE -> AmperModel.Fragment.Platform.ANDROID_NATIVE
        Platform.MINGW -> AmperModel.Fragment.Platform.MINGW
        Platform.APPLE -> AmperModel.Fragment.Platform.APPLE
        Platform.IOS -> AmperModel.Fragment.Platform.IOS
        Platform.MACOS -> AmperModel.Fragment.Platform.MACOS
        Platform.TVOS -> AmperModel.Fragment.Platform.TVOS
        Platform.WATCHOS -> AmperModel.Fragment.Platform.WATCHOS
        // Leaf targets keep their exact name across the two enums, so Platform.IOS_SIMULATOR_ARM64
        // becomes AmperModel.Fragment.Platform.IOS_SIMULATOR_ARM64; an IDE constant with a
        // different name would need its own branch here.
        Platform.LINUX_X64 -> AmperModel.Fragment.Platform.LINUX_X64
        Platform.LINUX_ARM64 -> AmperModel.Fragment.Platform.LINUX_ARM64
        Platform.MINGW_X64 -> AmperModel.Fragment.Platform.MINGW_X64
        Platform.ANDROID_NATIVE_ARM32 -> AmperModel.Fragment.Platform.ANDROID_NATIVE_ARM32
        Platform.ANDROID_NATIVE_ARM64 -> AmperModel.Fragment.Platform.ANDROID_NATIVE_ARM64
        Platform.ANDROID_NATIVE_X86 -> AmperModel.Fragment.Platform.ANDROID_NATIVE_X86
        Platform.ANDROID_NATIVE_X64 -> AmperModel.Fragment.Platform.ANDROID_NATIVE_X64
        Platform.TVOS_ARM64 -> AmperModel.Fragment.Platform.TVOS_ARM64
        Platform.TVOS_SIMULATOR_ARM64 -> AmperModel.Fragment.Platform.TVOS_SIMULATOR_ARM64
        Platform.TVOS_X64 -> AmperModel.Fragment.Platform.TVOS_X64
        Platform.IOS_ARM64 -> AmperModel.Fragment.Platform.IOS_ARM64
        Platform.IOS_SIMULATOR_ARM64 -> AmperModel.Fragment.Platform.IOS_SIMULATOR_ARM64
        Platform.MACOS_X64 -> AmperModel.Fragment.Platform.MACOS_X64
        Platform.MACOS_ARM64 -> AmperModel.Fragment.Platform.MACOS_ARM64
        Platform.WATCHOS_ARM64 -> AmperModel.Fragment.Platform.WATCHOS_ARM64
        Platform.WATCHOS_ARM32 -> AmperModel.Fragment.Platform.WATCHOS_ARM32
        Platform.IOS_X64 -> AmperModel.Fragment.Platform.IOS_X64
        Platform.WATCHOS_DEVICE_ARM64 -> AmperModel.Fragment.Platform.WATCHOS_DEVICE_ARM64
        Platform.WATCHOS_SIMULATOR_ARM64 -> AmperModel.Fragment.Platform.WATCHOS_SIMULATOR_ARM64
    }
}
