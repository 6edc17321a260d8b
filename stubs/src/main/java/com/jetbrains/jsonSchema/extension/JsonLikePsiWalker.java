// Stand-in for the IDE host's JSON-schema walker: reads a JSON-like file (YAML, the plug-in's own
// language) as objects, arrays and literals. Walkers are registered in plugin.xml as
// `com.intellij.json.jsonLikePsiWalker` with the `language` they read.
package com.jetbrains.jsonSchema.extension;

import com.intellij.lang.Language;
import com.intellij.openapi.extensions.ExtensionDescriptor;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.jsonSchema.extension.adapters.JsonPropertyAdapter;
import com.jetbrains.jsonSchema.extension.adapters.JsonValueAdapter;
import java.util.Collection;
import java.util.List;

public interface JsonLikePsiWalker {
    ExtensionPointName<JsonLikePsiWalker> EP_NAME = new ExtensionPointName<>("com.intellij.json.jsonLikePsiWalker");

    /** An adapter when [element] is a value (object, array, literal), else null. */
    JsonValueAdapter createValueAdapter(PsiElement element);
    /** The nearest property holding [element], the element itself included. */
    JsonPropertyAdapter getParentPropertyAdapter(PsiElement element);
    /** The top-level values of [file]. */
    Collection<PsiElement> getRoots(PsiFile file);
    /** The nearest object or array above [element]. */
    PsiElement getParentContainer(PsiElement element);

    default JsonLikeSyntaxAdapter getSyntaxAdapter(Project project) {
        return null;
    }

    /** The value of a literal as the file means it (unquoted, unescaped). */
    default String getNodeTextForValidation(PsiElement element) {
        return com.intellij.openapi.util.text.StringUtil.unquoteString(element.getText());
    }

    static JsonLikePsiWalker getWalker(PsiElement element) {
        Language language = element.getLanguage();
        List<ExtensionDescriptor> descriptors = EP_NAME.getDescriptors();
        for (int i = 0; i < descriptors.size(); i++) {
            Language registered = Language.findLanguageByID(descriptors.get(i).getAttributes().get("language"));
            if (registered != null && language.isKindOf(registered)) return EP_NAME.getExtensionList().get(i);
        }
        return null;
    }
}
