// Stand-in for the IDE host's Java plug-in PSI: `.java` files parsed by a served Java parser
// (JavaParser) into a file node with class and method nodes over the parser's tokens; the members of
// files, classes, methods and packages read from the parser's model of their text.
package com.intellij.psi

import com.github.javaparser.JavaParser
import com.github.javaparser.JavaToken
import com.github.javaparser.ParserConfiguration
import com.github.javaparser.ast.CompilationUnit
import com.github.javaparser.ast.Node
import com.github.javaparser.ast.body.BodyDeclaration
import com.github.javaparser.ast.body.MethodDeclaration
import com.github.javaparser.ast.body.TypeDeclaration
import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.extapi.psi.PsiFileBase
import com.intellij.lang.ASTNode
import com.intellij.lang.Language
import com.intellij.lang.ParserDefinition
import com.intellij.lang.PsiBuilder
import com.intellij.lang.PsiParser
import com.intellij.lexer.Lexer
import com.intellij.lexer.TokenListLexer
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.platform.backend.workspace.workspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.psi.tree.IElementType
import com.intellij.psi.tree.IFileElementType
import com.intellij.psi.tree.TokenSet
import com.intellij.psi.util.PsiTreeUtil
import java.nio.file.Path
import java.util.IdentityHashMap
import javax.swing.Icon

object JavaLanguage : Language("JAVA")

object JavaFileType : LanguageFileType(JavaLanguage) {
    override val name = "JAVA"
    override val description = "Java"
    override val defaultExtension = "java"
    override val icon: Icon? = null
}

interface PsiJavaFile : PsiFile {
    val packageName: String
    val classes: Array<PsiClass>
}

interface PsiClass : PsiElement {
    val name: String?
    val qualifiedName: String?
    val containingClass: PsiClass?
    val methods: Array<PsiMethod>
    /**
     * Gives the same class icon for every kind of type and ignores flags, unlike the IDE, which
     * picks the icon by kind and modifiers.
     */
    fun getIcon(flags: Int): Icon? = com.intellij.openapi.util.IconLoader.getIcon("nodes/class", PsiClass::class.java)
}

interface PsiMethod : PsiElement {
    val name: String
    val containingClass: PsiClass?
    fun hasModifierProperty(name: String): Boolean
    /** Whether an annotation of the method names [qualifiedName] (written out, imported or in the same package). */
    fun hasAnnotation(qualifiedName: String): Boolean
}

interface PsiPackage {
    val qualifiedName: String
}

class JavaDirectoryService {
    /** The package of a directory under a source root of the project (its dotted path below the root), null elsewhere. */
    fun getPackage(dir: PsiDirectory): PsiPackage? {
        // Any package prefix of a source root is ignored, unlike the IDE, which puts the prefix in
        // front of the relative path.
        val path = dir.virtualFile.toNioPath()
        val root = dir.project.workspaceModel.currentSnapshot.entities(ModuleEntity::class.java)
            .flatMap { module -> module.contentRoots.flatMap { it.sourceRoots } }.map { Path.of(it.url.presentableUrl) }
            .filter { path.startsWith(it) }.maxByOrNull { it.nameCount } ?: return null
        return object : PsiPackage {
            override val qualifiedName = root.relativize(path).joinToString(".")
        }
    }

    companion object {
        private val instance = JavaDirectoryService()

        @JvmStatic fun getInstance() = instance
    }
}

private val CLASS = IElementType("CLASS", JavaLanguage)
private val METHOD = IElementType("METHOD", JavaLanguage)
private val TOKEN = IElementType("TOKEN", JavaLanguage)
private val COMMENT = IElementType("COMMENT", JavaLanguage)

private fun parser() = JavaParser(ParserConfiguration().setLanguageLevel(ParserConfiguration.LanguageLevel.BLEEDING_EDGE))

/** The parsed file, null when [text] is not valid Java. */
private fun parseJava(text: CharSequence): CompilationUnit? = parser().parse(text.toString()).takeIf { it.isSuccessful }?.result?.orElse(null)

private fun parseDeclaration(text: String): BodyDeclaration<*>? = parser().parseBodyDeclaration<BodyDeclaration<*>>(text).result.orElse(null)

/** The tokens of the file, whitespace and comments included, that together make its text. */
private fun CompilationUnit.tokens(): List<JavaToken> = tokenRange.get().filter { it.text.isNotEmpty() }

private fun JavaToken.type(): IElementType = when (category) {
    JavaToken.Category.WHITESPACE_NO_EOL, JavaToken.Category.EOL -> TokenType.WHITE_SPACE
    JavaToken.Category.COMMENT -> COMMENT
    else -> TOKEN
}

/** The parser's tokens; a text that does not parse is one token. */
private class JavaLexer : TokenListLexer() {
    /**
     * A text that does not parse becomes one token, unlike the IDE's Java lexer, which splits any
     * text into tokens.
     */
    override fun tokenize(from: Int) {
        val tokens = parseJava(buffer)?.tokens()
        if (tokens != null) tokens.fold(from) { start, token -> emit(token.type(), start); start + token.text.length }
        else if (end > from) emit(TOKEN, from)
    }
}

/** Marks a class node over each type declaration and a method node over each method. */
private class JavaPsiParser : PsiParser {
    private class Open(val marker: PsiBuilder.Marker, val end: Int, val type: IElementType)

    /**
     * Only file, class and method nodes are built, and none but the file when the text does not
     * parse, unlike the IDE's full Java tree.
     */
    override fun parse(root: IElementType, builder: PsiBuilder): ASTNode {
        val file = builder.mark()
        val unit = parseJava(builder.originalText)
        val stack = ArrayDeque<Open>()
        var index = 0
        fun advanceTo(target: Int) {
            while (index < target && !builder.eof()) {
                builder.advanceLexer()
                index++
                while (stack.lastOrNull()?.let { it.end <= index } == true) stack.removeLast().let { it.marker.done(it.type) }
            }
        }
        if (unit != null) {
            // The index of each token among those the builder stops at; whitespace and comments count as the next one.
            val significant = IdentityHashMap<JavaToken, Int>()
            unit.tokens().fold(0) { n, token -> significant[token] = n; if (token.type() == TOKEN) n + 1 else n }
            for (node in unit.findAll(Node::class.java, Node.TreeTraversal.PREORDER)) {
                val type = when (node) {
                    is TypeDeclaration<*> -> CLASS
                    is MethodDeclaration -> METHOD
                    else -> continue
                }
                val range = node.tokenRange.get()
                advanceTo(significant.getValue(range.begin))
                stack.addLast(Open(builder.mark(), significant.getValue(range.end) + 1, type))
            }
        }
        advanceTo(Int.MAX_VALUE)
        file.done(root)
        return builder.treeBuilt
    }
}

class JavaParserDefinition : ParserDefinition {
    override fun createLexer(project: Project?): Lexer = JavaLexer()
    override fun createParser(project: Project?): PsiParser = JavaPsiParser()
    override fun getFileNodeType(): IFileElementType = FILE
    override fun getCommentTokens(): TokenSet = COMMENTS
    override fun getStringLiteralElements(): TokenSet = TokenSet.EMPTY
    override fun createFile(viewProvider: FileViewProvider): PsiFile = PsiJavaFileImpl(viewProvider)
    override fun createElement(node: ASTNode): PsiElement = when (node.elementType) {
        CLASS -> PsiClassImpl(node)
        METHOD -> PsiMethodImpl(node)
        else -> ASTWrapperPsiElement(node)
    }

    private companion object {
        val FILE = IFileElementType("JAVA_FILE", JavaLanguage)
        val COMMENTS = TokenSet.create(COMMENT)
    }
}

private class PsiJavaFileImpl(viewProvider: FileViewProvider) : PsiFileBase(viewProvider, JavaLanguage), PsiJavaFile {
    /** The text last parsed and its model. */
    @Volatile private var parsed: Pair<String, CompilationUnit?>? = null
    val unit: CompilationUnit?
        get() {
            val text = text
            parsed?.let { (parsedText, unit) -> if (parsedText == text) return unit }
            return parseJava(text).also { parsed = text to it }
        }
    override fun getFileType(): FileType = JavaFileType
    override val packageName: String get() = unit?.packageDeclaration?.orElse(null)?.nameAsString.orEmpty()
    override val classes: Array<PsiClass> get() = children.filterIsInstance<PsiClass>().toTypedArray()
}

private class PsiClassImpl(node: ASTNode) : ASTWrapperPsiElement(node), PsiClass {
    override val name: String? get() = (parseDeclaration(text) as? TypeDeclaration<*>)?.nameAsString
    /**
     * Any enclosing class node counts, also for a class declared in a method body, where the IDE
     * gives null.
     */
    override val containingClass: PsiClass? get() = PsiTreeUtil.getParentOfType(this, PsiClass::class.java)
    /**
     * A class declared in a method body gets a dotted name too, unlike the IDE, where its
     * qualified name is null.
     */
    override val qualifiedName: String?
        get() = listOfNotNull(containingClass?.qualifiedName ?: (containingFile as? PsiJavaFile)?.packageName?.ifEmpty { null }, name ?: return null)
            .joinToString(".")
    override val methods: Array<PsiMethod> get() = children.filterIsInstance<PsiMethod>().toTypedArray()
}

internal class PsiMethodImpl(node: ASTNode) : ASTWrapperPsiElement(node), PsiMethod {
    val declaration: MethodDeclaration? get() = parseDeclaration(text) as? MethodDeclaration
    override val name: String get() = declaration?.nameAsString.orEmpty()
    override val containingClass: PsiClass? get() = PsiTreeUtil.getParentOfType(this, PsiClass::class.java)
    /**
     * Only modifiers written in the declaration count, so an interface method is not public here;
     * the IDE also counts implied modifiers.
     */
    override fun hasModifierProperty(name: String) = declaration?.modifiers?.any { it.keyword.asString() == name } == true

    override fun hasAnnotation(qualifiedName: String): Boolean {
        val file = containingFile as? PsiJavaFileImpl
        val imports = file?.unit?.imports.orEmpty()
        val filePackage = file?.packageName
        val (pkg, simpleName) = qualifiedName.substringBeforeLast('.', "") to qualifiedName.substringAfterLast('.')
        return declaration?.annotations.orEmpty().any { annotation ->
            annotation.nameAsString == qualifiedName || annotation.nameAsString == simpleName &&
                (filePackage == pkg || imports.any { !it.isStatic && it.nameAsString == (if (it.isAsterisk) pkg else qualifiedName) })
        }
    }
}
