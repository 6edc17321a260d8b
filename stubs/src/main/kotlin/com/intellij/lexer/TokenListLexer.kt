// Shared by the stand-ins' own lexers (YAML, TOML, Java, properties): the whole buffer is split into tokens when
// the lexer starts, then walked one by one.
package com.intellij.lexer

import com.intellij.psi.tree.IElementType

abstract class TokenListLexer : LexerBase() {
    protected var buffer: CharSequence = ""
        private set
    protected var end = 0
        private set
    private val types = ArrayList<IElementType>()
    private val starts = ArrayList<Int>()
    private var index = 0

    /** Emits the tokens of [buffer] from [from] up to [end]. */
    protected abstract fun tokenize(from: Int)

    protected fun emit(type: IElementType, start: Int) {
        types += type
        starts += start
    }

    override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
        this.buffer = buffer
        end = endOffset
        types.clear()
        starts.clear()
        index = 0
        tokenize(startOffset)
        starts += endOffset
    }

    override fun getState() = 0
    override fun getTokenType(): IElementType? = types.getOrNull(index)
    override fun getTokenStart() = starts[index]
    override fun getTokenEnd() = starts[index + 1]
    override fun advance() { index++ }
    override fun getBufferSequence() = buffer
    override fun getBufferEnd() = end
}
