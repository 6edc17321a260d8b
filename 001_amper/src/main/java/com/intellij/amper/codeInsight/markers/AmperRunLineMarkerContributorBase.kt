/*
 * Supplies run markers for the gutter in Amper project files and works out which product type a
 * clicked element belongs to. Subclasses produce the actions for an element, and getInfo wraps
 * each one in AmperRunWrapperAction so that both update and actionPerformed see a data context
 * flagged with AMPER_MARKER_DATA_KEY. getProductTypeString goes from a leaf to its parent and
 * reads a string value from it. It then finds the enclosing property through a YAML or Amper
 * walker and returns a value only when that property, or the parent of a "type" property, is named
 * "product". contextToProduct applies this to a configuration's location element.
 */
package com.intellij.amper.codeInsight.markers

import com.intellij.amper.codeInsight.PropertyWrapper
import com.intellij.amper.codeInsight.getProjectedProductTypeText
import com.intellij.amper.codeInsight.isAmperElement
import com.intellij.amper.lang.AmperElement
import com.intellij.amper.lang.AmperObject
import com.intellij.amper.lang.AmperReferenceExpression
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.amper.project.isStandaloneAmperProject
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.AnActionWrapper
import com.intellij.openapi.actionSystem.CustomizedDataContext
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.impl.source.tree.LeafPsiElement
import com.intellij.ui.IconManager
import com.intellij.ui.PlatformIcons
import org.jetbrains.amper.frontend.Platform
import org.jetbrains.amper.frontend.schema.ProductType
import org.jetbrains.yaml.psi.YAMLPsiElement
import org.jetbrains.yaml.schema.YamlJsonPsiWalker

abstract class AmperRunLineMarkerContributorBase : RunLineMarkerContributor() {
    /**
     * Returns null, so no marker is drawn, when the subclass offers no actions; otherwise every
     * action is wrapped so that the flag reaches it.
     */
    override fun getInfo(element: PsiElement): Info? {
        val actions = getRunActions(element)
        if (actions.isEmpty()) return null
        // No extra tooltip is shown.
        return Info(
            RUN_AMPER_ICON,
            actions
                .map { action ->
                    AmperRunWrapperAction(action)
                }.toTypedArray(),
            null,
        )
    }

    /**
     * Supplies the actions for one element; returning an empty list suppresses the marker.
     */
    protected abstract fun getRunActions(element: PsiElement): List<AnAction>

    /**
     * Passes update and actionPerformed on to the wrapped action with a rebuilt event, so the
     * delegate can tell from AMPER_MARKER_DATA_KEY that it was started from this marker.
     */
    class AmperRunWrapperAction(
        private val delegate: AnAction,
    ) : AnActionWrapper(delegate) {
        override fun update(e: AnActionEvent) {
            // Both update and actionPerformed use the wrapped context, so the delegate decides its
            // presentation with the same flag it later runs with.
            delegate.update(e.withDataContext(wrapDataContext(e.dataContext)))
        }

        override fun actionPerformed(e: AnActionEvent) {
            delegate.actionPerformed(e.withDataContext(wrapDataContext(e.dataContext)))
        }

        // Marks the data context as coming from an Amper run line marker
        private fun wrapDataContext(originalContext: DataContext): DataContext =
            CustomizedDataContext.withSnapshot(originalContext) {
                // The flag is added on top of the data already available from the original
                // context.
                it[AMPER_MARKER_DATA_KEY] = true
            }
    }

    companion object {
        /**
         * Read by delegate actions; it is set to true only in contexts built by wrapDataContext.
         */
        val AMPER_MARKER_DATA_KEY = DataKey.create<Boolean>("AmperLineMarkerContext")

        val RUN_AMPER_ICON = IconManager.getInstance().getPlatformIcon(PlatformIcons.TestStateRun)

        /**
         * A null element gives false, and so does any element for which isAmperElement is not
         * true.
         */
        fun checkContainingFile(element: PsiElement?): Boolean = element?.isAmperElement() == true

        /**
         * For YAML "product: jvm/app", the leaf's parent yields "jvm/app" and its property is
         * "product", so "jvm/app" is returned. For "product:" with a nested "type: jvm/app", the
         * "type" property leads up to "product" and the result is also "jvm/app".
         */
        fun getProductTypeString(leafElement: PsiElement): String? {
            val project = leafElement.project
            // Returns nothing at all outside standalone Amper projects.
            if (!project.isStandaloneAmperProject) {
                return null
            }
            // here we analyze only leaves with text
            val element =
                when (leafElement) {
                    is LeafPsiElement -> {
                        // Only leaves are analysed; the parent is the node that holds the value
                        // text.
                        leafElement.parent
                    }

                    else -> {
                        // Composite elements are rejected here, so callers must pass a leaf.
                        return null
                    }
                }
            // The walker is chosen by the element's language. If it is null, every later step that
            // needs it yields null.
            val walker =
                when (element) {
                    is YAMLPsiElement -> YamlJsonPsiWalker.INSTANCE
                    is LeafPsiElement if element.parent is YAMLPsiElement -> YamlJsonPsiWalker.INSTANCE
                    is AmperElement -> AmperJsonLikePsiWalker
                    is LeafPsiElement if element.parent is AmperElement -> AmperJsonLikePsiWalker
                    else -> null
                }

            // Here we are getting the string value of the leaf's parent element
            val value =
                element.let {
                    // For a reference whose text is "jvmApp", the "App" suffix is dropped, and the
                    // text is matched against a product type whose value is "jvm/app".
                    if (it is AmperReferenceExpression) {
                        if (it.text.endsWith("App")) {
                            for (productType in ProductType.values()) {
                                if (productType.value == it.text.removeSuffix("App") + "/app") {
                                    return@let productType.value
                                }
                            }
                        }
                        // Otherwise, a known platform name, or a "$" reference that is not nested
                        // in another reference, is taken as written. Anything else must be a
                        // string literal.
                        return@let if (Platform.get(it.text) != null) {
                            it.text
                        } else if (it.text.startsWith("$") && it.parent !is AmperReferenceExpression) {
                            it.text
                        } else {
                            walker?.createValueAdapter(it)?.takeIf { adapter -> adapter.isStringLiteral }?.let { adaptedValue ->
                                StringUtil.unquoteString(adaptedValue.delegate.text)
                            }
                        }
                    }
                    // Non-reference elements must hold a string literal; if no value is found
                    // here, the whole lookup returns null.
                    return@let walker?.createValueAdapter(it)?.takeIf { adapter -> adapter.isStringLiteral }?.let { adaptedValue ->
                        StringUtil.unquoteString(adaptedValue.delegate.text)
                    }
                } ?: return null

            // Get the property from the value
            val originProperty: PropertyWrapper? =
                walker?.getParentPropertyAdapter(element)?.let {
                    PropertyWrapper(it)
                }

            // if we start from type find product
            val parentToCheck = if (originProperty?.name == "type") {
                // When the value sits under "type", the property one level up is looked up
                // instead, with a walker chosen for that parent element.
                originProperty?.ownElement?.parent?.let {
                    val parentWalker =
                        when (it) {
                            is YAMLPsiElement -> YamlJsonPsiWalker.INSTANCE
                            is LeafPsiElement if it.parent is YAMLPsiElement -> YamlJsonPsiWalker.INSTANCE
                            is AmperElement -> AmperJsonLikePsiWalker
                            is LeafPsiElement if it.parent is AmperElement -> AmperJsonLikePsiWalker
                            else -> null
                        }

                    parentWalker?.getParentPropertyAdapter(it)?.let {
                        PropertyWrapper(it)
                    }
                }
            } else {
                // Otherwise the value's own property must itself be named "product".
                originProperty
            }
            // only product properties are handled
            if (parentToCheck?.name != "product") {
                // Values under any other property, or with no property found, give null.
                return null
            }
            // Product type was found
            val originProductValue = originProperty ?: return null
            // Property value
            val originValueElement = originProductValue.valueElement ?: return null
            // property value walker
            val valueWalker =
                when (originValueElement) {
                    is YAMLPsiElement -> YamlJsonPsiWalker.INSTANCE
                    is LeafPsiElement if originValueElement.parent is YAMLPsiElement -> YamlJsonPsiWalker.INSTANCE
                    is AmperElement -> AmperJsonLikePsiWalker
                    is LeafPsiElement if originValueElement.parent is AmperElement -> AmperJsonLikePsiWalker
                    else -> null
                }

            // The result is read again from the enclosing property's value element, using the same
            // reference and string-literal rules as above.
            val psiValue =
                originValueElement.let {
                    if (it is AmperReferenceExpression) {
                        if (it.text.endsWith("App")) {
                            for (productType in ProductType.values()) {
                                if (productType.value == it.text.removeSuffix("App") + "/app") {
                                    return@let productType.value
                                }
                            }
                        }
                        return@let if (Platform.get(it.text) != null) {
                            it.text
                        } else if (it.text.startsWith("$") && it.parent !is AmperReferenceExpression) {
                            it.text
                        } else {
                            valueWalker
                                ?.createValueAdapter(it)
                                ?.takeIf { adapter ->
                                    // check that it is string and not enum
                                    adapter.isStringLiteral
                                }?.let { stringAdapter ->
                                    StringUtil.unquoteString(stringAdapter.delegate.text)
                                }
                        }
                    }
                    return@let valueWalker?.createValueAdapter(it)?.takeIf { adapter ->
                        // check that it is string and not enum
                        adapter.isStringLiteral
                    }?.let {
                        StringUtil.unquoteString(
                            it.delegate.text,
                        )
                    }
                } ?: originValueElement.let {
                    // If no string is found and the value is an AmperObject, the product type text
                    // projected from its constructor reference is used. Any other element gives
                    // null.
                    if (it is AmperObject) {
                        it.constructorReference?.getProjectedProductTypeText()
                    } else {
                        null
                    }
                }

            return psiValue
        }

        /**
         * Tries the location's element first and falls back to its parent when that yields null; a
         * missing location gives null.
         */
        fun contextToProduct(context: ConfigurationContext): String? {
            return context
                .location
                ?.psiElement
                ?.let { getProductTypeString(it) }
                ?: context
                    .location
                    ?.psiElement
                    ?.parent
                    ?.let { getProductTypeString(it) }
        }
    }
}
