/*
 * Uses StudyAgentViewModel directly, with a StudyServer started and a user signed in per test. An
 * exit recorded before getAllPages makes the entered page that exit page, with only its blocks
 * cached. A failed page list sets errorLiveData and never calls enter. completeTextbook records
 * completion only on success, and per signed-in user.
 */
package com.xh.aistudy.viewmodel

import com.xh.aistudy.start.AppDriver
import com.xh.common.base.ApiResult
import com.xh.platform.PlatformSignIn
import com.xh.stubserver.StudyServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The view model rules the reading jobs rest on, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StudyAgentViewModelTest {

    private lateinit var server: StudyServer

    @Before
    fun setUp() {
        server = AppDriver.startServer()
        AppDriver.signIn()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun pagesThenEnterCachesBlocksUnderTheEnteredPage() {
        val vm = StudyAgentViewModel()
        // Exit page 3 is recorded first, so the enter call made after the page list returns 3.
        runBlocking { vm.exitTextbook(1, 3) }
        vm.getAllPages(1)
        assertTrue(AppDriver.waitUntil { vm.enterTextbookPageIndexLiveData.value == 3 })
        assertEquals(5, vm.allPagesLiveData.value!!.size)
        // Blocks are cached only under the entered page: 31 to 33 for page 3, none for page 1.
        assertEquals(listOf(31, 32, 33), vm.getCachedBlocks(3).map { it.id })
        assertTrue(vm.getCachedBlocks(1).isEmpty())
        vm.clearEnterTextbookPageIndex()
        // idle runs the looper before the cleared value is read.
        AppDriver.idle()
        assertNull(vm.enterTextbookPageIndexLiveData.value)
    }

    @Test
    fun failedPageListIsReportedAndSkipsEnter() {
        val vm = StudyAgentViewModel()
        vm.getAllPages(99)
        assertTrue(AppDriver.waitUntil { vm.errorLiveData.value != null })
        // The error text is a fixed prefix followed by the server's message.
        assertEquals("获取页面列表失败: 404 - textbook 99 not found", vm.errorLiveData.value)
        assertNull(vm.allPagesLiveData.value)
        // 300 ms pass with no enter request made for textbook 99.
        AppDriver.waitUntil(300) { false }
        assertEquals(0, server.requestCount("/api/v1/users/${AppDriver.USER_ID}/textbooks/99/enter"))
    }

    @Test
    fun completeRecordsOnlyOnSuccessPerUserAndTextbook() {
        val vm = StudyAgentViewModel()
        val failed = runBlocking { vm.completeTextbook(99) }
        // The 404 reaches the caller, and nothing is recorded.
        assertEquals(404, (failed as ApiResult.Error).code)
        assertFalse(vm.isTextbookComplete(99))
        assertTrue(runBlocking { vm.completeTextbook(1) } is ApiResult.Success)
        assertTrue(vm.isTextbookComplete(1))
        assertFalse(vm.isTextbookComplete(2))
        // Completion is kept per signed-in user, so user 1002 sees textbook 1 as not complete.
        PlatformSignIn.signIn("1002", 0)
        assertFalse(StudyAgentViewModel().isTextbookComplete(1))
    }
}
