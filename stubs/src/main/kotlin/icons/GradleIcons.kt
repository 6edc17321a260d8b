// Stand-in for the IDE host's Gradle plug-in icons (blank here).
package icons

import com.intellij.openapi.util.IconLoader
import javax.swing.Icon

object GradleIcons {
    @JvmField val Gradle: Icon = IconLoader.getIcon("gradle", GradleIcons::class.java)
}
