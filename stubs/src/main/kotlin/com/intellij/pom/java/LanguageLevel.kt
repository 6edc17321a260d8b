// Stand-in for the IDE host's Java language levels.
package com.intellij.pom.java

enum class LanguageLevel {
    JDK_1_3, JDK_1_4, JDK_1_5, JDK_1_6, JDK_1_7, JDK_1_8, JDK_1_9, JDK_10, JDK_11, JDK_12, JDK_13, JDK_14, JDK_15, JDK_16, JDK_17,
    JDK_18, JDK_19, JDK_20, JDK_21, JDK_22, JDK_23, JDK_24, JDK_25;

    companion object {
        /** "1.8", "8" and "17" give JDK_1_8, JDK_1_8 and JDK_17; anything else gives null. */
        @JvmStatic
        fun parse(value: String?): LanguageLevel? =
            value?.trim()?.removePrefix("1.")?.toIntOrNull()?.let { feature -> entries.getOrNull(feature - 3) }
    }
}
