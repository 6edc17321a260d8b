package com.intellij.amper.codeInsight

import com.intellij.patterns.ElementPattern
import com.intellij.patterns.StandardPatterns
import org.jetbrains.amper.frontend.types.SchemaType
import org.jetbrains.yaml.psi.YAMLKeyValue
import org.jetbrains.yaml.psi.YAMLMapping

/** The variant [keyValue]'s value is written as: the first object whose properties hold all its keys. */
fun resolveVariantType(type: SchemaType.VariantType, keyValue: YAMLKeyValue): SchemaType? {
    val keys = (keyValue.value as? YAMLMapping)?.keyValues.orEmpty().map { it.keyText }
    return type.variants.firstOrNull { variant ->
        variant is SchemaType.ObjectType && keys.all { key -> variant.declaration.properties.any { it.name == key } }
    }
}

/** Text that holds a reference to another value of the file: `${...}`. */
fun likeAmperReference(): ElementPattern<String> = StandardPatterns.string().contains("\${")
