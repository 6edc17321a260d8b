/*
 * Each fix here targets the PSI element of a dependency build problem and rewrites the coordinates
 * quoted in the problem's message. The subclasses supply only `fixed`, which turns those quoted
 * coordinates into new text; the base class uses that result both in the action's title and as the
 * replacement. The constructor casts the problem's source to `PsiBuildProblemSource`, so a problem
 * from any other kind of source throws when its fix is built.
 */
package com.intellij.amper.codeInsight.quickFixes

import com.intellij.amper.AmperBundle
import com.intellij.amper.codeInsight.createProperty
import com.intellij.amper.codeInsight.replaceCoordinates
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModPsiUpdater
import com.intellij.modcommand.PsiUpdateModCommandAction
import com.intellij.psi.PsiElement
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.DependencyCoordinatesInGradleFormat
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.MavenClassifiersAreNotSupported
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.MavenCoordinatesHaveLineBreak
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.MavenCoordinatesHavePartEndingWithDot
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.MavenCoordinatesHaveSlash
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.MavenCoordinatesHaveSpace
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.MavenCoordinatesMessage
import org.jetbrains.amper.frontend.dr.resolver.diagnostics.reporters.DependencyBuildProblem
import org.jetbrains.amper.frontend.messages.PsiBuildProblemSource

/** Writes the coordinates of the dependency [problem] is about as [fixed] makes them from the written ones. */
abstract class MavenCoordinatesQuickFix(problem: DependencyBuildProblem, message: MavenCoordinatesMessage, private val nameKey: String) :
    PsiUpdateModCommandAction<PsiElement>((problem.source as PsiBuildProblemSource).psiElement) {
    /**
     * The coordinates come from the message, not from the element, so `fixed` always works on the
     * text as it was reported.
     */
    private val coordinates = message.coordinates

    protected abstract fun fixed(coordinates: String): String

    /**
     * The title shows the result. For example, for "org.example :lib:1.0" the remove-space fix
     * shows "org.example:lib:1.0".
     */
    override fun getFamilyName(): String = AmperBundle.message(nameKey, fixed(coordinates))

    override fun invoke(context: ActionContext, element: PsiElement, updater: ModPsiUpdater) {
        // `fixed` is applied to the same stored coordinates as the title, so the edit matches what
        // the title promised.
        element.replaceCoordinates(fixed(coordinates))
    }
}

class MavenCoordinatesRemoveSpaceQuickFix(problem: DependencyBuildProblem, message: MavenCoordinatesHaveSpace) :
    MavenCoordinatesQuickFix(problem, message, "quickfix.maven.coordinates.remove.space") {
    /**
     * Only spaces and tabs are dropped: "g: a:1.0" becomes "g:a:1.0".
     */
    override fun fixed(coordinates: String) = coordinates.filterNot { it == ' ' || it == '\t' }
}

class MavenCoordinatesRemoveLineBreakQuickFix(problem: DependencyBuildProblem, message: MavenCoordinatesHaveLineBreak) :
    MavenCoordinatesQuickFix(problem, message, "quickfix.maven.coordinates.remove.line.break") {
    /**
     * Both CR and LF are dropped, so a CRLF break disappears completely.
     */
    override fun fixed(coordinates: String) = coordinates.filterNot { it == '\n' || it == '\r' }
}

class MavenCoordinatesRemoveSlashQuickFix(problem: DependencyBuildProblem, message: MavenCoordinatesHaveSlash) :
    MavenCoordinatesQuickFix(problem, message, "quickfix.maven.coordinates.remove.slash") {
    /**
     * Slashes of both kinds are deleted, not replaced: "com/acme:lib:1" becomes "comacme:lib:1".
     */
    override fun fixed(coordinates: String) = coordinates.filterNot { it == '/' || it == '\\' }
}

class MavenCoordinatesRemoveTrailingDotsQuickFix(problem: DependencyBuildProblem, message: MavenCoordinatesHavePartEndingWithDot) :
    MavenCoordinatesQuickFix(problem, message, "quickfix.maven.coordinates.remove.trailing.dots") {
    /**
     * Dots are trimmed from the end of each colon-separated part only: "g.:a..:1.0" becomes
     * "g:a:1.0", and dots inside a part stay.
     */
    override fun fixed(coordinates: String) = coordinates.split(':').joinToString(":") { it.trimEnd('.') }
}

class RemoveMavenClassifierQuickFix(problem: DependencyBuildProblem, message: MavenClassifiersAreNotSupported) :
    MavenCoordinatesQuickFix(problem, message, "quickfix.maven.coordinates.remove.classifier") {
    /**
     * The last colon-separated part is dropped: "g:a:1.0:sources" becomes "g:a:1.0". Text with no
     * colon comes back unchanged.
     */
    override fun fixed(coordinates: String) = coordinates.substringBeforeLast(':')
}

class UnresolvedGradleMavenDependencyQuickFix(problem: DependencyBuildProblem, private val message: DependencyCoordinatesInGradleFormat) :
    MavenCoordinatesQuickFix(problem, message, "quickfix.maven.coordinates.from.gradle") {
    /**
     * The written coordinates are ignored; the message already carries the Maven form.
     */
    override fun fixed(coordinates: String) = message.mavenCoordinates
}

/** Writes the classifier as what it stands for, the dependency's scope or `exported` (`g:a:v: exported`). */
class MavenClassifierAddMissingSpaceQuickFix(problem: DependencyBuildProblem, private val message: MavenClassifiersAreNotSupported) :
    MavenCoordinatesQuickFix(problem, message, "quickfix.maven.coordinates.add.space") {
    /**
     * This is used for the title only: "g:a:1.0:exported" becomes "g:a:1.0: exported".
     */
    override fun fixed(coordinates: String) = coordinates.substringBeforeLast(':') + ": " + message.classifier

    override fun invoke(context: ActionContext, element: PsiElement, updater: ModPsiUpdater) {
        // Instead of rewriting the coordinates, the whole element is replaced by a property whose
        // key is the coordinates without the classifier and whose value is the classifier. If
        // `createProperty` returns null, nothing changes.
        element.createProperty(message.coordinates.substringBeforeLast(':'), message.classifier)?.let(element::replace)
    }
}
