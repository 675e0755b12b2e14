/*
 * Exercises BaseVM's suspend HTTP helpers against StudyServer, which AppDriver starts before every
 * test and which is stopped after it. Each call returns an ApiResult: either Success, carrying the
 * body parsed as the requested type, or Error, carrying a code and a message. runBlocking lets a
 * test make the calls in order. The first test follows one user's textbook session through enter,
 * favourite, exit and delete, checking both the reply and the state the server stored. Later tests
 * cover failure codes and file upload and download.
 */
package com.xh.common.base

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.xh.aistudy.start.AppDriver
import com.xh.common.app.AppConfig
import com.xh.stubserver.StudyServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipInputStream

/** BaseVM's suspend requests, uploads and downloads against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class BaseVMTest {
    private lateinit var server: StudyServer
    /**
     * One BaseVM serves all the calls; it is not attached to any screen.
     */
    private val vm = BaseVM()
    private val api = AppConfig.getApiBaseUrl() + "/api/v1"
    /**
     * The path is built from AppDriver.USER_ID, while the server is queried for user 1001 and
     * textbook 1, so the two must name the same user.
     */
    private val user = "$api/users/${AppDriver.USER_ID}/textbooks/1"

    @Before fun start() { server = AppDriver.startServer() }
    @After fun stop() = server.stop()

    /**
     * data unwraps the reply's "data" object and runs f on it. It throws if that field is missing
     * or is not an object.
     */
    private fun <T> JsonObject.data(f: JsonObject.() -> T) = getAsJsonObject("data").f()

    @Test
    fun eachMethodGivesTheParsedBody() = runBlocking {
        // For textbook 1 the server's page list sits under "data" and holds 5 entries.
        val pages = vm.get<JsonObject>("$api/textbooks/1/pages") as ApiResult.Success
        assertEquals(5, pages.data.getAsJsonArray("data").size())
        val enter = vm.post<JsonObject>("$user/enter") as ApiResult.Success
        assertEquals(1, enter.data.data { get("page_index").asInt })
        // put sends a body map with a 5000 ms timeout. The id of the saved note in the reply is
        // kept so that the delete call below can name it.
        val saved = vm.put<JsonObject>("$user/pages/2/favorite", mapOf("pagebase64" to "http://x/n.json"), 5000) as ApiResult.Success
        val noteId = saved.data.data { get("id").asInt }
        assertEquals(listOf(2), server.notes(1001, 1).map { it["page_index"] })
        // patch sends page_index 3, and both the reply's last_page_index and the server's stored
        // exit record show 3.
        val exit = vm.patch<JsonObject>("$user/exit", mapOf("page_index" to 3)) as ApiResult.Success
        assertEquals(3, exit.data.data { get("last_page_index").asInt })
        assertEquals(3, server.lastExit(1001, 1)["page_index"])
        // This deletes the note saved above, which leaves the server's list for the user and
        // textbook empty.
        val deleted = vm.delete<JsonObject>("$user/saved-items/$noteId") as ApiResult.Success
        assertTrue(deleted.data.data { get("deleted").asBoolean })
        assertTrue(server.notes(1001, 1).isEmpty())
    }

    @Test
    fun failuresComeBackAsErrors() = runBlocking {
        // The server's status and message, for a missing resource and for a wrong method.
        assertEquals(ApiResult.Error(404, "textbook 9 not found"), vm.get<JsonObject>("$api/textbooks/9/pages"))
        // enter accepts only POST, so a GET on it returns the server's 405.
        assertEquals(405, (vm.get<JsonObject>("$user/enter") as ApiResult.Error).code)
        // A body that does not fit T is -1, set here, not by the server.
        val bad = vm.get<JsonArray>("$api/textbooks/1/pages") as ApiResult.Error
        assertEquals(-1, bad.code)
        // The message is passed as the assertion's failure text, so a mismatch shows the actual
        // message.
        assertTrue(bad.message, bad.message.startsWith("反序列化失败"))
        // No server at all: -1 as well.
        server.stop()
        // A short timeout keeps the failed connection from slowing the test.
        assertEquals(-1, (vm.post<JsonObject>("$user/enter", timeout = 2000) as ApiResult.Error).code)
    }

    @Test
    fun uploadsAndDownloads() = runBlocking {
        // nanoTime makes the temporary folder unique per run; it is deleted at the end of the
        // test.
        val dir = File(System.getProperty("java.io.tmpdir"), "basevm-" + System.nanoTime()).apply { mkdirs() }
        val a = File(dir, "a.txt").apply { writeText("first") }
        val b = File(dir, "b.txt").apply { writeText("second") }

        // uploadFile returns the stored file's address as its data, and downloadFile fetches that
        // address. downloadFile writes into the "down" folder, which does not exist beforehand,
        // and returns the local path.
        val one = vm.uploadFile(AppConfig.BASE_FILE_OSS_UPLOAD_URL, a.path, "notes") as ApiResult.Success
        val copy = File(dir, "down/a.txt")
        assertEquals(ApiResult.Success(copy.path), vm.downloadFile(one.data, copy.path))
        assertEquals("first", copy.readText())
        // The default upload address is used as well.
        assertTrue(vm.uploadFile(localPath = b.path) is ApiResult.Success)

        // A batch gives one address: the server's zip of both files.
        val batch = vm.uploadFiles(AppConfig.BATCH_UPLOAD_URL, arrayOf(a.path, b.path), listOf("x")) as ApiResult.Success
        val zip = File(dir, "batch.zip")
        vm.downloadFile(batch.data, zip.path)
        // Maps each zip entry's name to its text, reading entries until nextEntry returns null.
        val entries = ZipInputStream(zip.inputStream()).use { z ->
            generateSequence { z.nextEntry }.associate { it.name to z.readBytes().decodeToString() }
        }
        assertEquals(mapOf("a.txt" to "first", "b.txt" to "second"), entries)
        assertEquals(3, server.uploadedFiles().size)

        // Errors: a missing local file, a missing remote file (nothing written).
        assertEquals(-1, (vm.uploadFile(localPath = File(dir, "none").path) as ApiResult.Error).code)
        val lost = File(dir, "lost.txt")
        // Appending "x" to a real address names a file the server does not hold, so it answers
        // 404.
        assertEquals(404, (vm.downloadFile(one.data + "x", lost.path) as ApiResult.Error).code)
        assertFalse(lost.exists())
        dir.deleteRecursively()
        // deleteRecursively returns a Boolean, so Unit makes the runBlocking body end in Unit and
        // the test method returns void, as JUnit requires.
        Unit
    }
}
