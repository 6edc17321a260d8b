// Stand-in for the IDE host's JSON-schema completion: what follows a completed property name, as YAML writes it.
package com.jetbrains.jsonSchema.impl

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.editor.EditorModificationUtil
import com.jetbrains.jsonSchema.extension.JsonLikePsiWalker

@Suppress("EnumEntryName")
enum class JsonSchemaType { _object, _array }

object JsonSchemaCompletionContributor {
    /** Adds `:` after the name at the caret, then [defaultValue], or a new indented line for an object or an array item. */
    @JvmStatic
    fun createPropertyInsertHandler(
        type: JsonSchemaType?, defaultValue: String, values: List<Any?>, walker: JsonLikePsiWalker, insertComma: Boolean,
    ): InsertHandler<LookupElement> =
        InsertHandler { context, _ ->
            val indent = context.document.text.take(context.editor.caretModel.offset).substringAfterLast('\n').takeWhile { it == ' ' } + "  "
            EditorModificationUtil.insertStringAtCaret(context.editor, ":" + when (type) {
                JsonSchemaType._object -> "\n$indent"
                JsonSchemaType._array -> "\n$indent- "
                else -> " $defaultValue"
            })
        }
}
