// Stand-in for the package-search version helpers: a version compared part by part.
package org.jetbrains.packagesearch.packageversionutils.normalization

/** Parts split at `.` and `-` compare as numbers when both are; a number beats a word, a release its qualified forms. */
class NormalizedVersion(val versionName: String) : Comparable<NormalizedVersion> {
    val isStable: Boolean get() = !UNSTABLE.containsMatchIn(versionName)

    private val parts = versionName.split('.', '-')

    override fun compareTo(other: NormalizedVersion): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            val a = parts.getOrNull(i)
            val b = other.parts.getOrNull(i)
            val c = when {
                a == null || b == null -> if ((a ?: b)!!.toLongOrNull() != null) (if (a == null) -1 else 1) else (if (a == null) 1 else -1)
                a.toLongOrNull() != null && b.toLongOrNull() != null -> a.toLong().compareTo(b.toLong())
                a.toLongOrNull() != null || b.toLongOrNull() != null -> if (a.toLongOrNull() != null) 1 else -1
                else -> a.compareTo(b, ignoreCase = true)
            }
            if (c != 0) return c
        }
        return 0
    }
}

private val UNSTABLE = Regex("(?i)alpha|beta|rc|cr|dev|eap|snapshot|preview|m\\d")
