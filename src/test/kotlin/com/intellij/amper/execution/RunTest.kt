/*
 * Tests build and run actions on an Amper project on disk. The constructor writes a one-module JVM
 * app with sources, tests and an executable wrapper script into a temp directory, then opens and
 * syncs it, and the tests work on that project. Build results follow the wrapper's exit status.
 * Run configurations made from Java main methods, module files and test elements carry the wrapper
 * command as their task names, and running one returns the wrapper's exit code. A test that swaps
 * the wrapper rewrites the same file, so it changes what later calls in that test run. The project
 * is closed after each test.
 */
package com.intellij.amper.execution

import com.intellij.amper.example.buildModules
import com.intellij.amper.example.configurationFor
import com.intellij.amper.example.findElement
import com.intellij.amper.example.gutterActions
import com.intellij.amper.example.openAndSync
import com.intellij.amper.example.runConfiguration
import com.intellij.amper.externalSystem.AmperRunConfiguration
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ex.ProjectManagerEx
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ExecutionException
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RunTest {
    /**
     * Temp directory that holds the project, its local Maven repository under repo and the amper
     * wrapper script.
     */
    private val dir: Path = Files.createTempDirectory("amper-run")
    private val project: Project

    init {
        // Set before the platform is touched below, so the IDE code started by opening the project
        // reads it.
        System.setProperty("idea.is.unit.test", "true")
        // Points Maven's local repository into the temp directory, created up front, so artifact
        // lookups stay inside it.
        System.setProperty("maven.repo.local", dir.resolve("repo").createDirectories().toString())
        file("project.yaml", "modules: [ ./app ]")
        file("app/module.yaml", "product: jvm/app")
        file("app/src/com/example/Main.java", "package com.example;\n\npublic class Main {\n    public static void main(String[] args) {}\n}\n")
        // Util's main is neither public nor takes String[], and the run test expects no
        // configuration for it.
        file("app/src/com/example/Util.java", "package com.example;\n\nclass Util {\n    static void main() {}\n}\n")
        file("app/test/com/example/MainTest.java",
            "package com.example;\n\nimport org.junit.jupiter.api.*;\n\nclass MainTest {\n    @Test\n    void works() {}\n\n    void helper() {}\n}\n")
        // Plain lives in the default package and uses the JUnit 4 annotation; the directory test
        // expects it as a bare class filter.
        file("app/test/Plain.java", "class Plain { @org.junit.Test public void t() {} }\n")
        // The first wrapper is read relative to the working directory, so tests must run where
        // stubs/amper exists.
        wrapper(Path.of("stubs/amper").readText())
        // Opening comes last, after every file including the wrapper exists, so the sync sees the
        // whole project; the !! fails construction when nothing comes back.
        project = openAndSync(dir)!!.first
    }

    @AfterTest
    fun close() {
        ProjectManagerEx.getInstanceEx().closeAndDispose(project)
    }

    /**
     * Writes text under dir, creating missing parent directories and overwriting an existing file.
     */
    private fun file(path: String, text: String) = dir.resolve(path).apply { parent.createDirectories() }.writeText(text)

    /**
     * Replaces the script at dir/amper and marks it executable; the returned flag from
     * setExecutable is ignored by callers.
     */
    private fun wrapper(script: String) = dir.resolve("amper").apply { writeText(script) }.toFile().setExecutable(true)

    /** The command line of the configuration made for [path] (at the first [at] when given), null when none. */
    private fun commandFor(path: String, at: String? = null): List<String>? {
        // Character offset of the first occurrence of at in the file, or null to look up the
        // element for the file as a whole.
        val offset = at?.let { dir.resolve(path).readText().indexOf(it) }
        // Returns null when no configuration is made for the element, while the !! fails the test
        // when no element is found at all.
        val settings = configurationFor(findElement(project, dir.resolve(path), offset)!!) ?: return null
        // Flattens the result into the configuration name followed by its task names, e.g. [app -
        // Main, run, -m, app, --main-class, com.example.Main]; the cast fails for any other
        // configuration type.
        return listOf(settings.name) + (settings.configuration as AmperRunConfiguration).settings.taskNames
    }

    @Test
    fun `building runs the wrapper for each Amper module and fails when it fails`() {
        // With the script from stubs/amper the build reports success.
        assertTrue(buildModules(project))
        // A script that writes to stderr and exits 3 makes buildModules return false rather than
        // throw.
        wrapper("#!/bin/sh\necho broken >&2\nexit 3\n")
        assertFalse(buildModules(project))
        // A wrapper that cannot start rejects the build's promise.
        dir.resolve("amper").toFile().setExecutable(false)
        assertFailsWith<ExecutionException> { buildModules(project) }
    }

    @Test
    fun `main of a Java class gives a run configuration that runs the wrapper`() {
        // The offset of "main" selects the main method; the name joins module and class, and the
        // tasks pass the module and the fully qualified main class.
        assertEquals(listOf("app - Main", "run", "-m", "app", "--main-class", "com.example.Main"), commandFor("app/src/com/example/Main.java", "main"))
        // Without an offset the file itself still yields the Main configuration; only its name is
        // compared.
        assertEquals(listOf("app - Main"), commandFor("app/src/com/example/Main.java")?.take(1))
        // Util's main is not a valid entry point, so no configuration is made.
        assertNull(commandFor("app/src/com/example/Util.java", "main"))
        val settings = configurationFor(findElement(project, dir.resolve("app/src/com/example/Main.java"), null)!!)!!
        // runConfiguration returns the wrapper's exit code: 0 here, then 4 once the script is
        // replaced, so each run invokes the current script.
        assertEquals(0, runConfiguration(settings))
        wrapper("#!/bin/sh\nexit 4\n")
        assertEquals(4, runConfiguration(settings))
    }

    @Test
    fun `the gutter on an app product type runs the module`() {
        val moduleFile = dir.resolve("app/module.yaml")
        val productType = findElement(project, moduleFile, moduleFile.readText().indexOf("jvm/app"))!!
        // The product type value in module.yaml carries exactly one gutter action, named after the
        // module.
        assertEquals(listOf("Run 'app'"), gutterActions(productType))
        assertEquals(listOf("app", "run", "-m", "app"), commandFor("app/module.yaml", "jvm/app"))
        // Offset 0 lands on the product key, which carries no gutter action.
        assertEquals(emptyList(), gutterActions(findElement(project, moduleFile, 0)!!))
    }

    @Test
    fun `tests run by method, class, file, directory and module`() {
        // Shared part of every test command: the test task with TeamCity-format output, limited to
        // module app.
        val test = listOf("test", "--format=teamcity", "-m", "app")
        val mainTest = "app/test/com/example/MainTest.java"
        // A test method is named Class.method and filtered by --include-test with its fully
        // qualified name.
        assertEquals(listOf("MainTest.works") + test + "--include-test=com.example.MainTest.works", commandFor(mainTest, "works"))
        // helper has no @Test, so the offset on it falls back to the enclosing class.
        assertEquals(listOf("MainTest") + test + "--include-classes=com.example.MainTest", commandFor(mainTest, "helper"))
        // The file's command is the class's, so the configuration made for the class is found and reused.
        assertEquals(listOf("MainTest") + test + "--include-classes=com.example.MainTest", commandFor(mainTest))
        // For the app/test directory the filters are the default-package class Plain and a
        // wildcard for the com package, and the name uses the directory's name.
        assertEquals(listOf("Tests in 'test'") + test + "--include-classes=Plain" + "--include-classes=com.*", commandFor("app/test"))
        // At the module directory no filter is added, so every test in app runs.
        assertEquals(listOf("Tests in 'app'") + test, commandFor("app"))
    }
}
