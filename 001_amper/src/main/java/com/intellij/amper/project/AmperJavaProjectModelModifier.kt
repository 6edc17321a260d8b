/*
 * Makes the IDE's add-module, add-library and add-external-library actions also write the
 * dependency into Amper module files. Each entry point returns null unless the project is a
 * standalone Amper project. Otherwise it runs its body in a coroutine on the Amper scope and
 * returns a promise that completes when the body ends, or fails with whatever it threw. The module
 * and library paths first update the IDE model through the stock modifier on the EDT, then edit
 * the module file PSI in a write command, schedule a sync and wait for smart mode.
 */
package com.intellij.amper.project

import com.intellij.amper.AmperBundle
import com.intellij.amper.addDependenciesToModuleFile
import com.intellij.amper.amperCoroutineScope
import com.intellij.amper.findAmperModuleFile
import com.intellij.amper.findFragmentForPlatformModule
import com.intellij.amper.findModuleRelativePath
import com.intellij.amper.codeInsight.catalog.AmperCatalogResolver
import com.intellij.amper.project.entities.amperLibraryExtension
import com.intellij.amper.project.sync.AmperSyncManager
import com.intellij.amper.project.sync.AmperSyncResult
import com.intellij.amper.project.sync.AmperSyncTaskDescriptor
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.waitForSmartMode
import com.intellij.openapi.roots.DependencyScope
import com.intellij.openapi.roots.ExternalLibraryDescriptor
import com.intellij.openapi.roots.JavaProjectModelModifier
import com.intellij.openapi.roots.impl.IdeaProjectModelModifier
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.vfs.findPsiFile
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.pom.java.LanguageLevel
import com.intellij.workspaceModel.ide.legacyBridge.findLibraryEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.amper.frontend.schema.DependencyScope as AmperDependencyScope
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.await

/**
 * Holds one IDEA modifier as a delegate, and every Amper edit goes through
 * invokeAsyncIfAmperProject.
 */
internal class AmperJavaProjectModelModifier(private val project: Project) : JavaProjectModelModifier(), Disposable.Default {
    /**
     * Used by the module and library paths to register the dependency in the IDE model before the
     * Amper file is edited.
     */
    private val ideaProjectModelModifier = IdeaProjectModelModifier(project)

    override fun addModuleDependency(
        from: Module,
        to: Module,
        scope: DependencyScope,
        exported: Boolean,
    ): Promise<Void?>? {
        return invokeAsyncIfAmperProject {
            doAddModuleDependency(from, to, scope, exported)
        }
    }

    private suspend fun doAddModuleDependency(from: Module, to: Module, scope: DependencyScope, exported: Boolean) {
        // Each missing piece here returns early with no change, and the promise still resolves
        // successfully.
        val fragment = from.findFragmentForPlatformModule() ?: return
        val buildFile = from.findAmperModuleFile() ?: return
        val buildFilePsi = readAction { buildFile.findPsiFile(project) } ?: return
        val toDir = to.findAmperModuleFile()?.parent ?: return
        // The entry written to the file is the path from this module file to the target module's
        // directory.
        val relativePath = findModuleRelativePath(buildFile, toDir) ?: return

        // Register the dependency in the IDE project model first
        withContext(Dispatchers.EDT) {
            // The delegate may return null, in which case there is nothing to await.
            ideaProjectModelModifier.addModuleDependency(from, to, scope, exported)?.await()
        }

        // For example, TEST maps to ALL with isTest true, so the entry goes into the test variant
        // of the fragment.
        val (amperDependencyScope, isTest) = scope.toAmperScopeAndTest()
        writeCommandAction(project, AmperBundle.message("java.project.model.modifier.add.module")) {
            addDependenciesToModuleFile(
                buildFilePsi, listOf(relativePath),
                fragment.modifier, amperDependencyScope, isTest, exported
            )
        }

        // This only queues a sync; waiting for smart mode then suspends until indexing finishes.
        scheduleSync()
        waitForSmartMode(project)
    }

    override fun addLibraryDependency(
        from: Module,
        library: Library,
        scope: DependencyScope,
        exported: Boolean,
    ): Promise<Void?>? {
        return invokeAsyncIfAmperProject {
            doAddLibraryDependency(from, library, scope, exported)
        }
    }

    private suspend fun doAddLibraryDependency(from: Module, library: Library, scope: DependencyScope, exported: Boolean) {
        val fragment = from.findFragmentForPlatformModule() ?: return
        val buildFilePsi = readAction { from.findAmperModuleFile()?.findPsiFile(project) } ?: return
        val libraryEntity = library.findLibraryEntity(project.workspaceModel.currentSnapshot) ?: return
        val mavenCoordinates =
            libraryEntity.amperLibraryExtension?.run { parentKmpCoordinates ?: coordinates } ?: return
        val coordinates = mavenCoordinates.run { "$groupId:$artifactId:$version" }
        // May turn the literal "group:artifact:version" into a catalog reference; it reads PSI,
        // hence the read action.
        val modifiedCoordinates = readAction { AmperCatalogResolver.replaceToCatalogIfPossible(coordinates, buildFilePsi) }

        withContext(Dispatchers.EDT) {
            // Here the delegate's promise is awaited after leaving the EDT context, not inside it.
            ideaProjectModelModifier.addLibraryDependency(from, library, scope, exported)
        }?.await()

        val (amperDependencyScope, isTest) = scope.toAmperScopeAndTest()
        writeCommandAction(project, AmperBundle.message("java.project.model.modifier.add.library")) {
            addDependenciesToModuleFile(
                buildFilePsi, listOf(modifiedCoordinates),
                fragment.modifier, amperDependencyScope, isTest, exported
            )
        }

        scheduleSync()
        waitForSmartMode(project)
    }

    override fun addExternalLibraryDependency(
        modules: Collection<Module>,
        descriptor: ExternalLibraryDescriptor,
        scope: DependencyScope,
    ): Promise<Void?>? {
        return invokeAsyncIfAmperProject {
            val coordinates = descriptor.run {
                buildString {
                    append(libraryGroupId)
                    append(':')
                    append(libraryArtifactId)
                    // Preferred version wins, then max, then min. With preferred null and max
                    // "2.0" this gives "g:a:2.0". A null or blank result leaves "g:a" with no
                    // version part.
                    val versionToAdd = preferredVersion ?: maxVersion ?: minVersion
                    if (!versionToAdd.isNullOrBlank()) {
                        append(':')
                        append(versionToAdd)
                    }
                }
            }

            val mappedModules = readAction {
                // Modules lacking a module file or a platform fragment are silently dropped, and
                // an empty result edits nothing.
                modules.mapNotNull {
                    val buildFile = it.findAmperModuleFile()?.findPsiFile(project) ?: return@mapNotNull null
                    val fragment = it.findFragmentForPlatformModule() ?: return@mapNotNull null
                    buildFile to fragment
                }
            }

            val (amperDependencyScope, isTest) = scope.toAmperScopeAndTest()
            writeCommandAction(project, AmperBundle.message("java.project.model.modifier.add.libraries")) {
                mappedModules.forEach { (buildFilePsi, fragment) ->
                    val modifiedCoordinates = AmperCatalogResolver.replaceToCatalogIfPossible(coordinates, buildFilePsi)

                    // No exported flag is passed here, so the callee's default applies.
                    addDependenciesToModuleFile(
                        buildFilePsi, listOf(modifiedCoordinates),
                        fragment.modifier, amperDependencyScope, isTest
                    )
                }
            }

            val syncTask = AmperSyncTaskDescriptor(projectRoot = AmperProjectManager.getInstance(project).projectRoot, explicitReload = false)
            // Unlike the other paths, this sync runs and is awaited here rather than queued. A
            // non-success result throws IllegalStateException, which turns into a promise error,
            // while the file edits already made stay in place.
            val syncResult = AmperSyncManager.getInstance(project).sync(syncTask)
            check(syncResult == AmperSyncResult.SUCCESS) { "Failed to sync Amper project" }

            waitForSmartMode(project)
        }
    }

    /**
     * Language level changes are not handled, whatever the project type.
     */
    override fun changeLanguageLevel(module: Module, level: LanguageLevel): Promise<Void?>? = null

    private fun invokeAsyncIfAmperProject(body: suspend () -> Unit): Promise<Void?>? {
        // A null return is how non-Amper projects are left to other modifiers.
        if (!project.isStandaloneAmperProject) return null
        val promise = AsyncPromise<Void?>()
        project.amperCoroutineScope().launch {
            // Catching Throwable also catches cancellation, so a cancelled body fails the promise
            // instead of leaving it pending.
            try {
                body()
                promise.setResult(null)
            }
            catch (e: Throwable) {
                promise.setError(e)
            }
        }
        return promise
    }

    private suspend fun scheduleSync() {
        // The false argument is explicitReload, matching the named form used in the
        // external-library path.
        val task = AmperSyncTaskDescriptor(AmperProjectManager.getInstance(project).projectRoot, false)
        AmperSyncManager.getInstance(project).scheduleSync(task)
    }

    /**
     * The when covers all four scopes. PROVIDED becomes COMPILE_ONLY, RUNTIME becomes
     * RUNTIME_ONLY, and only TEST sets the test flag.
     */
    private fun DependencyScope.toAmperScopeAndTest() = when (this) {
        DependencyScope.COMPILE -> AmperDependencyScope.ALL to false
        DependencyScope.TEST -> AmperDependencyScope.ALL to true
        DependencyScope.RUNTIME -> AmperDependencyScope.RUNTIME_ONLY to false
        DependencyScope.PROVIDED -> AmperDependencyScope.COMPILE_ONLY to false
    }
}
