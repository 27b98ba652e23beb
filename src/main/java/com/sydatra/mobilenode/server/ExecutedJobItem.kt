package com.sydatra.mobilenode.server

/**
 * One finished job of the mesh worker; Gson writes the list as `job_history` in /api/status and
 * keeps it in the preferences.
 */
data class ExecutedJobItem(
    val job_id: String,
    val job_type: String,
    val duration: String,
    val credits_earned: Double,
    val status: String,
    val finished_at: String
)
