/*
 * Turns what the user points at into an Amper test run. getRunData checks the element in this
 * order: a module folder, then a file, another directory, a method or a class. It builds an
 * argument list, "test --format=teamcity -m <module>" plus filter arguments, using the test
 * lookups each subclass supplies. setupConfigurationFromContext writes that list and a display
 * name into the configuration. isConfigurationFromContext rebuilds the list and compares it with
 * the stored one to recognize a matching configuration.
 */
package com.intellij.amper.execution

import com.intellij.amper.externalSystem.AmperRunConfiguration
import com.intellij.amper.findAmperModule
import com.intellij.amper.findFragmentForPlatformModule
import com.intellij.amper.project.entities.syncedAmperModel
import com.intellij.amper.project.isStandaloneAmperProject
import com.intellij.execution.ExecutionBundle
import com.intellij.execution.JavaRunConfigurationExtensionManager
import com.intellij.execution.Location
import com.intellij.execution.RunManager
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.ConfigurationFromContext
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.junit.JUnitConfigurationType
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.intellij.platform.backend.workspace.virtualFile
import com.intellij.psi.JavaDirectoryService
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiPackage
import org.jdom.Element

/**
 * Subclasses only decide which PSI counts as a test class or test method, and which test classes a
 * file holds; the filters and the module resolution are handled here.
 */
abstract class BaseAmperJvmTestConfigurationProducer : BaseAmperRunConfigurationProducer() {


    override fun setupConfigurationFromContext(
        configuration: AmperRunConfiguration,
        context: ConfigurationContext,
        sourceElement: Ref<PsiElement>,
    ): Boolean {
        // No configuration is offered outside standalone Amper projects, or when the context has
        // no location or yields no run data.
        val project = context.project.takeIf { it.isStandaloneAmperProject } ?: return false
        val location = context.location ?: return false
        val runData = getRunData(context) ?: return false

        // The source element may differ from the clicked element; for a file it is the file's
        // first test class.
        sourceElement.set(runData.psiElement)
        configuration.name = runData.configurationName
        // The name must be assigned before this call, so that a clash with an existing
        // configuration gets a distinct name.
        RunManager.getInstance(project).setUniqueNameIfNeeded(configuration)
        // taskNames stores the whole argument list, not only task names, e.g. ["test",
        // "--format=teamcity", "-m", "app", "<filter>"].
        configuration.settings.taskNames = runData.commandLine

        extendCreatedConfiguration(configuration, location)

        return true
    }

    @Suppress("UNCHECKED_CAST")
    private fun extendCreatedConfiguration(configuration: AmperRunConfiguration, location: Location<PsiElement>) {
        // The extension manager expects RunConfigurationBase<Element>, so the configuration is
        // cast unchecked.
        JavaRunConfigurationExtensionManager.getInstance().extendCreatedConfiguration(configuration as RunConfigurationBase<Element>, location)
    }

    override fun isConfigurationFromContext(
        configuration: AmperRunConfiguration,
        context: ConfigurationContext,
    ): Boolean {
        // Matching uses exact list equality, so the same filters in a different order do not
        // match, and a renamed configuration still does.
        val existingCommandLine = configuration.settings.taskNames
        val commandLineFromContext = getRunData(context)?.commandLine ?: return false
        return existingCommandLine == commandLineFromContext
    }

    private class RunData(
        val psiElement: PsiElement,
        val commandLine: List<String>,
        val configurationName: String,
    )

    private fun getRunData(context: ConfigurationContext): RunData? {
        val location = context.location ?: return null
        val psiElement = location.psiElement

        /**
         * This is checked before the context module is needed, so a folder holding a module file
         * runs its whole module with no filters. Other directories are handled further down.
         */
        if (psiElement is PsiDirectory && psiElement.isAmperModuleFolder()) {
            return psiElement.collectRunDataForAmperModuleFolder()
        }

        val amperModuleName = context.module?.findAmperModule()?.name ?: return null

        return when (psiElement) {
            is PsiFile -> collectRunDataForFile(psiElement, amperModuleName)
            is PsiDirectory -> collectRunDataForDirectory(psiElement, amperModuleName)
            else -> {
                // The method lookup runs before the class lookup, so a caret inside a test method
                // narrows the run to that method. A method with no containing class produces
                // nothing.
                val testMethod = findTestMethod(location)
                if (testMethod != null) {
                    val containingClass = testMethod.containingClass ?: return null
                    collectRunDataForMethod(containingClass, testMethod, amperModuleName, psiElement)
                } else {
                    val testClass = findTestClass(psiElement) ?: return null
                    collectRunDataForClass(testClass, amperModuleName)
                }
            }
        }
    }

    private fun PsiDirectory.collectRunDataForAmperModuleFolder(): RunData? {
        val moduleFile = virtualFile.findAmperModuleFileChild() ?: return null
        // The module is found by comparing its source file with the module file in this folder;
        // the result is null when there is no synced model or no module matches.
        val amperModule = project.syncedAmperModel?.modules?.firstOrNull {
            it.sourceFileUrl?.virtualFile == moduleFile
        } ?: return null
        return RunData(
            psiElement = this,
            commandLine = buildCommandLine(amperModule.name, emptyList()),
            configurationName = ExecutionBundle.message("test.in.scope.presentable.text", amperModule.name),
        )
    }

    private fun PsiDirectory.isAmperModuleFolder(): Boolean =
        virtualFile.findAmperModuleFileChild() != null

    private fun VirtualFile.findAmperModuleFileChild(): VirtualFile? =
        findChild("module.yaml") ?: findChild("module.amper")

    private fun collectRunDataForClass(
        psiClass: PsiClass,
        amperModuleName: String,
    ): RunData {
        val testFilter = psiClass.createClassFilter()
        val commandLine = buildCommandLine(amperModuleName, listOf(testFilter))
        return RunData(
            psiElement = psiClass,
            commandLine = commandLine,
            configurationName = psiClass.name ?: "",
        )
    }

    private fun collectRunDataForMethod(
        psiClass: PsiClass,
        method: PsiMethod,
        amperModuleName: String,
        sourcePsiElement: PsiElement,
    ): RunData {
        val testFilter = createTestFilterFrom(psiClass, method)
        val commandLine = buildCommandLine(amperModuleName, listOf(testFilter))
        return RunData(
            psiElement = sourcePsiElement,
            commandLine = commandLine,
            configurationName = "${psiClass.name}.${method.name}",
        )
    }

    private fun collectRunDataForFile(
        psiFile: PsiFile,
        amperModuleName: String,
    ): RunData? {
        val testClasses = findTestClassesInFile(psiFile)
        // A file without test classes yields no run data, so no configuration is offered for it.
        if (testClasses.isEmpty()) return null

        val classFilters = testClasses.map { it.createClassFilter() }
        val commandLine = buildCommandLine(amperModuleName, classFilters)
        return RunData(
            psiElement = testClasses.first(),
            commandLine = commandLine,
            configurationName = ExecutionBundle.message("test.in.scope.presentable.text", psiFile.name),
        )
    }

    private fun collectRunDataForDirectory(
        directory: PsiDirectory,
        amperModuleName: String,
    ): RunData? {
        // The result already holds filter strings, not classes, so it is passed straight to
        // buildCommandLine.
        val testClasses = directory.findAllTestRecursivelyUnder()
        if (testClasses.isEmpty()) return null

        return RunData(
            psiElement = directory,
            commandLine = buildCommandLine(amperModuleName, testClasses),
            configurationName = ExecutionBundle.message("test.in.scope.presentable.text", directory.name),
        )
    }

    private fun PsiDirectory.findAllTestRecursivelyUnder(): List<String> {
        val testFilters = mutableListOf<String>()
        val root = this
        // Returning false from visitFile stops descent into a directory. Returning true lets the
        // visitor continue into its children.
        VfsUtilCore.visitChildrenRecursively(root.virtualFile, object : VirtualFileVisitor<Void>() {
            override fun visitFile(file: VirtualFile): Boolean {
                if (file.isDirectory) {
                    // Directories with no PSI directory, no module or no platform fragment are
                    // skipped together with their contents.
                    val psiDirectory = root.manager.findDirectory(file) ?: return false
                    val intellijModule = ModuleUtilCore.findModuleForFile(file, psiDirectory.project) ?: return false
                    val fragment = intellijModule.findFragmentForPlatformModule() ?: return false
                    return if (fragment.isTest) {
                        // In a test fragment, a named package becomes one package filter covering
                        // the whole subtree, so there is no descent. A directory with no named
                        // package (e.g. a source root) returns true, so its children are examined.
                        val psiPackage = psiDirectory.findPackage() ?: return true
                        testFilters.add(psiPackage.createPackageFilter())
                        false
                    } else {
                        // Directories of non-test fragments are skipped entirely.
                        false
                    }
                } else {
                    val psiFile = root.manager.findFile(file) ?: return false
                    // A plain file visited directly adds one class filter per test class found in
                    // it.
                    findTestClassesInFile(psiFile).forEach {
                        testFilters.add(it.createClassFilter())
                    }
                    return false
                }
            }
        })
        return testFilters
    }

    protected abstract fun findTestClass(psiElement: PsiElement): PsiClass?

    protected abstract fun findTestMethod(location: Location<*>): PsiMethod?

    protected abstract fun findTestClassesInFile(psiFile: PsiFile): List<PsiClass>

    override fun shouldReplace(self: ConfigurationFromContext, other: ConfigurationFromContext): Boolean {
        // Always prefer this configuration over a JUnit one for the same context; otherwise the
        // default decision applies.
        val underJUnitConfigurationType = other.configurationType is JUnitConfigurationType
        return if (underJUnitConfigurationType) {
            true
        } else {
            super.shouldReplace(self, other)
        }
    }
}

internal fun PsiDirectory.findPackage(): PsiPackage? =
    JavaDirectoryService.getInstance().getPackage(this)?.takeIf { it.qualifiedName.isNotEmpty() }

fun buildCommandLine(amperModuleName: String, testFilters: List<String>): List<String> {
    // E.g. ("app", ["F"]) gives ["test", "--format=teamcity", "-m", "app", "F"]. With no filters,
    // the module's tests run unfiltered.
    return listOf("test", "--format=teamcity", "-m", amperModuleName) + testFilters
}
