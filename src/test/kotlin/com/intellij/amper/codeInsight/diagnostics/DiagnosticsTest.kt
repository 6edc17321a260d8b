/*
 * Drives the Amper plugin's highlighting end to end against real files on disk. Each test writes a
 * project under a temporary directory, collects the annotations on one module file, applies their
 * quick fixes by text at a marker, and then checks the rewritten text and that the problems are
 * gone. The helpers chain in that order: project writes the wrapper, the project file and the
 * modules; problems and fixes read what annotate reports inside withFile; applyAt locates its
 * marker in the file's current text. A local Maven repository built at construction backs the
 * resolution tests.
 */
package com.intellij.amper.codeInsight.diagnostics

import com.intellij.amper.mavenArtifact
import com.intellij.amper.example.annotate
import com.intellij.amper.example.apply
import com.intellij.amper.example.findAction
import com.intellij.amper.example.withFile
import com.intellij.amper.project.sync.AmperDependenciesResolutionResultHolder
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.backend.observation.Observation
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.jetbrains.amper.frontend.dr.resolver.ModuleDependencyNodeWithModule

class DiagnosticsTest {
    /**
     * Each test instance gets its own temporary directory. Under JUnit's default per-method
     * lifecycle, every test starts from an empty tree holding both the project `p` and the
     * repository.
     */
    private val dir: Path = Files.createTempDirectory("amper-diagnostics")

    init {
        // Set before any platform code runs in this instance, so the IDE starts in unit-test mode
        // and Maven resolution reads the repository under dir instead of the user's own.
        System.setProperty("idea.is.unit.test", "true")
        System.setProperty("maven.repo.local", dir.resolve("repo").toString())
        // The repository holds two versions of util and a lib that depends on util 2.0. A module
        // listing util 1.0 together with lib 1.0 gets util raised to 2.0, which is the override
        // the resolution test expects.
        mavenArtifact(dir.resolve("repo"), "com.example", "util", "1.0")
        mavenArtifact(dir.resolve("repo"), "com.example", "util", "2.0")
        mavenArtifact(dir.resolve("repo"), "com.example", "lib", "1.0", "<dependencies><dependency><groupId>com.example</groupId><artifactId>util</artifactId><version>2.0</version></dependency></dependencies>")
    }

    /**
     * Writes the text after trimIndent, creating parent directories first, and returns the written
     * path so callers can keep module files.
     */
    private fun file(path: String, text: String) = dir.resolve(path).apply { parent.createDirectories() }.apply { writeText(text.trimIndent()) }

    /** A project `p` with a wrapper and the modules (with `src`) [files] holds by directory. */
    private fun project(vararg files: Pair<String, String>): List<Path> {
        file("p/amper", "")
        // Each module is listed by the first segment of its path, e.g. "app/module.yaml" and
        // "lib/module.amper" give modules: [ ./app, ./lib ].
        file("p/project.yaml", "modules: [ ${files.joinToString { "./" + it.first.substringBefore('/') }} ]")
        // Paths come back in argument order, which the destructuring in the tests depends on; each
        // module also gets an empty src directory.
        return files.map { (path, text) -> file("p/$path", text).also { dir.resolve("p/${path.substringBefore('/')}/src").createDirectories() } }
    }

    /**
     * Annotations without a message are dropped; the !! fails the test when withFile yields null.
     */
    private fun problems(path: Path): List<String> = withFile(path) { _, file -> annotate(file).mapNotNull { it.message } }!!

    /**
     * Flattens the fix texts of all annotations into one list in annotation order, so a problem
     * with two fixes contributes two entries.
     */
    private fun fixes(path: Path): List<String> = withFile(path) { _, file -> annotate(file).flatMap { a -> a.fixes.map { it.asIntention().text } } }!!

    /**
     * Expects apply to return 0 at the first occurrence of marker. The file is read again on each
     * call, so the offset matches the text left by earlier fixes.
     */
    private fun applyAt(path: Path, marker: String, fix: String) = assertEquals(0, apply(path, path.readText().indexOf(marker), fix))

    @Test
    fun `Maven coordinates - each problem is reported at the dependency and fixed there`() {
        // The YAML module holds three faulty coordinates (a space, a trailing classifier and a
        // Gradle-style call); the Amper module holds one with a trailing slash.
        val (app, lib) = project(
            "app/module.yaml" to "product: jvm/app\ndependencies:\n  - com.example:util :1.0\n  - com.example:lib:1.0:exported\n  - implementation(\"com.example:util:2.0\")",
            "lib/module.amper" to "product = \"jvm/lib\"\ndependencies {\n  maven(\"com.example:util:2.0/\")\n}",
        )
        assertEquals(listOf("The Maven coordinates 'com.example:util :1.0' contain a space", "Maven classifiers are not supported ('exported')",
            "The dependency is written in the Gradle format; Amper expects 'com.example:util:2.0'"), problems(app))
        // The classifier problem offers two fixes, rewriting it as the exported flag or removing
        // it, hence four fixes for three problems.
        assertEquals(listOf("Remove the spaces: com.example:util:1.0", "Write as com.example:lib:1.0: exported", "Remove the classifier: com.example:lib:1.0",
            "Replace with com.example:util:2.0"), fixes(app))
        // Fixes are applied from top to bottom, and each marker still exists after the earlier
        // edits.
        applyAt(app, "util :", "Remove the spaces: com.example:util:1.0")
        applyAt(app, "lib:1.0", "Write as com.example:lib:1.0: exported")
        applyAt(app, "implementation", "Replace with com.example:util:2.0")
        // The lib line takes the form of the first classifier fix, and the two util entries stay
        // as separate lines.
        assertEquals("product: jvm/app\ndependencies:\n  - com.example:util:1.0\n  - com.example:lib:1.0: exported\n  - com.example:util:2.0", app.readText())
        assertEquals(listOf("The Maven coordinates 'com.example:util:2.0/' contain a slash"), problems(lib))
        applyAt(lib, "2.0/", "Remove the slashes: com.example:util:2.0")
        assertEquals("product = \"jvm/lib\"\ndependencies {\n  maven(\"com.example:util:2.0\")\n}", lib.readText())
        assertEquals(emptyList(), problems(lib))
    }

    @Test
    fun `resolution - an overridden version is fixed, a dependency changed since the sync is outdated until the sync fix`() {
        // util 1.0 is listed before lib, whose util 2.0 requirement from the repository wins, so
        // only util's version is reported.
        val (app) = project("app/module.yaml" to "product: jvm/app\ndependencies:\n  - com.example:util:1.0\n  - com.example:lib:1.0")
        assertEquals(listOf("The version 1.0 of com.example:util is overridden by 2.0"), problems(app))
        withFile(app) { project, file ->
            val document = FileDocumentManager.getInstance().getDocument(file.virtualFile)!!
            // The first "1.0" in the text is util's version, since util's line precedes lib's.
            val offset = document.text.indexOf("1.0")
            // The edit runs on the event dispatch thread and is committed, so the PSI, and hence
            // annotate, sees 1.5 before the next step.
            ApplicationManager.getApplication().invokeAndWait {
                document.replaceString(offset, offset + 3, "1.5")
                PsiDocumentManager.getInstance(project).commitDocument(document)
            }
            // single() asserts that the changed dependency yields exactly one annotation.
            val outdated = annotate(file).single()
            // The graph still comes from the earlier sync, so the message carries the Outdated
            // prefix and is lowered to a weak warning.
            assertEquals("Outdated: The version 1.5 of com.example:util is overridden by 2.0" to HighlightSeverity.WEAK_WARNING, outdated.message to outdated.severity)
            assertEquals(listOf("Sync the Amper project", "Change the version from 1.5 to 2.0"), outdated.fixes.map { it.asIntention().text })
            // findAction's result runs on the event dispatch thread. awaitConfiguration then
            // suspends until the triggered sync has finished, so the next annotate works on the
            // new graph.
            ApplicationManager.getApplication().invokeAndWait(findAction(project, file, offset, "Sync the Amper project")!!)
            runBlocking { Observation.awaitConfiguration() }
            // After the sync the override is reported again without the Outdated prefix, since 2.0
            // still wins over 1.5.
            assertEquals(listOf("The version 1.5 of com.example:util is overridden by 2.0"), annotate(file).map { it.message })
        }
        // The version change touches only util's line, after which nothing is reported for the
        // module.
        applyAt(app, "util:", "Change the version from 1.5 to 2.0")
        assertEquals("product: jvm/app\ndependencies:\n  - com.example:util:2.0\n  - com.example:lib:1.0", app.readText())
        assertEquals(emptyList(), problems(app))
    }

    @Test
    fun `resolution - a module added since the sync joins the other modules in the current graph`() {
        // The glob lists every subdirectory as a module, so a module file written later belongs to
        // the project without editing this list.
        file("p/project.yaml", "modules: [ \"./*\" ]")
        val app = file("p/app/module.yaml", "product: jvm/app\ndependencies:\n  - com.example:util:1.0")
        // lib is written only after the project has been opened from app, so it is absent from the
        // graph made by that first sync.
        withFile(app) { project, _ ->
            val lib = file("p/lib/module.yaml", "product: jvm/lib\ndependencies:\n  - com.example:lib:1.0")
            // Annotating the new file is the only step between its creation and reading the graph,
            // and the test expects it to bring lib into the current graph.
            annotate(PsiManager.getInstance(project).findFile(LocalFileSystem.getInstance().findFileByNioFile(lib)!!)!!)
            // Every top-level child must be a module node; any other node maps to null and breaks
            // the expected list.
            AmperDependenciesResolutionResultHolder.getInstance(project).withCurrentGraph { graph ->
                assertEquals(listOf("app", "lib"), graph!!.children.map { (it as? ModuleDependencyNodeWithModule)?.module?.userReadableName })
            }
        }
    }

    @Test
    fun `references - a missing module and a missing template are created`() {
        // lib and nest/sub are created below only as empty directories, so the references to them
        // point at directories without module files.
        val (app, other, nest) = project(
            "app/module.amper" to "product {\n  type = \"lib\"\n  platforms { jvm }\n}\ndependencies {\n  module(\"../lib\")\n}",
            "other/module.yaml" to "product: jvm/app\napply:\n  - ../t.module-template.yaml",
            "nest/module.yaml" to "product: jvm/app\ndependencies:\n  - ./sub",
        )
        dir.resolve("p/lib").createDirectories()
        dir.resolve("p/nest/sub").createDirectories()
        // A module nested in a module of the project joins that project.
        applyAt(nest, "./sub", "Create the module")
        // The nested module is added to the enclosing project.yaml, and no project file is created
        // inside nest.
        assertTrue("nest/sub" in dir.resolve("p/project.yaml").readText() && !dir.resolve("p/nest/project.yaml").exists())
        assertEquals(listOf("The directory '../lib' has no module file (module.yaml or module.amper)"), problems(app))
        applyAt(app, "../lib", "Create the module")
        // The generated Amper module writes the product type unquoted, although app quotes it.
        assertEquals("product {\n  type = lib\n  platforms { jvm }\n}", dir.resolve("p/lib/module.amper").readText())
        // The new module is registered in the existing YAML project file, even though the
        // referencing module uses the Amper format.
        assertTrue("lib" in dir.resolve("p/project.yaml").readText() && !dir.resolve("p/project.amper").exists())
        assertEquals(emptyList(), problems(app))
        assertEquals(listOf("The template '../t.module-template.yaml' cannot be found or read"), problems(other))
        applyAt(other, "../t", "Create the template")
        assertTrue(dir.resolve("p/t.module-template.yaml").exists())
        assertEquals(emptyList(), problems(other))
    }

    @Test
    fun `settings - Compose version, Android versions below minSdk and signing without its file are fixed`() {
        // droid sets minSdk 30 above compileSdk 29 and enables signing without a
        // keystore.properties next to the module.
        val (app, droid) = project(
            "app/module.amper" to "product = \"jvm/app\"\nsettings {\n  compose {\n    version = \"1.7.0\"\n  }\n}",
            "droid/module.yaml" to "product: android/app\nsettings:\n  android:\n    minSdk: 30\n    compileSdk: 29\n    signing:\n      enabled: true",
        )
        assertEquals(listOf("The Compose version is set, but Compose is not enabled"), problems(app))
        applyAt(app, "version", "Enable Compose")
        assertEquals("product = \"jvm/app\"\nsettings {\n  compose {\n    version = \"1.7.0\"\n    enabled = true\n  }\n}", app.readText())
        assertEquals(listOf("compileSdk must be at least minSdk (30)", "Signing is enabled, but the properties file keystore.properties does not exist"), problems(droid))
        applyAt(droid, "compileSdk", "Set compileSdk to 30")
        // Generating the properties file clears the missing-file problem but exposes the next one.
        applyAt(droid, "enabled", "Generate keystore.properties")
        assertTrue("compileSdk: 30\n" in droid.readText())
        assertTrue(dir.resolve("p/droid/keystore.properties").readText().startsWith("storeFile="))
        // The expected keystore path is built from user.home, so it follows whichever home
        // directory the test runs under.
        assertEquals(listOf("The keystore ${System.getProperty("user.home")}/.keystores/release.keystore does not exist"), problems(droid))
    }
}
