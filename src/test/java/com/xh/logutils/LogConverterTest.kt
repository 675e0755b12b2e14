/*
 * Checks LogConverter.convertLogInfoToMap through map, which always passes "log" as the key that
 * the whole text falls back to when it is not key=value lines.
 */
package com.xh.logutils

import org.junit.Assert.assertEquals
import org.junit.Test

/** LogConverter.convertLogInfoToMap. */
class LogConverterTest {
    private fun map(text: String) = LogConverter.convertLogInfoToMap(text, "log")

    @Test
    fun keyValueLinesBecomeEntries() {
        // The comment's own example: a line without "=" continues the entry before it, and only
        // the first "=" splits.
        assertEquals(mapOf("A" to "1", "B" to "x=y\nmore"), map("A=1\nB=x=y\nmore"))
        // "K=" opens an empty entry for the lines below it; empty lines are skipped; a repeated
        // key overwrites.
        assertEquals(mapOf("K" to "\n<html>\n</html>", "A" to "2"), map("\nK=\n<html>\n\n</html>\nA=1\nA=2"))
    }

    @Test
    fun textOfOtherShapesFallsBackToTheWholeText() {
        // Each of these breaks the key=value shape: the first has a first line with no "=", and
        // the other two have a line whose key before "=" is empty.
        for (text in listOf("plain text\nA=1", "A=1\n=orphan value", "=x")) {
            assertEquals(mapOf("log" to text), map(text))
        }
        // Empty and newline-only text give an empty map, not the fallback.
        assertEquals(emptyMap<String, Any>(), map(""))
        assertEquals(emptyMap<String, Any>(), map("\n\n"))
    }
}
