package com.sydatra.mobilenode.server

/**
 * The job the mesh worker is running now; Gson writes it as `active_job` in /api/status.
 */
data class ActiveJobDetails(
    val job_id: String,
    val job_type: String,
    val prompt_preview: String,
    val started_at: String,
    val network: String,
    val budget_credits: Double,
    val hardware: String
)
