/*
 * Tests the local update endpoints against a mock seed that serves a manifest and a small fake
 * APK. The check test expects installed version 1.0.0, so version code 2 is newer and 1 is not.
 * The apply tests check that a matching checksum opens the installer on the cached file, and that
 * a wrong one starts nothing and leaves no APK behind.
 */
package com.sydatra.mobilenode

import android.content.Intent
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterRoutesTest : NodeTestBase() {
    /**
     * The bytes need not form a real APK, since only the checksum, the cached file and the
     * installer intent are checked.
     */
    private val apk = "not really an apk".toByteArray()
    private val apkSha = sha256Hex(apk)

    /**
     * Replaces the manifest route on each call, so a test can change the offered version partway
     * through; version code N is named 1.N.0.
     */
    private fun offer(versionCode: Int, sha256: String = apkSha) {
        routes["/api/updates/mobile/manifest"] = { _ ->
            json("""{"version_code":$versionCode,"version_name":"1.$versionCode.0","apk_url":"${seed.url("/update.apk")}","sha256":"$sha256","release_notes":"Faster canary"}""")
        }
        routes["/update.apk"] = { _ -> MockResponse().setBody(Buffer().write(apk)) }
    }

    @Test
    fun checkComparesSeedManifestWithInstalledVersion() {
        offer(2)
        startService()
        val newer = callJson("/api/updates/check", "{}")
        assertTrue(newer.get("update_available").asBoolean)
        assertEquals("1.0.0", newer.get("current_version").asString)
        assertEquals("1.2.0", newer.get("latest_version").asString)
        assertEquals("Faster canary", newer.get("release_notes").asString)

        // Version code 1 is not newer than the installed one, so no update is offered.
        offer(1)
        val same = callJson("/api/updates/check", "{}")
        assertFalse(same.get("update_available").asBoolean)
        assertEquals("You are up to date.", same.get("status").asString)

        // With no manifest route the seed answers 404, and the check must report no update instead
        // of failing.
        routes.remove("/api/updates/mobile/manifest")
        assertFalse(callJson("/api/updates/check", "{}").get("update_available").asBoolean)
    }

    @Test
    fun applyLaunchesInstallerOnVerifiedApk() {
        offer(2)
        startService()
        assertTrue(callJson("/api/updates/apply", "{}").get("success").asBoolean)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The authority is the package name plus .fileprovider, as the updater builds it.
        assertEquals("com.sydatra.mobilenode.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Finds the URI's file name in cacheDir, showing the installer gets exactly the downloaded
        // bytes.
        assertEquals(apk.toList(), File(app.cacheDir, intent.data!!.lastPathSegment!!).readBytes().toList())
    }

    @Test
    fun applyWithWrongChecksumFailsAndStartsNothing() {
        // A well-formed 64-digit digest that differs from the payload's.
        offer(2, sha256 = "0".repeat(64))
        startService()
        val result = callJson("/api/updates/apply", "{}")
        assertFalse(result.get("success").asBoolean)
        assertEquals("Failed to download update", result.get("status").asString)
        assertNull(shadowOf(app).nextStartedActivity)
        // The mismatched download must be deleted from the cache.
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.endsWith(".apk") })
    }
}
