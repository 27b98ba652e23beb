/*
 * Holds one release's version code, version name, APK URL, sha256 string and nullable release
 * notes.
 */
package com.sydatra.mobilenode.updater

data class MobileVersionManifest(
    val version_code: Int,
    val version_name: String,
    val apk_url: String,
    val sha256: String,
    val release_notes: String?
)
