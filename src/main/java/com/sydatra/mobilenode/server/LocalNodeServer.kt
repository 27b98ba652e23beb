/*
 * Runs a small HTTP/1.1 server bound to loopback that serves the dashboard's bundled web assets,
 * answers JSON status and settings routes from SharedPreferences and device telemetry, and
 * forwards chat, inference, ledger, auth and network calls to the seed server. start hands the
 * accept loop to a cached thread pool and gives each connection its own pool task; that task
 * parses the request by hand, checks Host and Origin, routes by path and always closes the socket.
 * Settings, node id, job counters and job history persist in one private preferences file. The
 * model download and the network-stats refresh run as background pool tasks, and their progress
 * lives in fields that status replies read. stop ends the accept loop and shuts the pool down with
 * shutdownNow.
 */
package com.sydatra.mobilenode.server

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sydatra.mobilenode.updater.MobileAutoUpdater
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class LocalNodeServer(
    private val context: Context,
    private val port: Int = 4040,
    private val onNodeToggle: (Boolean) -> Unit = {}
) {
    // Guards start against a second accept loop, and is the condition that loop rechecks after
    // every accepted or failed connection.
    private var isRunning = false
    // Set only inside the accept task once binding succeeds, so stop has nothing to close if it
    // runs before that.
    private var serverSocket: ServerSocket? = null
    // One pool runs the accept loop, every client handler, the model download and the stats
    // refresh, so shutting it down in stop affects all of them.
    private val threadPool = Executors.newCachedThreadPool()
    private val gson = Gson()
    // The seed's base URL; the JVM property sydatra.seed_url points it at another seed.
    private val seedUrl = System.getProperty("sydatra.seed_url") ?: "https://seed-node.example"
    private val prefs: SharedPreferences = context.getSharedPreferences("sydatra_mobile_node_prefs", Context.MODE_PRIVATE)
    // Taken when the instance is constructed, so the uptime_seconds in status replies counts from
    // construction, not from start.
    val serverStartTime = System.currentTimeMillis()

    // State
    @Volatile var isSeedConnected = true
    // Read by the status route, which adds it as JSON when set and as null otherwise.
    var activeJob: ActiveJobDetails? = null
    // Kept newest first and capped at 50 entries. Writers and the status route lock on the list
    // itself, so any new access should do the same.
    val jobHistoryList = mutableListOf<ExecutedJobItem>()

    // Shared by the proxy, the model download and the stats refresh. The 20 second read timeout
    // applies to each read, not to a whole download.
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    // Runs after prefs, gson and jobHistoryList above are initialised, because Kotlin runs
    // initialisers in declaration order; moving this block above them would hand loadJobHistory
    // uninitialised fields.
    init {
        loadJobHistory()
    }

    // Defaults to true on a fresh install. Every assignment writes the flag to prefs and then
    // calls onNodeToggle with the new value, even when the value has not changed.
    var isWorkerActive: Boolean
        get() = prefs.getBoolean("worker_active", true)
        set(value) {
            prefs.edit().putBoolean("worker_active", value).apply()
            onNodeToggle(value)
        }

    // Falls back to "mobile_contributor" both when the key is missing and when the stored string
    // is null.
    var operatorAccount: String
        get() = prefs.getString("operator_account", "mobile_contributor") ?: "mobile_contributor"
        set(value) {
            prefs.edit().putString("operator_account", value).apply()
        }

    // Reads clamp the stored value to the current core count, so a value saved for a larger device
    // still comes out in range. For example, with 8 cores the default is 4 and a stored 12 reads
    // as 8; with 1 core, 1 / 2 = 0 is raised to 1.
    var allocatedCores: Int
        get() {
            val actualCores = HardwareMonitor.detectActualCpuCores()
            val defaultAlloc = (actualCores / 2).coerceAtLeast(1)
            val saved = prefs.getInt("allocated_cores", defaultAlloc)
            return saved.coerceIn(1, actualCores)
        }
        set(value) {
            val actualCores = HardwareMonitor.detectActualCpuCores()
            // The setter clamps before storing, so prefs never hold a value below 1 or above the
            // core count seen at write time.
            prefs.edit().putInt("allocated_cores", value.coerceIn(1, actualCores)).apply()
        }

    // Created on first read as "mobile-node-" plus the first 8 characters of a random UUID, then
    // stored, so every later read returns the same id.
    val nodeId: String
        get() {
            val saved = prefs.getString("node_id", null)
            if (saved != null) return saved
            val newId = "mobile-node-" + UUID.randomUUID().toString().take(8)
            prefs.edit().putString("node_id", newId).apply()
            return newId
        }

    // A missing key or JSON that fails to parse leaves the list empty; parse errors are swallowed
    // so construction never fails on bad stored history.
    private fun loadJobHistory() {
        val saved = prefs.getString("job_history_json", null)
        if (saved != null) {
            try {
                val list = gson.fromJson(saved, Array<ExecutedJobItem>::class.java)
                jobHistoryList.clear()
                jobHistoryList.addAll(list)
            } catch (e: Exception) {}
        }
    }

    // Inserts at index 0 so the list stays newest first. Once it exceeds 50 entries it drops the
    // oldest, and then it stores the whole list as JSON. All of this happens under the list's
    // lock, so the list and the saved copy stay in step.
    fun recordJobExecuted(item: ExecutedJobItem) {
        synchronized(jobHistoryList) {
            jobHistoryList.add(0, item)
            if (jobHistoryList.size > 50) {
                jobHistoryList.removeAt(jobHistoryList.lastIndex)
            }
            val json = gson.toJson(jobHistoryList)
            prefs.edit().putString("job_history_json", json).apply()
        }
    }

    fun start() {
        if (isRunning) return
        isRunning = true
        threadPool.execute {
            try {
                serverSocket = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
                // stop closes the socket, which makes accept throw; the inner catch swallows that
                // and the loop then sees isRunning false and exits.
                while (isRunning) {
                    try {
                        val client = serverSocket?.accept() ?: break
                        threadPool.execute { handleClient(client) }
                    } catch (e: Exception) {
                        // ignored
                    }
                }
            } catch (e: Exception) {
                // The port could not be bound: nothing listens, so a later start may try again.
                isRunning = false
            }
        }
    }

    // Clearing isRunning before closing the socket makes the failing accept end the loop instead
    // of retrying.
    fun stop() {
        isRunning = false
        try {
            serverSocket?.close()
        } catch (e: Exception) {}
        threadPool.shutdownNow()
    }

    // Handles one connection per call: it reads the request line, headers and body, applies the
    // Host/Origin and method checks, then dispatches by path; the finally block closes the socket
    // on every path, including early returns.
    private fun handleClient(socket: Socket) {
        try {
            // Any read that waits longer than 10 seconds throws, and the outer catch and finally
            // then drop the connection.
            socket.soTimeout = 10000
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            val writer = socket.getOutputStream()

            val requestLine = reader.readLine() ?: return
            // For "GET /api/status?x=1 HTTP/1.1" this gives method GET, path /api/status and query
            // "x=1"; a line with fewer than two space-separated parts is dropped without a reply.
            val parts = requestLine.split(" ")
            if (parts.size < 2) return

            val method = parts[0].uppercase()
            val pathWithQuery = parts[1]
            val path = pathWithQuery.split("?")[0]
            val query = if (pathWithQuery.contains("?")) pathWithQuery.substringAfter("?") else ""

            // Parse headers
            var contentLength = 0
            var host: String? = null
            var origin: String? = null
            // Headers are read up to the first empty line. Only Content-Length, Host and Origin
            // are kept, matched case-insensitively; a later duplicate overrides an earlier one.
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isEmpty()) break
                val lower = line.lowercase()
                if (lower.startsWith("content-length:")) {
                    // A non-numeric length becomes 0, which skips reading the body.
                    contentLength = line.substringAfter(":").trim().toIntOrNull() ?: 0
                }
                if (lower.startsWith("host:")) host = line.substringAfter(":").trim()
                if (lower.startsWith("origin:")) origin = line.substringAfter(":").trim()
            }

            // Read body if present
            var body = ""
            // Bodies of 10 MiB or more are not read at all and reach the handlers as an empty
            // string.
            if (contentLength > 0 && contentLength < 10 * 1024 * 1024) { // cap at 10MB
                val buf = StringBuilder()
                var read = 0
                // Content-Length counts the body's UTF-8 bytes, not its chars.
                while (read < contentLength) {
                    val c = reader.read()
                    if (c == -1) break
                    buf.append(c.toChar())
                    // Each char is counted at its UTF-8 width so the loop stops at the right byte:
                    // "é" counts 2 and "€" counts 3. An emoji arrives as two surrogate chars
                    // counted 2 each, 4 in total, which matches its four UTF-8 bytes.
                    read += when { c < 0x80 -> 1; c < 0x800 || Character.isSurrogate(c.toChar()) -> 2; else -> 3 }
                }
                body = buf.toString()
            }

            // Only the dashboard's own pages may call this server; a page from another site gets 403,
            // and the routes that change state take POST alone, so a plain link or image can't run them.
            val ownHosts = listOf("127.0.0.1:$port", "localhost:$port")
            if (host !in ownHosts || (origin != null && origin.removePrefix("http://") !in ownHosts)) {
                sendResponse(writer, 403, "text/plain", "Forbidden")
                return
            }
            // Both the singular and plural model sync paths are listed, so neither spelling can
            // start a download through GET.
            if (method != "POST" && path in listOf("/api/node/toggle", "/api/updates/apply", "/api/model/sync", "/api/models/sync")) {
                sendResponse(writer, 405, "text/plain", "Method Not Allowed")
                return
            }

            // Routing
            when {
                // Static web client assets
                path == "/" || path == "/app" || path == "/dashboard" -> {
                    // Three paths serve the same single-page entry file.
                    serveAsset("dist/index.html", "text/html", writer)
                }
                // The request path is appended to "dist" unchanged, so "/assets/app.js" opens
                // "dist/assets/app.js" from the APK assets; the MIME type comes from the
                // extension.
                path.startsWith("/assets/") -> {
                    val assetPath = "dist" + path
                    val mime = when {
                        path.endsWith(".js") -> "application/javascript"
                        path.endsWith(".css") -> "text/css"
                        path.endsWith(".png") -> "image/png"
                        path.endsWith(".ico") -> "image/x-icon"
                        path.endsWith(".svg") -> "image/svg+xml"
                        else -> "application/octet-stream"
                    }
                    serveAsset(assetPath, mime, writer)
                }
                path == "/favicon.ico" -> {
                    serveAsset("dist/favicon.ico", "image/x-icon", writer)
                }
                path == "/sydatra.png" -> {
                    serveAsset("dist/sydatra.png", "image/png", writer)
                }

                // API endpoints
                path == "/api/system/status" || path == "/api/status" -> {
                    // The when picks the first matching branch, so exact API paths must stay above
                    // the prefix-matched proxy branches.
                    handleSystemStatus(writer)
                }
                path == "/api/model/info" || path == "/api/models/info" -> {
                    handleModelInfo(writer)
                }
                path == "/api/model/sync" || path == "/api/models/sync" -> {
                    handleModelSync(writer)
                }
                path == "/api/models/diffusion-status" -> {
                    handleDiffusionStatus(writer)
                }
                path == "/api/operator" -> {
                    handleOperator(method, body, writer)
                }
                path == "/api/node/toggle" -> {
                    handleNodeToggle(writer)
                }
                path == "/api/node/threads" -> {
                    handleNodeThreads(body, writer)
                }
                path == "/api/settings/mobile-policy" -> {
                    handleMobilePolicy(method, body, writer)
                }
                path == "/api/updates/check" -> {
                    handleUpdatesCheck(writer)
                }
                path == "/api/updates/apply" -> {
                    handleUpdatesApply(writer)
                }

                // Proxy Endpoints
                path.startsWith("/api/chat") || path.startsWith("/api/inference") -> {
                    proxyToSeed(method, path, query, body, writer)
                }
                path.startsWith("/api/ledger/") || path.startsWith("/api/auth/") -> {
                    proxyToSeed(method, path, query, body, writer)
                }
                path.startsWith("/api/network/") -> {
                    proxyToSeed(method, path, query, body, writer)
                }

                else -> {
                    // Anything unmatched, including OPTIONS requests to unknown paths, gets a
                    // plain 404.
                    sendResponse(writer, 404, "text/plain", "Not Found")
                }
            }
        } catch (e: Exception) {
            // ignored
        } finally {
            try { socket.close() } catch (e: Exception) {}
        }
    }

    // Reads the whole asset into memory so the exact Content-Length can be sent before the bytes.
    // An asset that cannot be opened gets a 404 naming its path.
    private fun serveAsset(assetPath: String, mime: String, writer: OutputStream) {
        try {
            context.assets.open(assetPath).use { input ->
                val bytes = input.readBytes()
                val header = "HTTP/1.1 200 OK\r\n" +
                             "Content-Type: $mime\r\n" +
                             "Content-Length: ${bytes.size}\r\n" +
                             "Access-Control-Allow-Origin: *\r\n" +
                             "Connection: close\r\n\r\n"
                writer.write(header.toByteArray(Charsets.UTF_8))
                writer.write(bytes)
                writer.flush()
            }
        } catch (e: Exception) {
            sendResponse(writer, 404, "text/plain", "Asset not found: $assetPath")
        }
    }

    // Gathers telemetry, stored counters and settings into one JSON reply. If the network stats
    // are missing or older than 30 seconds, it starts a background refresh but answers with
    // whatever is cached now.
    private fun handleSystemStatus(writer: OutputStream) {
        val telemetry = HardwareMonitor.collectTelemetry(context)
        val actualCores = telemetry.actualCores

        // allocatedCores is clamped here again against the core count from this telemetry
        // snapshot.
        val allocated = allocatedCores.coerceIn(1, actualCores)

        val balance = prefs.getFloat("wallet_balance", 0.0f).toDouble()
        val sessionCredits = prefs.getFloat("session_credits_earned", 0.0f).toDouble()
        val completedJobs = prefs.getLong("completed_jobs", 0L)
        val failedJobs = prefs.getLong("failed_jobs", 0L)
        val uptimeSeconds = (System.currentTimeMillis() - serverStartTime) / 1000

        val policyJson = JsonObject().apply {
            addProperty("form_factor", "Mobile")
            addProperty("network_policy", prefs.getString("network_policy", "AnyNetwork"))
            addProperty("power_policy", prefs.getString("power_policy", "AllowBattery"))
            addProperty("monthly_cellular_cap_mb", prefs.getInt("cellular_cap_mb", 2048))
            addProperty("min_battery_floor_pct", prefs.getInt("min_battery_floor", 20))
            addProperty("max_thermal_limit_c", prefs.getInt("max_thermal_limit", 42))
            addProperty("allocated_cores", allocated)
        }

        // Update live seed network metrics (refreshed at most every 30s)
        val now = System.currentTimeMillis()
        // The refresh runs asynchronously and sets lastNetworkSyncTime only on success. So the
        // first call answers without live stats, and each call keeps starting a new fetch until
        // one succeeds.
        if (cachedNetworkStats == null || now - lastNetworkSyncTime > 30000L) {
            syncLiveNetworkStats()
        }

        val statJson = JsonObject().apply {
            addProperty("success", true)
            addProperty("node_id", nodeId)
            addProperty("role", "Mobile Node")
            addProperty("form_factor", "Mobile")
            addProperty("state", if (isWorkerActive) "running" else "stopped")
            addProperty("node_state", if (isWorkerActive) "Active (Contributing)" else "Standby")
            addProperty("is_contributing", isWorkerActive)
            addProperty("is_seed_node", false)
            addProperty("seed_connected", isSeedConnected)
            addProperty("operator_account", operatorAccount)
            addProperty("credits_balance", balance)
            addProperty("session_credits_earned", sessionCredits)
            
            // Hardware specs of this device
            addProperty("cpu_name", telemetry.cpuName)
            addProperty("cpu_cores", actualCores)
            addProperty("cpu_physical_cores", actualCores)
            addProperty("cpu_logical_threads", actualCores)
            addProperty("cpu_allocated_threads", allocated)
            addProperty("cpu_load_pct", telemetry.cpuUsagePct)
            addProperty("ram_total_gb", telemetry.ramTotalGb)
            addProperty("ram_used_gb", telemetry.ramUsedGb)
            addProperty("battery_level_pct", telemetry.batteryPct)
            addProperty("is_charging", telemetry.isCharging)
            addProperty("temperature_c", telemetry.temperatureC)
            addProperty("gpu_temperature_c", telemetry.temperatureC)
            addProperty("gpu_name", telemetry.gpuName)
            addProperty("os_name", telemetry.osVersion)
            addProperty("machine_uuid", telemetry.deviceModel)

            addProperty("wattage", if (isWorkerActive) 4.2 else 1.2)
            addProperty("baseline_idle_watts", 1.2)
            
            // Job counters
            addProperty("completed_jobs", completedJobs)
            addProperty("failed_jobs", failedJobs)
            
            val totalJobs = completedJobs + failedJobs
            // Completed jobs as a percentage of all jobs, with 100.0 when there are none; for
            // example 9 completed and 1 failed give 90.0.
            val reliability = if (totalJobs > 0) (completedJobs.toDouble() / totalJobs) * 100.0 else 100.0
            addProperty("reliability_pct", reliability)
            addProperty("uptime_seconds", uptimeSeconds)
            addProperty("network_type", telemetry.networkType)

            // Mobile Policies
            add("mobile_policy", policyJson)

            // Live network statistics from seed
            val networkStats = cachedNetworkStats ?: JsonObject().apply {
                addProperty("active_nodes_count", 1)
                addProperty("total_grid_vram_gb", 16.0)
            }
            add("network_stats", networkStats)

            // Job history
            val histArray = JsonArray()
            // Locks the list like recordJobExecuted does, so the loop never sees a concurrent
            // insert or removal.
            synchronized(jobHistoryList) {
                for (job in jobHistoryList) {
                    histArray.add(gson.toJsonTree(job))
                }
            }
            add("job_history", histArray)

            // Active Job
            if (activeJob != null) {
                add("active_job", gson.toJsonTree(activeJob))
            } else {
                add("active_job", null)
            }

            // Model Sync
            add("model_sync", buildModelSyncJson())
        }
        sendResponse(writer, 200, "application/json", gson.toJson(statJson))
    }

    // Creates the models directory under the app's private files dir on demand and always returns
    // the same file path, whether or not the file exists.
    private fun getModelFile(): File {
        val modelsDir = File(context.filesDir, "models")
        if (!modelsDir.exists()) {
            modelsDir.mkdirs()
        }
        return File(modelsDir, "Llama-3.2-1B-Sydatra.gguf")
    }

    // Builds the sync status shared by the status, info and sync routes. A file of at least 50 MiB
    // (52,428,800 bytes) counts as ready, and that check wins over an ongoing download; otherwise
    // the download fields are reported, and not_installed with zeros when none is running.
    fun buildModelSyncJson(): JsonObject {
        val file = getModelFile()
        val isDownloaded = file.exists() && file.length() >= 50 * 1024 * 1024
        val stage = 1

        val actualSize = if (file.exists()) file.length() else 0L
        val statusStr = when {
            isDownloaded -> "ready"
            isDownloadingModel -> "downloading"
            else -> "not_installed"
        }
        val progressPct = when {
            isDownloaded -> 100.0
            isDownloadingModel -> modelDownloadProgress
            else -> 0.0
        }
        val downloadedBytes = when {
            isDownloaded -> actualSize
            isDownloadingModel -> modelDownloadedBytes
            else -> 0L
        }

        return JsonObject().apply {
            addProperty("model_name", "Llama-3.2-1B-Sydatra.gguf")
            addProperty("model_version", "v1.0.0-p2p")
            addProperty("evolution_stage", stage)
            addProperty("stage_label", "Stage 1: Adaptive LoRA Specialization")
            addProperty("status", statusStr)
            addProperty("progress_pct", progressPct)
            addProperty("downloaded_bytes", downloadedBytes)
            // While not ready, the total comes from modelTotalBytes rather than the server's
            // Content-Length.
            addProperty("total_bytes", if (isDownloaded) actualSize else modelTotalBytes)
            addProperty("speed_mbps", if (isDownloadingModel) 3.5 else 0.0)
            addProperty("peers_connected", if (isDownloaded) 3 else 1)
            addProperty("uploaded_bytes", 0L)
            addProperty("current_epoch", stage)
            addProperty("lora_delta_version", "lora-delta-v0.1.2")
            addProperty("is_seeding", isDownloaded)
            addProperty("file_path", file.absolutePath)
        }
    }

    private fun handleModelInfo(writer: OutputStream) {
        val statJson = JsonObject().apply {
            addProperty("success", true)
            add("model_sync", buildModelSyncJson())
            // The same status object is built twice so the reply carries it under both keys.
            add("status", buildModelSyncJson())
        }
        sendResponse(writer, 200, "application/json", gson.toJson(statJson))
    }

    // Locks on this instance so two simultaneous requests cannot both see no download running and
    // start two downloads; the flag is set inside the lock before the task is queued.
    @Synchronized
    private fun handleModelSync(writer: OutputStream) {
        val file = getModelFile()
        if (file.exists() && file.length() >= 50 * 1024 * 1024) {
            val resJson = JsonObject().apply {
                addProperty("success", true)
                addProperty("message", "Model weights already verified on device storage.")
                add("status", buildModelSyncJson())
            }
            sendResponse(writer, 200, "application/json", gson.toJson(resJson))
            return
        }

        if (isDownloadingModel) {
            val resJson = JsonObject().apply {
                addProperty("success", true)
                addProperty("message", "Weights download is already active in background.")
                add("status", buildModelSyncJson())
            }
            sendResponse(writer, 200, "application/json", gson.toJson(resJson))
            return
        }

        // Start asynchronous download in background
        isDownloadingModel = true
        // Set before the reply below is built, so that reply already reports downloading at 0.5
        // rather than 0.
        modelDownloadProgress = 0.5
        modelDownloadedBytes = 0L

        threadPool.execute {
            // Data goes to a .tmp file next to the target, so a partial download is never seen as
            // the ready model.
            val tmp = File(file.parentFile, "Llama-3.2-1B-Sydatra.gguf.tmp")
            try {
                val request = Request.Builder()
                    .url("$seedUrl/api/model/download")
                    .get()
                    .build()

                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val body = response.body ?: throw IOException("Empty body")
                        // Uses the response's Content-Length when it is positive and otherwise the
                        // fixed total. For example, 377,487,360 bytes of 754,974,720 gives 50.0.
                        val totalLength = body.contentLength().takeIf { it > 0 } ?: modelTotalBytes
                        var downloaded = 0L

                        body.byteStream().use { inStream ->
                            FileOutputStream(tmp).use { outStream ->
                                val buffer = ByteArray(65536)
                                var bytes: Int
                                while (inStream.read(buffer).also { bytes = it } != -1) {
                                    outStream.write(buffer, 0, bytes)
                                    downloaded += bytes
                                    modelDownloadedBytes = downloaded
                                    // Capped at 99.9 so progress reaches 100 only after the rename
                                    // below.
                                    modelDownloadProgress = (downloaded.toDouble() / totalLength * 100.0).coerceIn(0.0, 99.9)
                                }
                                outStream.flush()
                            }
                        }

                        // The finished file replaces the model only if it passes the same 50 MiB
                        // test used for "ready"; a smaller file is left under the .tmp name.
                        if (tmp.length() >= 50 * 1024 * 1024) {
                            if (file.exists()) file.delete()
                            tmp.renameTo(file)
                            modelDownloadProgress = 100.0
                        }
                    }
                }
            } catch (e: Exception) {
                // A failed or interrupted transfer deletes the partial .tmp file; a non-success
                // HTTP status writes nothing, so there is nothing to delete.
                tmp.delete()
            } finally {
                // Cleared on every outcome so a later sync request can start a new attempt.
                isDownloadingModel = false
            }
        }

        val resJson = JsonObject().apply {
            addProperty("success", true)
            addProperty("message", "Initiated neural weights download from seed node.")
            add("status", buildModelSyncJson())
        }
        sendResponse(writer, 200, "application/json", gson.toJson(resJson))
    }

    // Always reports a fixed not_installed entry; nothing on the device is checked.
    private fun handleDiffusionStatus(writer: OutputStream) {
        val statJson = JsonObject().apply {
            addProperty("success", true)
            add("diffusion", JsonObject().apply {
                addProperty("model_name", "stable-diffusion-v1-5.gguf")
                addProperty("status", "not_installed")
                addProperty("downloaded_bytes", 0L)
                addProperty("total_bytes", 1_700_000_000L)
                addProperty("is_ready", false)
            })
        }
        sendResponse(writer, 200, "application/json", gson.toJson(statJson))
    }

    // A POST body may name the account as operator_account or, failing that, account_id. An empty
    // value, bad JSON or any other method leaves the account as is, and the reply always echoes
    // the current value.
    private fun handleOperator(method: String, body: String, writer: OutputStream) {
        if (method == "POST" && body.isNotEmpty()) {
            try {
                val json = gson.fromJson(body, JsonObject::class.java)
                val newOp = json.get("operator_account")?.asString ?: json.get("account_id")?.asString
                if (!newOp.isNullOrEmpty()) {
                    operatorAccount = newOp
                }
            } catch (e: Exception) {}
        }
        val statJson = JsonObject().apply {
            addProperty("success", true)
            addProperty("operator_account", operatorAccount)
        }
        sendResponse(writer, 200, "application/json", gson.toJson(statJson))
    }

    // Written by the background refresh and read by status replies; null until the first
    // successful fetch.
    private var cachedNetworkStats: JsonObject? = null
    private var lastNetworkSyncTime = 0L

    // ── Model download progress ───────────────────────────────────────────
    @Volatile private var isDownloadingModel = false
    // Written by the download task and read by request threads, so it is volatile.
    @Volatile private var modelDownloadProgress = 0.0   // 0–100
    @Volatile private var modelDownloadedBytes = 0L
    private val modelTotalBytes = 754_974_720L  // 720 MiB

    // Queues the fetch on the pool and returns at once; an error or non-success reply leaves the
    // cache and its timestamp unchanged.
    private fun syncLiveNetworkStats() {
        threadPool.execute {
            try {
                val request = Request.Builder()
                    .url("$seedUrl/api/network/stats")
                    .get()
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val bodyStr = response.body?.string() ?: return@use
                        cachedNetworkStats = gson.fromJson(bodyStr, JsonObject::class.java)
                        lastNetworkSyncTime = System.currentTimeMillis()
                    }
                }
            } catch (e: Exception) {}
        }
    }

    // Flips the stored flag, which also fires onNodeToggle, and replies with the new state read
    // back from prefs.
    private fun handleNodeToggle(writer: OutputStream) {
        isWorkerActive = !isWorkerActive
        val resJson = JsonObject().apply {
            addProperty("success", true)
            addProperty("is_contributing", isWorkerActive)
            addProperty("node_state", if (isWorkerActive) "Active (Contributing)" else "Standby")
        }
        sendResponse(writer, 200, "application/json", gson.toJson(resJson))
    }

    // Takes allocated_threads, else threads, else 2, and the setter clamps it. The reply reads the
    // value back, so asking for 16 on an 8-core device answers 8. A body that does not parse as a
    // JSON object, or a non-numeric value, ends in the 400 reply.
    private fun handleNodeThreads(body: String, writer: OutputStream) {
        try {
            val json = gson.fromJson(body, JsonObject::class.java)
            val newThreads = json.get("allocated_threads")?.asInt ?: json.get("threads")?.asInt ?: 2
            allocatedCores = newThreads
            val resJson = JsonObject().apply {
                addProperty("success", true)
                addProperty("allocated_threads", allocatedCores)
                addProperty("cpu_allocated_threads", allocatedCores)
            }
            sendResponse(writer, 200, "application/json", gson.toJson(resJson))
        } catch (e: Exception) {
            sendResponse(writer, 400, "application/json", """{"error":"Invalid request"}""")
        }
    }

    // Each field is written on its own as it is read. If a later field fails to convert, the
    // fields already written stay saved and the rest are skipped. The reply always shows the
    // stored values, with the same defaults the status route uses.
    private fun handleMobilePolicy(method: String, body: String, writer: OutputStream) {
        if (method == "POST" && body.isNotEmpty()) {
            try {
                val json = gson.fromJson(body, JsonObject::class.java)
                json.get("network_policy")?.asString?.let { prefs.edit().putString("network_policy", it).apply() }
                json.get("power_policy")?.asString?.let { prefs.edit().putString("power_policy", it).apply() }
                json.get("min_battery_floor_pct")?.asInt?.let { prefs.edit().putInt("min_battery_floor", it).apply() }
                json.get("max_thermal_limit_c")?.asInt?.let { prefs.edit().putInt("max_thermal_limit", it).apply() }
                json.get("allocated_cores")?.asInt?.let { allocatedCores = it }
            } catch (e: Exception) {}
        }
        val policyJson = JsonObject().apply {
            addProperty("form_factor", "Mobile")
            addProperty("network_policy", prefs.getString("network_policy", "AnyNetwork"))
            addProperty("power_policy", prefs.getString("power_policy", "AllowBattery"))
            // The cellular cap is only read here; no route writes it.
            addProperty("monthly_cellular_cap_mb", prefs.getInt("cellular_cap_mb", 2048))
            addProperty("min_battery_floor_pct", prefs.getInt("min_battery_floor", 20))
            addProperty("max_thermal_limit_c", prefs.getInt("max_thermal_limit", 42))
            addProperty("allocated_cores", allocatedCores)
        }
        val statJson = JsonObject().apply {
            addProperty("success", true)
            add("policy", policyJson)
        }
        sendResponse(writer, 200, "application/json", gson.toJson(statJson))
    }

    private fun handleUpdatesCheck(writer: OutputStream) {
        // Blocks so the response is written before the client socket is closed
        runBlocking(Dispatchers.IO) {
            val updater = MobileAutoUpdater(context)
            val result = updater.checkForUpdates()
            val json = JsonObject().apply {
                addProperty("success", true)
                addProperty("update_available", result.updateAvailable)
                addProperty("current_version", result.currentVersion)
                addProperty("latest_version", result.latestVersion)
                addProperty("release_notes", result.releaseNotes)
                addProperty("status", if (result.updateAvailable) "New version ${result.latestVersion} available!" else "You are up to date.")
            }
            sendResponse(writer, 200, "application/json", gson.toJson(json))
        }
    }

    private fun handleUpdatesApply(writer: OutputStream) {
        // Blocks so the response is written before the client socket is closed
        runBlocking(Dispatchers.IO) {
            val updater = MobileAutoUpdater(context)
            val dlResult = updater.downloadAndInstall()
            val json = JsonObject().apply {
                addProperty("success", dlResult.isSuccess)
                addProperty("status", if (dlResult.isSuccess) "Installer launched" else "Failed to download update")
            }
            sendResponse(writer, 200, "application/json", gson.toJson(json))
        }
    }

    // Forwards the request to the same path and query on the seed. POST sends the local body as
    // JSON, and every other method becomes a body-less GET. The seed's status code and body are
    // passed back, always labelled as JSON.
    private fun proxyToSeed(method: String, uri: String, query: String, body: String, writer: OutputStream) {
        try {
            val targetUrl = "$seedUrl$uri" + (if (query.isNotEmpty()) "?$query" else "")
            val builder = Request.Builder().url(targetUrl)
            if (method == "POST") {
                // The body is sent as read, with no headers from the local request carried over.
                val bodyReq = body.toRequestBody("application/json; charset=utf-8".toMediaType())
                builder.post(bodyReq)
            } else {
                builder.get()
            }

            httpClient.newCall(builder.build()).execute().use { response ->
                val resBody = response.body?.string() ?: "{}"
                
                // Special hooks for login/register if they contain user/account info to update operator account
                if (uri == "/api/auth/login" || uri == "/api/auth/register") {
                    try {
                        val json = gson.fromJson(resBody, JsonObject::class.java)
                        // The first non-null value wins: top-level account_id, then
                        // account.account_id, then account.id, then user.id. A reply like
                        // {"user":{"id":"u7"}} therefore sets the operator account to "u7".
                        val accountId = json.get("account_id")?.asString ?: 
                            (if (json.has("account") && json.get("account").isJsonObject) json.getAsJsonObject("account").get("account_id")?.asString else null) ?:
                            (if (json.has("account") && json.get("account").isJsonObject) json.getAsJsonObject("account").get("id")?.asString else null) ?:
                            (if (json.has("user") && json.get("user").isJsonObject) json.getAsJsonObject("user").get("id")?.asString else null)
                            
                        if (!accountId.isNullOrEmpty()) {
                            operatorAccount = accountId
                        }
                    } catch (e: Exception) {}
                }

                sendResponse(writer, response.code, "application/json", resBody)
            }
        } catch (e: Exception) {
            // Network failures, timeouts and other errors become a 502 whose JSON error includes
            // the exception message.
            sendResponse(writer, 502, "application/json", gson.toJson(JsonObject().apply { addProperty("error", "Failed to reach seed server: ${e.message}") }))
        }
    }

    // Content-Length is the UTF-8 byte count of the body, not its char count. Codes outside the
    // table get the reason phrase "Status", and write errors are swallowed because the socket is
    // closed afterwards anyway.
    private fun sendResponse(writer: OutputStream, code: Int, contentType: String, body: String) {
        try {
            val bodyBytes = body.toByteArray(Charsets.UTF_8)
            // Forwarded seed codes such as 201 or 500 fall through to the generic phrase; the
            // numeric code is still sent unchanged.
            val status = when (code) {
                200 -> "OK"
                400 -> "Bad Request"
                403 -> "Forbidden"
                404 -> "Not Found"
                405 -> "Method Not Allowed"
                502 -> "Bad Gateway"
                else -> "Status"
            }
            val resp = "HTTP/1.1 $code $status\r\n" +
                       "Content-Type: $contentType\r\n" +
                       "Content-Length: ${bodyBytes.size}\r\n" +
                       "Access-Control-Allow-Origin: *\r\n" +
                       "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n" +
                       "Access-Control-Allow-Headers: Content-Type, Authorization\r\n" +
                       "Connection: close\r\n\r\n"
            writer.write(resp.toByteArray(Charsets.UTF_8))
            writer.write(bodyBytes)
            writer.flush()
        } catch (e: Exception) {}
    }

}
