/*
 * Drives PermissionHelper's request flow, with Robolectric shadows playing the system's and the
 * user's parts. A fresh FragmentActivity is built for each test. The helper starts the system
 * permission activity, and answer plays the user's reply back to it through receiveResult. The
 * callback appends every outcome to results, so each assertion reads the history so far in order.
 * Grant state is held in the application shadow and the rationale flag in the package manager
 * shadow, and together these decide whether a denial counts as never-ask-again.
 */
package com.xh.common.utils

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import com.xh.aistudy.start.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/** PermissionHelper through the XXPermissions stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class PermissionHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val helper = PermissionHelper.instance
    private lateinit var activity: FragmentActivity
    private val results = mutableListOf<String>()
    /**
     * Each outcome is recorded as a string, so both the order of outcomes and the neverAsk flag
     * can be compared directly.
     */
    private val callback = object : PermissionHelper.PermCallback {
        override fun onGranted() { results += "granted" }
        override fun onDenied(neverAsk: Boolean) { results += "denied neverAsk=$neverAsk" }
    }

    @Before fun open() { activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }

    /** The user answers the system dialog the activity opened for [permission]. */
    private fun answer(permission: String, grant: Boolean) {
        // Idling first makes sure the helper's request has actually started the permission
        // activity.
        AppDriver.idle()
        // Reading nextStartedActivity also removes that intent from the queue, so later checks see
        // only activities started after it.
        val dialog = shadowOf(activity).nextStartedActivity
        // The request must have asked for exactly this one permission.
        assertEquals(listOf(permission), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // The grant is made in the application shadow before the result arrives, so a later
        // permission check sees it.
        if (grant) shadowOf(app).grantPermissions(permission)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result intent carries the names and results arrays under the platform's
        // permission-request keys, so the activity handles it as a real answer from the system.
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
        AppDriver.idle()
    }

    @Test
    fun grantedDeniedAndNeverAskAgain() {
        // Already granted: answered at once, nothing asked.
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES)
        helper.requestImage(activity, callback)
        // An already granted permission starts no permission request at all.
        assertNull(shadowOf(activity).lastRequestedPermission)
        // Asked, then granted.
        assertFalse(helper.hasCameraPerm(activity))
        helper.requestCamera(activity, callback)
        answer(CAMERA, true)
        assertTrue(helper.hasCameraPerm(activity))
        // Two grants: the first was immediate and the second came after the answer.
        assertEquals(listOf("granted", "granted"), results)

        // Denied while the system would still ask again: no settings page.
        shadowOf(app).denyPermissions(CAMERA)
        // A rationale flag of true means the system would still show the dialog again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        helper.requestCamera(activity, callback)
        answer(CAMERA, false)
        assertEquals("denied neverAsk=false", results.last())
        // null confirms that no settings page was started after this denial.
        assertNull(shadowOf(activity).nextStartedActivity)

        // Denied for good: a toast, the app's settings page, then onDenied(true).
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, false)
        helper.requestCamera(activity, callback)
        answer(CAMERA, false)
        assertEquals("denied neverAsk=true", results.last())
        assertEquals("请前往设置页面授予权限", ShadowToast.getTextOfLatestToast())
        // After the toast comes the app-details settings intent for this app's own package.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
    }

    @Test
    fun allFilesAccessGoesThroughItsSettingsPage() {
        // Gives the environment an external storage directory before all-files access is checked.
        ShadowEnvironment.addExternalDir("sdcard")
        val appOps = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // Sets the app-op mode for this app's uid and package, which decides whether all-files
        // access counts as granted.
        fun allFiles(mode: Int) =
            appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, mode)
        allFiles(AppOpsManager.MODE_ALLOWED)
        // With the mode allowed, the request is granted at once and no page is opened.
        helper.requestAllFile(activity, callback)
        assertEquals(listOf("granted"), results)
        assertNull(shadowOf(activity).nextStartedActivity)

        // Not granted: the all-files page; coming back without it is a plain denial.
        allFiles(AppOpsManager.MODE_ERRORED)
        assertFalse(helper.hasAllFilePerm(activity))
        helper.requestAllFile(activity, callback)
        AppDriver.idle()
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, page.action)
        // Result code 0 with no data means the user came back without granting. The mode is still
        // errored, so the outcome is a denial with neverAsk false.
        shadowOf(activity).receiveResult(page, 0, null)
        AppDriver.idle()
        assertEquals(listOf("granted", "denied neverAsk=false"), results)
    }
}
