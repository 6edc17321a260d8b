// Stand-in for the IDE host's string helpers.
package com.intellij.openapi.util.text

object StringUtil {
    @JvmStatic fun equalsIgnoreCase(a: CharSequence?, b: CharSequence?): Boolean = a.toString().equals(b.toString(), ignoreCase = true)
    @JvmStatic fun endsWithIgnoreCase(text: CharSequence, suffix: String): Boolean = text.toString().endsWith(suffix, ignoreCase = true)
    @JvmStatic fun startsWithIgnoreCase(text: String, prefix: String): Boolean = text.startsWith(prefix, ignoreCase = true)
    @JvmStatic fun isEmpty(s: CharSequence?): Boolean = s.isNullOrEmpty()
    @JvmStatic fun isEmptyOrSpaces(s: CharSequence?): Boolean = s.isNullOrBlank()
    @JvmStatic fun isNotEmpty(s: CharSequence?): Boolean = !s.isNullOrEmpty()
    @JvmStatic fun capitalize(s: String): String = s.replaceFirstChar { it.uppercaseChar() }
    @JvmStatic fun decapitalize(s: String): String = s.replaceFirstChar { it.lowercaseChar() }
    @JvmStatic fun unquoteString(s: String): String =
        if (s.length >= 2 && (s.first() == '"' || s.first() == '\'') && s.last() == s.first()) s.substring(1, s.length - 1) else s
    @JvmStatic fun isQuotedString(s: String): Boolean = s.length >= 2 && (s.first() == '"' || s.first() == '\'') && s.last() == s.first()
    @JvmStatic fun wrapWithDoubleQuote(s: String): String = "\"$s\""
    @JvmStatic fun isJavaIdentifier(s: String): Boolean =
        s.isNotEmpty() && Character.isJavaIdentifierStart(s[0]) && s.all(Character::isJavaIdentifierPart)
    @JvmStatic fun trimEnd(s: String, suffix: String): String = s.removeSuffix(suffix)
    @JvmStatic fun trimStart(s: String, prefix: String): String = s.removePrefix(prefix)
    @JvmStatic fun join(items: Collection<*>, separator: String): String = items.joinToString(separator)
    @JvmStatic fun pluralize(word: String): String = if (word.endsWith("s")) word else word + "s"
    @JvmStatic fun countChars(text: CharSequence, c: Char): Int = text.count { it == c }
    @JvmStatic fun offsetToLineNumber(text: CharSequence, offset: Int): Int = text.subSequence(0, offset).count { it == '\n' }
    @JvmStatic fun escapeXmlEntities(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
