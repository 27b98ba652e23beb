/*
 * Carries an update check's outcome; error defaults to null when omitted, and releaseNotes may be
 * null.
 */
package com.sydatra.mobilenode.updater

data class UpdateCheckResult(
    val updateAvailable: Boolean,
    val currentVersion: String,
    val latestVersion: String,
    val releaseNotes: String?,
    val error: String? = null
)
