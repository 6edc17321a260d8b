/*
 * Defines the Amper lexer tokens and parser tree node types, each as one IElementType of
 * AmperLanguage.
 */
package com.intellij.amper.lang

import com.intellij.psi.tree.IElementType

/**
 * The tokens of the lexer and the element types of the tree the parser builds.
 */
object AmperElementTypes {
    /**
     * Each call creates a separate instance, and types are compared by identity, so each one is
     * created once and kept as a field.
     */
    private fun type(name: String) = IElementType(name, AmperLanguage.INSTANCE)

    val IDENTIFIER = type("IDENTIFIER")
    val STRING = type("STRING")
    val NUMBER = type("NUMBER")
    val BOOLEAN = type("BOOLEAN")
    val LBRACE = type("{")
    val RBRACE = type("}")
    val LPARENTH = type("(")
    val RPARENTH = type(")")
    val EQ = type("=")
    val COMMA = type(",")
    val DOT = type(".")
    val AT = type("@")
    val LINE_COMMENT = type("LINE_COMMENT")
    val BLOCK_COMMENT = type("BLOCK_COMMENT")

    /**
     * From here on, the types name tree nodes. AmperLexer produces only the types above, plus
     * whitespace and bad characters.
     */
    val PROPERTY = type("PROPERTY")
    val OBJECT = type("OBJECT")
    val LITERAL = type("LITERAL")
    val STRING_LITERAL = type("STRING_LITERAL")
    val REFERENCE_EXPRESSION = type("REFERENCE_EXPRESSION")
    val INVOCATION_EXPRESSION = type("INVOCATION_EXPRESSION")
    val CONTEXT_NAME = type("CONTEXT_NAME")
    val CONTEXTUAL_STATEMENT = type("CONTEXTUAL_STATEMENT")
    val CONTEXT_BLOCK = type("CONTEXT_BLOCK")
}
