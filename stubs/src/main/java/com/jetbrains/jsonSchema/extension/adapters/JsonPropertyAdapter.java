// Stand-in for the IDE host's JSON-schema view of a property (name and value).
package com.jetbrains.jsonSchema.extension.adapters;

import com.intellij.psi.PsiElement;
import java.util.Collection;

public interface JsonPropertyAdapter {
    /** The name as the file means it (unquoted). */
    String getName();
    /** The name element as a value; its delegate is the name element. */
    JsonValueAdapter getNameValueAdapter();
    /** The value, or nothing when the property has none. */
    Collection<JsonValueAdapter> getValues();
    /** The property element. */
    PsiElement getDelegate();
    JsonObjectValueAdapter getParentObject();
}
