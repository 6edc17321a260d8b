// Stand-in for a module structure generator that another plug-in of the IDE host registers: it offers a
// Compose sample for an empty JVM application module and writes its sources.
package org.jetbrains.compose.sample

import com.intellij.amper.codeInsight.AmperModuleStructureGenerator
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

class ComposeSampleGenerator : AmperModuleStructureGenerator {
    override val id = "compose"
    override val name = "Compose sample"
    override val isComposeApp = true
    override fun accepts(productType: String) = productType == "jvm/app"
    override fun applyExtraConfiguration(project: Project, moduleFile: PsiFile) {}

    /** A window showing a button that counts its clicks, in `src/main.kt`. */
    override fun generateModuleContent(moduleFile: PsiFile) {
        moduleFile.virtualFile.parent!!.toNioPath().resolve("src").createDirectories().resolve("main.kt").writeText(
            """
            import androidx.compose.material3.Button
            import androidx.compose.material3.Text
            import androidx.compose.runtime.getValue
            import androidx.compose.runtime.mutableStateOf
            import androidx.compose.runtime.remember
            import androidx.compose.runtime.setValue
            import androidx.compose.ui.window.Window
            import androidx.compose.ui.window.application

            fun main() = application {
                Window(onCloseRequest = ::exitApplication, title = "Compose sample") {
                    var clicks by remember { mutableStateOf(0) }
                    Button(onClick = { clicks++ }) { Text("Clicked ${'$'}clicks times") }
                }
            }
            """.trimIndent() + "\n"
        )
    }
}
