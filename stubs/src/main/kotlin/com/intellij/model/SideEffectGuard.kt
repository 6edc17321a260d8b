// Stand-in for the IDE host's guard against side effects while a preview is computed; the example
// computes no previews, so every effect is allowed.
package com.intellij.model

object SideEffectGuard {
    enum class EffectType { EXEC, INVOKE_LATER, PROJECT_MODEL, SETTINGS }

    @JvmStatic fun checkSideEffectAllowed(effectType: EffectType) {}
}
