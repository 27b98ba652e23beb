// A plain stand-in for the seed server, which can't be had here (it commands other machines). It
// serves, on a local port, the routes that the app calls, working from what it is sent: a job queue,
// a ledger and the nodes heard from. It prints one line per request. Started by the README's start
// command (StartNode); not part of the app.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import kotlin.random.Random

class SeedStub(port: Int) {
    private class Job(val id: String, val prompt: String, val inputSeed: Long, val budget: Double, var handedOut: Boolean = false)
    private class Answer(val code: Int, val body: Any)

    private val gson = Gson()
    private val jobs = mutableListOf<Job>()
    private val ledger = mutableMapOf<String, Double>()
    private val heartbeats = mutableMapOf<String, Pair<Long, Double>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url get() = "http://127.0.0.1:${server.address.port}"

    fun start() {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val json = runCatching { gson.fromJson(body, JsonObject::class.java) }.getOrNull() ?: JsonObject()
        val answer = synchronized(this) { route(exchange.requestMethod, path, query, json) }
        println("seed stub: ${exchange.requestMethod} $path -> ${answer.code}")
        when (val content = answer.body) {
            is File -> {
                exchange.sendResponseHeaders(answer.code, content.length())
                content.inputStream().use { it.copyTo(exchange.responseBody) }
            }
            else -> {
                val bytes = gson.toJson(content).toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(answer.code, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
        }
    }

    private fun route(method: String, path: String, query: Map<String, String>, json: JsonObject): Answer = when {
        path == "/api/p2p/jobs/poll" -> {
            val job = jobs.firstOrNull { !it.handedOut }
            if (job == null) Answer(200, mapOf("has_job" to false)) else {
                job.handedOut = true
                Answer(200, mapOf("has_job" to true, "job" to mapOf(
                    "job_id" to job.id, "prompt" to job.prompt, "input_seed" to job.inputSeed, "budget_credits" to job.budget
                )))
            }
        }
        method == "POST" && (path.startsWith("/api/chat") || path.startsWith("/api/inference")) -> {
            val prompt = json.get("prompt")?.asString
            if (prompt.isNullOrBlank()) Answer(400, mapOf("error" to "prompt is required")) else {
                val job = Job("job-" + UUID.randomUUID().toString().take(8), prompt, Random.nextLong(1, 1_000_000),
                    json.get("budget_credits")?.asDouble ?: 1.0)
                jobs.add(job)
                Answer(200, mapOf("success" to true, "job_id" to job.id, "status" to "queued"))
            }
        }
        path == "/api/p2p/jobs/submit" -> submit(json)
        path == "/api/ledger/balance" -> {
            val account = query["account_id"] ?: ""
            Answer(200, mapOf("account_id" to account, "balance" to (ledger[account] ?: 0.0)))
        }
        path == "/api/network/heartbeat" -> {
            val node = json.get("node_id")?.asString
            if (node == null) Answer(400, mapOf("error" to "node_id is required")) else {
                heartbeats[node] = Pair(System.currentTimeMillis(), json.get("vram_total_gb")?.asDouble ?: 0.0)
                Answer(200, mapOf("success" to true))
            }
        }
        path == "/api/network/stats" -> {
            val recent = heartbeats.values.filter { System.currentTimeMillis() - it.first < 60_000 }
            Answer(200, mapOf("active_nodes_count" to recent.size, "total_grid_vram_gb" to recent.sumOf { it.second }))
        }
        path == "/api/evolution/curiosity" -> Answer(200, mapOf("success" to true, "source" to json.get("source")?.asString))
        path == "/api/auth/login" || path == "/api/auth/register" -> {
            val account = (json.get("account_id") ?: json.get("username"))?.asString
            if (account.isNullOrBlank()) Answer(400, mapOf("error" to "account_id or username is required"))
            else Answer(200, mapOf("success" to true, "account_id" to account))
        }
        path == "/api/model/download" -> fileAnswer("stub.model_file")
        path == "/api/updates/mobile/manifest" -> {
            val apk = propertyFile("stub.update_apk")
            if (apk == null) Answer(404, mapOf("error" to "no update")) else Answer(200, mapOf(
                "version_code" to Integer.getInteger("stub.update_version_code", 2),
                "version_name" to System.getProperty("stub.update_version_name", "update"),
                "apk_url" to "$url/updates/mobile.apk",
                "sha256" to sha256Hex(apk.readBytes()),
                "release_notes" to System.getProperty("stub.update_notes")
            ))
        }
        path == "/updates/mobile.apk" -> fileAnswer("stub.update_apk")
        else -> Answer(404, mapOf("error" to "not found"))
    }

    private fun submit(json: JsonObject): Answer {
        val job = jobs.firstOrNull { it.handedOut && it.id == json.get("job_id")?.asString }
            ?: return Answer(400, mapOf("error" to "unknown job"))
        val output = json.get("output")?.asString ?: ""
        val tokens = json.get("compute_tokens")?.asLong ?: 0L
        val inputHash = sha256Hex(job.prompt.trim().toByteArray())
        val outHash = sha256Hex(output.trim().toByteArray())
        val expected = sha256Hex("${job.id}:${job.inputSeed}:$tokens:$inputHash:$outHash:PROVED_COMPUTE_CHALLENGE_V2".toByteArray())
        if (json.get("canary_output_hash")?.asString != expected) return Answer(400, mapOf("error" to "canary hash mismatch"))
        jobs.remove(job)
        val account = json.get("contributor_account")?.asString ?: "unknown"
        ledger[account] = (ledger[account] ?: 0.0) + (json.get("energy_credits")?.asDouble ?: 0.0)
        println("seed stub: ${job.id} answered: ${output.replace("\n", " ")}")
        return Answer(200, mapOf("success" to true, "balance" to ledger[account]))
    }

    private fun propertyFile(property: String) = System.getProperty(property)?.let(::File)?.takeIf { it.isFile }

    private fun fileAnswer(property: String): Answer {
        val file = propertyFile(property)
        return if (file == null) Answer(404, mapOf("error" to "no file")) else Answer(200, file)
    }

    private fun sha256Hex(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
