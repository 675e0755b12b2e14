/*
 * Checks the native folder zipper by writing a temporary folder, zipping it and reading the result
 * back with java.util.zip. unzip maps each entry name to its compression method and bytes, so one
 * map comparison checks names, contents and the absence of extra entries. The test expects only
 * the folder's own regular files to be zipped, and expects a missing source or a missing output
 * folder to raise IOException.
 */
package com.xh

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlin.random.Random

/** nativeUtils.JNIZipFiles through the xh_common library (stubs/native). */
class NativeUtilsTest {

    /**
     * readBytes reads only the current entry, so it is called once per entry in step with
     * nextEntry.
     */
    private fun unzip(zip: File) = ZipInputStream(zip.inputStream()).use { z ->
        generateSequence { z.nextEntry }.associate { it.name to (it.method to z.readBytes().toList()) }
    }

    @Test
    fun zipsTheRegularFilesOfAFolder() {
        val dir = Files.createTempDirectory("jnizip").toFile()
        // The test expects highly repetitive text to be deflated and random bytes to be stored,
        // and it also includes an empty file.
        val files = mapOf(
            "log.txt" to "line of log\n".repeat(200).toByteArray(),
            "noise.bin" to Random(7).nextBytes(3000),
            "empty" to ByteArray(0),
        )
        files.forEach { (name, data) -> File(dir, name).writeBytes(data) }
        // The subfolder and its file must not appear; the whole-map comparison below fails on any
        // extra entry.
        File(dir, "sub").mkdir()
        File(dir, "sub/skipped.txt").writeText("not a file of dir itself")

        // The first zip is written beside the folder, not inside it.
        val zip = File(dir.parentFile, dir.name + ".zip")
        nativeUtils.JNIZipFiles(dir.path, zip.path)
        // ZipInputStream checks each entry's CRC and sizes while reading.
        val entries = unzip(zip)
        assertEquals(files.mapValues { it.value.toList() }, entries.mapValues { it.value.second })
        assertEquals(ZipEntry.DEFLATED, entries.getValue("log.txt").first)
        assertEquals(ZipEntry.STORED, entries.getValue("noise.bin").first)

        // A zip written into the folder itself does not contain itself.
        val inside = File(dir, "all.zip")
        nativeUtils.JNIZipFiles(dir.path, inside.path)
        assertEquals(files.keys, unzip(inside).keys)

        // The first call has no source folder; the second has no folder for the output file.
        assertThrows(IOException::class.java) { nativeUtils.JNIZipFiles(File(dir, "none").path, zip.path) }
        assertThrows(IOException::class.java) { nativeUtils.JNIZipFiles(dir.path, File(dir, "none/x.zip").path) }
        // Cleanup runs only when every assertion above has passed.
        dir.deleteRecursively()
        zip.delete()
    }
}
