/*
 * Checks how AppConfig picks its addresses and its fixed settings. PlatformSignIn.signIn sets the
 * signed-in user, and AppConfig reads that user's environment type. The constant helper reads
 * private static String fields by reflection, so the per-environment addresses can be compared
 * without being exposed. One test walks several environment types on a single AppConfig instance.
 * The other checks the density builder, the app id, the build-type flag and the upload URLs built
 * from APP_ID.
 */
package com.xh.common.app

import com.xh.platform.PlatformSignIn
import com.xh.xhcore.common.config.DensityAdaptationMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** AppConfig's addresses per environment type (read from the platform user), density settings, app id. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class AppConfigTest {
    /**
     * getDeclaredField together with isAccessible reaches private fields, and get(null) works
     * because the fields are static. A missing name throws NoSuchFieldException, which fails the
     * test.
     */
    private fun constant(name: String) =
        AppConfig::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as String

    @Test
    fun environmentTypeChoosesTheAddresses() {
        // One instance serves every type in the loop, so microServerDefaultMap has to reflect the
        // type signed in at the time of the call rather than a value kept from earlier.
        val config = AppConfig()
        val prod = "https://ai-contest.prod-cloud.example"
        // Production for an unset type and for anything but 2 and 3; read again on every call.
        for ((type, micro) in listOf(0 to "BASE_URL_FOR_PRODUCT", 3 to "BASE_URL_FOR_DEV", 2 to "BASE_URL_FOR_TEST", 7 to "BASE_URL_FOR_PRODUCT")) {
            // Signing in again with the same user id and a new type replaces the type AppConfig
            // reads. 7 shows that an unknown value falls back to production, just as 0 does.
            PlatformSignIn.signIn("1001", type)
            // The map holds a single entry whose value is the constant for that environment.
            assertEquals(mapOf("" to constant(micro)), config.microServerDefaultMap)
            // The contest and API hosts leave production only for type 2, each for its own host.
            if (type == 2) {
                assertTrue(AppConfig.getAIContestBaseUrl().startsWith("http://"))
                assertNotEquals(AppConfig.getAIContestBaseUrl(), AppConfig.getApiBaseUrl())
                assertNotEquals(prod, AppConfig.getApiBaseUrl())
            } else {
                assertEquals(prod, AppConfig.getAIContestBaseUrl())
                assertEquals(prod, AppConfig.getApiBaseUrl())
            }
        }
        assertEquals("https://good-question.prod-cloud.example", constant("BASE_URL_FOR_PRODUCT"))
        assertEquals("http://good-question.test-cloud.example", constant("BASE_URL_FOR_TEST"))
        assertTrue(constant("BASE_URL_FOR_DEV").startsWith("http://"))
    }

    @Test
    fun densityAppIdAndUploadAddresses() {
        val config = AppConfig()
        val density = config.densityConfigBuilder
        assertEquals(DensityAdaptationMode.ADAPTATION_MODE_WIDTH, density.densityAdaptationMode)
        assertTrue(density.isForbidFontSizeChangeBySystem)
        // The basic width and height come as a pair and are compared as (768, 1024). customDensity
        // is compared with zero tolerance, so it must be exactly 1.74.
        assertEquals(768f to 1024f, density.densityAdaptationBasicWidthHeight.let { it.first to it.second })
        assertEquals(1.74f, density.customDensity, 0f)
        assertEquals(AppConfig.APP_ID, config.appId)
        assertFalse(config.isAppBuildTypeDebug)
        assertTrue(config.enableExtendDNS())
        // Both upload URLs end with APP_ID appended to a fixed path, one for single files and one
        // for zip batches.
        assertEquals("https://filesoss.prod-cloud.example/XHFileServer/file/upload/" + AppConfig.APP_ID, AppConfig.BASE_FILE_OSS_UPLOAD_URL)
        assertEquals("https://filesoss.prod-cloud.example/XHFileServer/file/zip/upload/" + AppConfig.APP_ID, AppConfig.BATCH_UPLOAD_URL)
    }
}
