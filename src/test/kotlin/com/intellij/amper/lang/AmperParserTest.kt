/*
 * Tests the Amper language parser and the APIs built on its tree, using snippets parsed into
 * in-memory AmperFile instances within a bare project. Each test runs text through parse, then
 * checks either the PSI tree, rendered by tree as nested element types, or what reads and edits
 * that tree. These are the property lists, context names and error elements, the JSON-like walker
 * that presents braces as objects or collections, and the syntax adapter that creates properties
 * and appends items. The project is disposed after each test.
 */
package com.intellij.amper.lang

import com.intellij.amper.lang.impl.getContextNames
import com.intellij.amper.lang.impl.getPropertyList
import com.intellij.amper.langImpl.adapter.AmperJsonLikePsiWalker
import com.intellij.amper.langImpl.adapter.AmperSyntaxAdapter
import com.intellij.lang.ASTNode
import com.intellij.openapi.Disposer
import com.intellij.openapi.project.ProjectImpl
import com.intellij.psi.PsiErrorElement
import com.intellij.psi.PsiFileFactory
import com.intellij.psi.TokenType
import com.intellij.psi.util.PsiTreeUtil
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class AmperParserTest {
    init {
        System.setProperty("idea.is.unit.test", "true")
    }

    /**
     * Bare project rooted in a temp directory, serving as context for the PSI file factory and
     * disposed by close.
     */
    private val project = ProjectImpl(Files.createTempDirectory("amper-parser"))

    @AfterTest
    fun close() = Disposer.dispose(project)

    /**
     * Parses text as an in-memory file of the Amper language; the cast fails if the factory
     * returns another file class.
     */
    private fun parse(text: String) = PsiFileFactory.getInstance(project).createFileFromText("module.amper", AmperLanguage.INSTANCE, text) as AmperFile

    /**
     * A leaf renders as its own text, anything else as TYPE(children) with whitespace dropped and
     * children joined by single spaces; e.g. enabled = true renders as PROPERTY(enabled =
     * LITERAL(true)), and a line comment stays as its text.
     */
    private fun tree(node: ASTNode): String = if (node.firstChildNode == null) node.text
    else "${node.elementType}(" + node.getChildren(null).filter { it.elementType != TokenType.WHITE_SPACE }.joinToString(" ") { tree(it) } + ")"

    @Test
    fun `every form of the language makes its element`() {
        // The snippet covers a constructor reference, context names before a property, a call with
        // a trailing line comment, a dotted $ reference and a context block; ${'$'} puts a literal
        // dollar sign in the raw string.
        val file = parse("""
            product = jvmApp { platforms { jvm } }
            @jvm @android dependencies {
              maven("g:a:1", 2) // note
              ${'$'}libs.foo.bar
            }
            @test { "test-settings" { enabled = true } }
        """.trimIndent())
        // Expected shapes of the three top-level statements: dotted references nest left to right,
        // comments stay in the tree, and a quoted key keeps its quotes in the node text.
        assertEquals(listOf(
            "PROPERTY(product = OBJECT(REFERENCE_EXPRESSION(jvmApp) { PROPERTY(platforms OBJECT({ REFERENCE_EXPRESSION(jvm) })) }))",
            "CONTEXTUAL_STATEMENT(CONTEXT_NAME(@ jvm) CONTEXT_NAME(@ android) PROPERTY(dependencies OBJECT({ " +
                "INVOCATION_EXPRESSION(maven ( STRING_LITERAL(\"g:a:1\") , LITERAL(2) )) // note " +
                "REFERENCE_EXPRESSION(REFERENCE_EXPRESSION(REFERENCE_EXPRESSION(\$libs) . foo) . bar) })))",
            "CONTEXT_BLOCK(CONTEXT_NAME(@ test) { PROPERTY(\"test-settings\" OBJECT({ PROPERTY(enabled = LITERAL(true)) })) })",
        ), file.node.getChildren(null).filter { it.elementType != TokenType.WHITE_SPACE }.map(::tree))
        // getPropertyList also reaches properties inside contextual statements and context blocks,
        // and names come without quotes.
        assertEquals(listOf("product", "dependencies", "test-settings"), file.getPropertyList().map { it.name })
        assertEquals("jvmApp", (file.getPropertyList()[0].value as AmperObject).constructorReference?.text)
        val dependencies = file.getPropertyList()[1]
        // Context names belong to the statement that is the property's parent, not to the
        // property, and come without the @.
        assertEquals(listOf("jvm", "android"), (dependencies.parent as AmperContextualStatement).getContextNames())
        val invocation = (dependencies.value as AmperObject).objectElementList.first() as AmperInvocationExpression
        // Arguments are given as source text, so the string keeps its quotes.
        assertEquals(listOf("\"g:a:1\"", "2"), invocation.arguments.map { it.text })
    }

    @Test
    fun `syntax errors become error elements and the rest still parses`() {
        // Input with a missing value, a stray ')', an unclosed call and an unclosed brace.
        val file = parse("a = )\nb { c = 1 d(\"x\"\n")
        // Errors come in document order with these messages.
        assertEquals(listOf("Value expected", "Unexpected ')'", "')' expected", "'}' expected"),
            PsiTreeUtil.findChildrenOfType(file, PsiErrorElement::class.java).map { it.errorDescription })
        // Recovery still yields both top-level properties.
        assertEquals(listOf("a", "b"), file.getPropertyList().map { it.name })
        // The tree covers every input character, errors included, so the file text equals the
        // input.
        assertEquals("a = )\nb { c = 1 d(\"x\"\n", file.text)
    }

    @Test
    fun `the walker reads braces as objects or collections, keys without their context names`() {
        // settings carries a context name, empty has empty braces, and list holds bare values
        // instead of properties.
        val file = parse("@jvm settings { release = 17 }\nempty {}\nlist { \"a\" true x(\"y\") }")
        val root = AmperJsonLikePsiWalker.createValueAdapter(file)!!.asObject!!
        // The walker sees the file as an object whose property names come without the @jvm
        // context.
        assertEquals(listOf("settings", "empty", "list"), root.propertyList.map { it.name })
        val (settings, empty, list) = root.propertyList.map { it.values.single() }
        // Braces holding a property read as an object only, and 17 reads as a number literal.
        assertTrue(settings.isObject && !settings.isArray && settings.asObject!!.propertyList.single().values.single().isNumberLiteral)
        // Empty braces read as both object and array.
        assertTrue(empty.isObject && empty.isArray)
        // Among list's elements only the quoted a is a string; true is a boolean and the call
        // x("y") is neither, and braces of bare values are not an object.
        assertEquals(listOf(true, false, false), list.asArray!!.elements.map { it.isStringLiteral })
        assertTrue(list.asArray!!.elements[1].isBooleanLiteral && list.asObject == null)
        // The first literal in the file is 17, so its parent property is release.
        val release = AmperJsonLikePsiWalker.getParentPropertyAdapter(PsiTreeUtil.findChildOfType(file, AmperLiteral::class.java)!!)!!
        // The parent object of release is the settings braces, whose parent property is settings,
        // so the walker climbs one property at a time.
        assertEquals(listOf("release", "settings"), listOf(release.name, AmperJsonLikePsiWalker.getParentPropertyAdapter(release.parentObject!!.delegate)?.name))
    }

    @Test
    fun `the syntax adapter quotes what is not a name or number and appends items on new lines`() {
        // A key with a hyphen and a non-numeric value are both quoted.
        assertEquals("\"my-key\" = \"abc\"", AmperSyntaxAdapter.createProperty("my-key", "abc", project).text)
        // A plain name and a number stay bare.
        assertEquals("size = 42", AmperSyntaxAdapter.createProperty("size", "42", project).text)
        val file = parse("list { \"a\" }")
        val list = file.getPropertyList().single().value!!
        // The item is appended after the last element on a new line; the expected text, including
        // the single space before the closing brace, pins this layout.
        AmperSyntaxAdapter.addArrayItem(list, "\"b\"")
        assertEquals("list { \"a\"\n \"b\"}", file.text)
        // The walker then sees the new item as a second array element.
        assertEquals(listOf("\"a\"", "\"b\""), AmperJsonLikePsiWalker.createValueAdapter(list)!!.asArray!!.elements.map { it.delegate.text })
    }
}
