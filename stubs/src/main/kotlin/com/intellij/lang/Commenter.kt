// Stand-in for the IDE host's commenter: the comment syntax of a language (`lang.commenter`).
package com.intellij.lang

interface Commenter {
    fun getLineCommentPrefix(): String?
    fun getBlockCommentPrefix(): String?
    fun getBlockCommentSuffix(): String?
    fun getCommentedBlockCommentPrefix(): String?
    fun getCommentedBlockCommentSuffix(): String?
}
