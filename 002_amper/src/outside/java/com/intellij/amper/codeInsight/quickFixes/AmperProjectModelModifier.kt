package com.intellij.amper.codeInsight.quickFixes

import com.intellij.amper.AmperBundle
import com.intellij.amper.addDependenciesToModuleFile
import com.intellij.amper.findAmperModuleFile
import com.intellij.amper.findAmperModuleForModuleFile
import com.intellij.amper.findFragmentForPlatformModule
import com.intellij.amper.isAmperModule
import com.intellij.amper.project.AmperProjectManager
import com.intellij.amper.project.isAmperProject
import com.intellij.amper.project.entities.AmperModel
import com.intellij.amper.project.sync.AmperSyncManager
import com.intellij.amper.project.sync.AmperSyncTaskDescriptor
import com.intellij.amper.project.sync.amperPlatforms
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.DependencyScope
import com.intellij.openapi.roots.ExternalLibraryDescriptor
import com.intellij.openapi.roots.JavaProjectModelModifier
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.pom.java.LanguageLevel
import com.intellij.psi.PsiFile
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

internal class AmperProjectModelModifier : JavaProjectModelModifier() {
    /**
     * Invoked when a new dependency on another module in the project is added to the `thisModule` Java module requiring
     * possible processing inside the build system to bring the information in the build files in sync with the IDE project model.
     *
     * @param thisModule source module.
     * @param dependencyModule dependency module.
     * @param scope dependency scope.
     * @param exported whether the dependency is "exported".
     */
    override fun addModuleDependency(
        thisModule: com.intellij.openapi.module.Module,
        dependencyModule: com.intellij.openapi.module.Module,
        scope: DependencyScope,
        exported: Boolean,
    ): Promise<Void>? {
        // A null result tells the caller this modifier does not handle the request, so non-Amper
        // projects are left to other modifiers.
        if (!thisModule.project.isAmperProject.value) return null
        // The sync id is dropped; any non-null id becomes an already-resolved promise, so callers
        // do not wait for the sync to finish.
        return doAddModuleDependency(thisModule, dependencyModule, exported)?.let {
            Promises.resolvedPromise()
        }
    }

    /**
     * @return [AmperSyncTaskDescriptor.id] on success, or `null` on failure
     */
    @VisibleForTesting
    internal fun doAddModuleDependency(
        thisModule: com.intellij.openapi.module.Module,
        dependencyModule: com.intellij.openapi.module.Module,
        exported: Boolean,
    ): Int? {
        val project = thisModule.project

        val moduleFile = thisModule.findAmperModuleFile() ?: return null
        // The path runs from this module file's directory to the dependency module's directory
        // with '/' separators, e.g. "../lib" for "app/module.yaml" depending on "lib/module.yaml".
        val moduleFilePath = moduleFile.getDependencyModuleRelativePath(dependencyModule) ?: return null
        // PSI lookup needs a read action.
        val psiFile: PsiFile = runReadAction {
            moduleFile.findPsiFile(project)
        } ?: return null

        // TODO Report failures somehow?
        val amperModule = psiFile.findAmperModuleForModuleFile() ?: return null
        // Null when either module has no platform fragment, a non-test fragment would depend on a
        // test one, or the dependency lacks some of this fragment's platforms.
        val fragment = amperModule.findFragmentForDependencies(thisModule, dependencyModule) ?: return null
        // A null name means the dependency goes into the default dependencies section.
        val fragmentName = getFragmentNameForDependencies(fragment, amperModule)

        // The edit runs as a write command on psiFile, so it can be undone as one named step.
        WriteCommandAction.writeCommandAction(project, psiFile)
            .withName(AmperBundle.message("action.write.add.dependency.on.module"))
            .run<Throwable> {
                // TODO Add 'exported: true' parameter to dependency?
                psiFile.addDependenciesToModuleFile(
                    dependenciesToAdd = listOf(moduleFilePath),
                    targetFragment = fragmentName,
                    isTestDependency = fragment.isTest,
                )
            }

        // The IDE model only reflects the new dependency after a sync; this is null when none is
        // scheduled.
        return scheduleAmperSync(project, thisModule)
    }

    override fun addExternalLibraryDependency(
        modules: Collection<com.intellij.openapi.module.Module?>,
        descriptor: ExternalLibraryDescriptor,
        scope: DependencyScope,
    ): Promise<Void?>? = null

    override fun changeLanguageLevel(module: com.intellij.openapi.module.Module, level: LanguageLevel): Promise<Void?>? =
        null

    override fun addLibraryDependency(
        from: com.intellij.openapi.module.Module,
        library: Library,
        scope: DependencyScope,
        exported: Boolean,
    ): Promise<Void?>? = null

    /**
     * Depending on the platforms of the platform modules, tries to find a fragment in Amper's project model that:
     * 1. is not chosen when a non-test fragment would depend on a test one,
     * 2. is only chosen when the dependency fragment covers all platforms of the fragment of [thisModule],
     * 3. has the same test-ness as the fragment of [thisModule], and its platform set contains the one of that fragment
     *    and is contained in the one of the dependency fragment,
     * 4. is the "biggest" fragment (with the most platforms) that meets the above criteria.
     */
    private fun AmperModel.Module.findFragmentForDependencies(
        thisModule: com.intellij.openapi.module.Module,
        dependencyModule: com.intellij.openapi.module.Module,
    ): AmperModel.Fragment? {
        val thisFragment = thisModule.findFragmentForPlatformModule() ?: return null
        val dependencyFragment = dependencyModule.findFragmentForPlatformModule() ?: return null

        // Test fragments may depend on main code, but not the other way round.
        if (!thisFragment.isTest && dependencyFragment.isTest) return null
        // For example, this {jvm, android} against a dependency on {jvm} is rejected.
        if (dependencyFragment.amperPlatforms.containsAll(thisFragment.amperPlatforms).not()) return null

        return findBiggerMatchingFragment(thisFragment, dependencyFragment)
    }

    private fun AmperModel.Module.findBiggerMatchingFragment(
        thisFragment: AmperModel.Fragment,
        dependencyFragment: AmperModel.Fragment,
    ): AmperModel.Fragment {
        // maxBy throws on an empty list; thisFragment meets all three conditions, so the list is
        // non-empty whenever thisFragment is one of fragments.
        return fragments.filter {
            it.isTest == thisFragment.isTest &&
            it.amperPlatforms.containsAll(thisFragment.amperPlatforms) &&
            dependencyFragment.amperPlatforms.containsAll(it.amperPlatforms)
        }.maxBy { it.amperPlatforms.size }
    }

    private fun getFragmentNameForDependencies(fragment: AmperModel.Fragment, thisAmperModule: AmperModel.Module): String? {
        // Single-platform modules and common fragments need no explicit fragment name.
        val isDefaultModule = thisAmperModule.fragments.singleOrNull { !it.isTest }?.let { it.amperPlatforms.size == 1 } ?: false
        val isCommon = fragment.name in setOf("common", "commonTest")
        // Test-ness is passed separately as isTestDependency, so "jvmTest" is written as "jvm".
        return if (isDefaultModule || isCommon) null else if (fragment.isTest) fragment.name.removeSuffix("Test") else fragment.name
    }

    private fun VirtualFile.getDependencyModuleRelativePath(module: com.intellij.openapi.module.Module): String? {
        val moduleFile = module.findAmperModuleFile() ?: return null
        val dependencyModuleDirectory = moduleFile.parent ?: return null
        // Null when the two files share no common ancestor.
        return VfsUtilCore.findRelativePath(this, dependencyModuleDirectory, '/')
    }

    private fun scheduleAmperSync(project: Project, module: com.intellij.openapi.module.Module): Int? {
        // Only modules with isStandaloneAmper get a sync.
        if (!module.isStandaloneAmper) return null // TODO process composite builds as well
        val projectPath = AmperProjectManager.getInstance(project).projectRoot
        val syncTask = AmperSyncTaskDescriptor(projectPath, false)
        val amperSyncManager = AmperSyncManager.getInstance(project)
        amperSyncManager.scheduleSync(syncTask)
        return syncTask.id
    }

    private val com.intellij.openapi.module.Module.isStandaloneAmper: Boolean
        get() = isAmperModule
}
