// Stand-in for the IDE host's string helpers.
package com.intellij.openapi.util.text

object StringUtil {
    /**
     * A null argument is compared here as the text "null", so null equals "NULL"; the IDE's helper
     * counts null as equal only to another null.
     */
    @JvmStatic fun equalsIgnoreCase(a: CharSequence?, b: CharSequence?): Boolean = a.toString().equals(b.toString(), ignoreCase = true)
    @JvmStatic fun endsWithIgnoreCase(text: CharSequence, suffix: String): Boolean = text.toString().endsWith(suffix, ignoreCase = true)
    @JvmStatic fun isEmpty(s: CharSequence?): Boolean = s.isNullOrEmpty()
    @JvmStatic fun isNotEmpty(s: CharSequence?): Boolean = !s.isNullOrEmpty()
    @JvmStatic fun unquoteString(s: String): String = if (isQuotedString(s)) s.substring(1, s.length - 1) else s
    @JvmStatic fun isQuotedString(s: String): Boolean = s.length >= 2 && (s.first() == '"' || s.first() == '\'') && s.last() == s.first()
    @JvmStatic fun wrapWithDoubleQuote(s: String): String = "\"$s\""
    @JvmStatic fun isJavaIdentifier(s: String): Boolean =
        s.isNotEmpty() && Character.isJavaIdentifierStart(s[0]) && s.all(Character::isJavaIdentifierPart)
    @JvmStatic fun trimEnd(s: String, suffix: String): String = s.removeSuffix(suffix)
    @JvmStatic fun trimStart(s: String, prefix: String): String = s.removePrefix(prefix)
    @JvmStatic fun join(items: Collection<*>, separator: String): String = items.joinToString(separator)
    @JvmStatic fun offsetToLineNumber(text: CharSequence, offset: Int): Int = text.subSequence(0, offset).count { it == '\n' }
}
