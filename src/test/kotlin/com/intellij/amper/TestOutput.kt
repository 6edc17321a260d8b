package com.intellij.amper

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.assertEquals

/** What [action] (an example command that must succeed) prints, the sync's lines too. */
fun output(action: () -> Int): String {
    val out = System.out
    val buffer = ByteArrayOutputStream()
    System.setOut(PrintStream(buffer, true))
    try {
        assertEquals(0, action())
    } finally {
        System.setOut(out)
    }
    return buffer.toString()
}
