// Stand-in for the IDE host's JSON-schema view of a value.
package com.jetbrains.jsonSchema.extension.adapters;

import com.intellij.psi.PsiElement;

public interface JsonValueAdapter {
    PsiElement getDelegate();
    boolean isObject();
    boolean isArray();
    boolean isStringLiteral();
    boolean isNumberLiteral();
    boolean isBooleanLiteral();

    default boolean isNull() {
        return false;
    }

    /** This value as an object, or null. */
    JsonObjectValueAdapter getAsObject();
    /** This value as an array, or null. */
    JsonArrayValueAdapter getAsArray();
}
