/*
 * Connects the Amper lexer, parser and PSI classes to the platform. AmperParser builds nodes under
 * the FILE root type, and createElement then maps each composite node to its PSI class by element
 * type. Comment tokens are declared here so the platform treats them as comments, and string
 * tokens are declared as literal text.
 */
package com.intellij.amper.lang

import com.intellij.amper.lang.AmperElementTypes.CONTEXTUAL_STATEMENT
import com.intellij.amper.lang.AmperElementTypes.CONTEXT_BLOCK
import com.intellij.amper.lang.AmperElementTypes.CONTEXT_NAME
import com.intellij.amper.lang.AmperElementTypes.INVOCATION_EXPRESSION
import com.intellij.amper.lang.AmperElementTypes.LITERAL
import com.intellij.amper.lang.AmperElementTypes.OBJECT
import com.intellij.amper.lang.AmperElementTypes.PROPERTY
import com.intellij.amper.lang.AmperElementTypes.REFERENCE_EXPRESSION
import com.intellij.amper.lang.AmperElementTypes.STRING
import com.intellij.amper.lang.AmperElementTypes.STRING_LITERAL
import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lang.ASTNode
import com.intellij.lang.ParserDefinition
import com.intellij.openapi.project.Project
import com.intellij.psi.FileViewProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet

class AmperParserDefinition : ParserDefinition {
    override fun createLexer(project: Project?) = AmperLexer()
    override fun createParser(project: Project?) = AmperParser()
    override fun getFileNodeType() = FILE
    override fun getCommentTokens() = AmperTokenSets.COMMENTS
    override fun getStringLiteralElements(): TokenSet = TokenSet.create(STRING)
    override fun createFile(viewProvider: FileViewProvider): PsiFile = AmperFile(viewProvider)

    /**
     * Composite types not listed here get a plain ASTWrapperPsiElement, so every composite node
     * still has a PSI element.
     */
    override fun createElement(node: ASTNode): PsiElement = when (node.elementType) {
        PROPERTY -> AmperProperty(node)
        OBJECT -> AmperObject(node)
        LITERAL -> AmperLiteral(node)
        STRING_LITERAL -> AmperStringLiteral(node)
        REFERENCE_EXPRESSION -> AmperReferenceExpression(node)
        INVOCATION_EXPRESSION -> AmperInvocationExpression(node)
        CONTEXT_NAME -> AmperContextName(node)
        CONTEXTUAL_STATEMENT -> AmperContextualStatement(node)
        CONTEXT_BLOCK -> AmperContextBlock(node)
        else -> ASTWrapperPsiElement(node)
    }

    private companion object {
        /**
         * Kept in the companion so getFileNodeType returns the same element type on every call.
         */
        val FILE = IFileElementType(AmperLanguage.INSTANCE)
    }
}
