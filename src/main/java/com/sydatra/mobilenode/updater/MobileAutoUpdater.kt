/*
 * Checks a seed server's mobile update manifest against the installed version code. On request it
 * downloads the newer APK into the cache, checks its SHA-256 and hands it to the system installer.
 * Both public calls fetch the manifest again and run on the IO dispatcher, sharing one OkHttp
 * client and one Gson instance. The seed base URL comes from the sydatra.seed_url system property,
 * which the tests point at their mock server.
 */
package com.sydatra.mobilenode.updater

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Compares the seed's MobileVersionManifest with the installed version, and downloads, verifies
 * and hands a newer APK to the system installer.
 */
class MobileAutoUpdater(private val context: Context) {

    /**
     * Read once when the updater is built, so changing the property later does not affect an
     * existing instance.
     */
    private val seedUrl = System.getProperty("sydatra.seed_url") ?: "https://seed-node.example"

    /**
     * The 60-second read timeout limits each socket read, not the whole APK download.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    /**
     * A getter, so each use asks the package manager again and sees the version installed at that
     * moment.
     */
    private val installed get() = context.packageManager.getPackageInfo(context.packageName, 0)

    /**
     * Compares version codes, never names; any failure, such as an unreachable seed, an error
     * status or bad JSON, reports no update, with both versions set to the installed name plus the
     * error text.
     */
    suspend fun checkForUpdates(): UpdateCheckResult = withContext(Dispatchers.IO) {
        val current = installed
        val currentName = current.versionName ?: ""
        try {
            val manifest = fetchManifest()
            UpdateCheckResult(
                manifest.version_code > PackageInfoCompat.getLongVersionCode(current),
                currentName,
                manifest.version_name,
                manifest.release_notes
            )
        } catch (e: Exception) {
            UpdateCheckResult(false, currentName, currentName, null, e.message ?: e.toString())
        }
    }

    suspend fun downloadAndInstall(): Result<File> = withContext(Dispatchers.IO) {
        // Any exception thrown below becomes a failed Result, so callers get no exception from
        // this method.
        runCatching {
            val manifest = fetchManifest()
            // The version is checked again, so an apply without a newer manifest fails before
            // anything is downloaded.
            if (manifest.version_code <= PackageInfoCompat.getLongVersionCode(installed)) {
                throw IOException("No newer version than the installed one")
            }
            // The file name carries the version code, so a retry for the same version overwrites
            // the earlier download instead of adding files.
            val apk = File(context.cacheDir, "sydatra-update-${manifest.version_code}.apk")
            httpClient.newCall(Request.Builder().url(manifest.apk_url).get().build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("APK download answered ${response.code}")
                val body = response.body ?: throw IOException("Empty body")
                body.byteStream().use { input -> apk.outputStream().use { input.copyTo(it) } }
            }
            // Compared without regard to case, so the manifest may give the hex digest in upper
            // case; on a mismatch the file is deleted so no unverified APK stays in the cache.
            if (!sha256Hex(apk).equals(manifest.sha256, ignoreCase = true)) {
                apk.delete()
                throw IOException("SHA-256 mismatch")
            }
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
            context.startActivity(Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK is needed to start an activity from a context that is not an activity,
                // and the read grant lets the installer open the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            })
            apk
        }
    }

    private fun fetchManifest(): MobileVersionManifest {
        val request = Request.Builder().url("$seedUrl/api/updates/mobile/manifest").get().build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Seed answered ${response.code}")
            // A null or empty body makes Gson return null, which becomes the "Empty manifest"
            // error.
            return gson.fromJson(response.body?.string(), MobileVersionManifest::class.java)
                ?: throw IOException("Empty manifest")
        }
    }

    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            var read: Int
            // Hashes in 64 KiB chunks, so the APK never has to fit in memory.
            while (input.read(buffer).also { read = it } != -1) digest.update(buffer, 0, read)
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters that the manifest value
        // is compared with.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
