/*
 * Groups the line and block comment tokens for the parser definition and the formatter.
 */
package com.intellij.amper.lang

import com.intellij.psi.tree.TokenSet

object AmperTokenSets {
    val COMMENTS: TokenSet = TokenSet.create(AmperElementTypes.LINE_COMMENT, AmperElementTypes.BLOCK_COMMENT)
}
