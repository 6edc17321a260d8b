// Stand-in for the IDE host's JSON-schema syntax adapter: creates and inserts properties and
// array items in the syntax of one JSON-like language.
package com.jetbrains.jsonSchema.extension;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;

public interface JsonLikeSyntaxAdapter {
    /** A detached property `name: value`. */
    PsiElement createProperty(String name, String value, Project project);
    PsiElement createEmptyArray(Project project, boolean preferInline);

    default PsiElement createEmptyArray(Project project) {
        return createEmptyArray(project, false);
    }

    /** Appends an item to [array]; returns the added element. */
    PsiElement addArrayItem(PsiElement array, String itemValue);

    default void ensureComma(PsiElement self, PsiElement newElement) {
    }

    default void removeIfComma(PsiElement forward) {
    }

    default boolean fixWhitespaceBefore(PsiElement initialElement, PsiElement element) {
        return true;
    }

    default PsiElement adjustNewProperty(PsiElement element) {
        return element;
    }

    default PsiElement adjustPropertyAnchor(LeafPsiElement element) {
        return element;
    }

    /**
     * Adds [newProperty] after the last child of the same element type in [contextForInsertion], or,
     * in an empty object, before its closing leaf; returns the added property.
     */
    default PsiElement addProperty(PsiElement contextForInsertion, PsiElement newProperty) {
        PsiElement last = null;
        for (PsiElement child = contextForInsertion.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNode().getElementType() == newProperty.getNode().getElementType()) last = child;
        }
        PsiElement closing = contextForInsertion.getLastChild();
        PsiElement added = last != null ? contextForInsertion.addAfter(newProperty, last)
            : closing instanceof LeafPsiElement ? contextForInsertion.addBefore(newProperty, closing)
            : contextForInsertion.add(newProperty);
        if (last != null) ensureComma(last, added);
        added = adjustNewProperty(added);
        fixWhitespaceBefore(added, added);
        return added;
    }
}
