/*
 * End-to-end Robolectric tests of MobileNodeService against the mock seed from NodeTestBase. Each
 * test sets seed routes, starts the service, then drives or reads its local HTTP server on port
 * 4040 and checks what reached the seed. Background work runs on real time, so tests wait with
 * eventually instead of fixed sleeps. A fixed sleep is used only where the check is that no
 * request was made. They cover the job cycle, the battery gate, the timed loops and the local API.
 */
package com.sydatra.mobilenode

import android.app.NotificationManager
import android.content.Context
import com.google.gson.JsonObject
import com.sydatra.mobilenode.service.MobileNodeService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NodeServiceTest : NodeTestBase() {

    /**
     * Hex SHA-256 of the text's UTF-8 bytes, used to rebuild the canary hash the service must
     * send.
     */
    private fun sha256Hex(text: String) = sha256Hex(text.toByteArray())

    /**
     * Hands out one job on the first poll and no job afterwards, so exactly one job runs however
     * often the worker polls.
     */
    private fun handOutOnce(prompt: String) {
        // getAndSet is atomic, so two polls handled on different server threads cannot both get
        // the job.
        val handedOut = AtomicBoolean(false)
        routes["/api/p2p/jobs/poll"] = { _ ->
            if (handedOut.getAndSet(true)) json("""{"has_job":false}""")
            else json("""{"has_job":true,"job":{"job_id":"job-1","prompt":"$prompt","input_seed":7,"budget_credits":2.0}}""")
        }
    }

    @Test
    fun meshWorkerComputesSignsSubmitsAndKeepsHistory() {
        // The prompt is arithmetic, which the test expects the worker to evaluate left to right:
        // 12/3 = 4, then 4/2 = 2.
        handOutOnce("what is 12 / 3 / 2")
        routes["/api/p2p/jobs/submit"] = { _ -> json("""{"accepted":true}""") }
        startService()

        // The job leaves the active slot just after it is counted.
        eventually(what = "the job in the history") { status().let { it.get("completed_jobs").asLong == 1L && !it.has("active_job") } }
        // single() also asserts that the job was submitted exactly once.
        val submit = gson.fromJson(requestsTo("/api/p2p/jobs/submit").single().body.readUtf8(), JsonObject::class.java)
        val output = submit.get("output").asString
        assertEquals("Calculation Result: 12/3/2 = 2", output)
        val tokens = submit.get("compute_tokens").asLong
        // Rebuilds the canary from job id, input seed 7, the reported token count, the prompt
        // hash, the output hash and a fixed suffix, joined by colons and hashed; any change to the
        // field order breaks the match.
        val canary = sha256Hex("job-1:7:$tokens:${sha256Hex("what is 12 / 3 / 2")}:${sha256Hex(output)}:PROVED_COMPUTE_CHALLENGE_V2")
        assertEquals(canary, submit.get("canary_output_hash").asString)
        // No operator was set, so the submit must name the default contributor account.
        assertEquals("mobile_contributor", submit.get("contributor_account").asString)

        val status = status()
        val history = status.getAsJsonArray("job_history").single().asJsonObject
        assertEquals("job-1", history.get("job_id").asString)
        assertEquals("COMPLETED", history.get("status").asString)
        assertEquals(0L, status.get("failed_jobs").asLong)
        // 79% of the energy credits, at least 0.25 of them, is credited locally.
        val credited = (submit.get("energy_credits").asDouble * 0.79)
        // The 0.001 tolerance allows for the service rounding the balance.
        assertEquals(credited, status.get("credits_balance").asDouble, 0.001)

        // The history outlives the service.
        service!!.destroy()
        service = null
        startService()
        assertEquals("job-1", status().getAsJsonArray("job_history").single().asJsonObject.get("job_id").asString)
    }

    @Test
    fun rejectedSubmitCountsAsFailedJob() {
        handOutOnce("hello mesh")
        // The seed rejects the submit with 400, which must count as a failed job, not a completed
        // one.
        routes["/api/p2p/jobs/submit"] = { _ -> json("""{"error":"bad canary"}""", 400) }
        startService()

        eventually(what = "the failed job") { status().get("failed_jobs").asLong == 1L }
        val status = status()
        assertEquals(0L, status.get("completed_jobs").asLong)
        // With no completed jobs, reliability must be exactly 0, so there is no tolerance.
        assertEquals(0.0, status.get("reliability_pct").asDouble, 0.0)
        // Failed jobs are not added to the history.
        assertEquals(0, status.getAsJsonArray("job_history").size())
        val output = gson.fromJson(requestsTo("/api/p2p/jobs/submit").single().body.readUtf8(), JsonObject::class.java)
            .get("output").asString
        // A prompt that is not arithmetic still gets an output, which must end with this fixed
        // line.
        assertTrue(output.endsWith("\nHello! This is an autonomous response computed on a decentralized Mobile Node connected to the SYDATRA mesh."))
    }

    @Test
    fun batteryFloorStopsPollingOnBatteryButNotOnCharger() {
        // At 15% off the charger the worker must not poll at all; the fixed sleep gives it time to
        // poll if it were going to.
        setBattery(15, charging = false)
        startService()
        Thread.sleep(2500)
        assertTrue(requestsTo("/api/p2p/jobs/poll").isEmpty())
        service!!.destroy()

        // The same level on the charger must lift the limit, so polling resumes.
        setBattery(15, charging = true)
        startService()
        eventually(what = "a poll on the charger") { requestsTo("/api/p2p/jobs/poll").isNotEmpty() }
    }

    @Test
    fun heartbeatDrivesSeedConnection() {
        val beats = AtomicInteger()
        // The first heartbeat gets 503 and every later one 200, so the node must show disconnected
        // and then connected.
        routes["/api/network/heartbeat"] = { _ -> MockResponse().setResponseCode(if (beats.incrementAndGet() == 1) 503 else 200) }
        startService()

        eventually(what = "the failed beat") { beats.get() == 1 && !status().get("seed_connected").asBoolean }
        val beat = gson.fromJson(requestsTo("/api/network/heartbeat").first().body.readUtf8(), JsonObject::class.java)
        // Heartbeats carry the battery level NodeTestBase sets before each test, 80%.
        assertEquals(80, beat.get("battery_level_pct").asInt)
        // The longer wait allows for the gap until the next heartbeat.
        eventually(seconds = 20, what = "the next beat") { status().get("seed_connected").asBoolean }
    }

    @Test
    fun balanceSyncFollowsLedger() {
        // Echoes the requested account id, so the balance only lands if the service asked for its
        // own account.
        routes["/api/ledger/balance"] = { r -> json("""{"account_id":"${r.requestUrl!!.queryParameter("account_id")}","balance":12.5}""") }
        startService()

        // Waits up to 25 seconds for a balance sync to land in the status.
        eventually(seconds = 25, what = "the synced balance") { status().get("credits_balance").asDouble == 12.5 }
        assertEquals("mobile_contributor", requestsTo("/api/ledger/balance").first().requestUrl!!.queryParameter("account_id"))
    }

    @Test
    fun curiosityPingReachesSeedAfter120Seconds() {
        routes["/api/evolution/curiosity"] = { _ -> json("{}") }
        startService()
        // The wait ends 10 seconds after the 120 in the test name, and single() then asserts
        // exactly one ping was sent.
        eventually(seconds = 130, what = "the curiosity ping") { requestsTo("/api/evolution/curiosity").isNotEmpty() }
        val ping = gson.fromJson(requestsTo("/api/evolution/curiosity").single().body.readUtf8(), JsonObject::class.java)
        assertEquals("Mobile Node", ping.get("source").asString)
    }

    @Test
    fun notificationOnChannelFollowsContributingToggle() {
        val node = startService()
        val shadow = shadowOf(node)
        // The service must run in the foreground on its own channel, and that channel must be
        // registered with the notification manager.
        assertEquals("sydatra_mobile_node_channel", shadow.lastForegroundNotification.channelId)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(nm.getNotificationChannel("sydatra_mobile_node_channel"))
        // Reads the title of the service's current notification each time it is invoked.
        val title = { shadowOf(nm).getNotification(MobileNodeService.NOTIFICATION_ID).extras.getString("android.title") }

        eventually(what = "the Online notification") { title() == "SYDATRA Mobile Node: Online" }
        // Another site's page, or a plain GET, can't toggle the node; the dashboard's own page can.
        assertEquals(403, call("/api/node/toggle", "{}", "http://example.com").first)
        assertEquals(405, call("/api/node/toggle").first)
        // A GET from the dashboard's own origin is allowed.
        assertEquals(200, call("/api/status", null, "http://127.0.0.1:4040").first)
        // callJson sends no Origin header, and the test expects the toggle to succeed without one.
        val toggled = callJson("/api/node/toggle", "{}")
        assertFalse(toggled.get("is_contributing").asBoolean)
        // Turning contribution off updates the title right away, with no wait.
        assertEquals("SYDATRA Mobile Node: Standby", title())
        val text = shadowOf(nm).getNotification(MobileNodeService.NOTIFICATION_ID).extras.getString("android.text")
        // The text must show the 80% level and the 310 tenths of a degree set by setBattery.
        assertTrue(text!!, text.contains("Bat: 80%") && text.contains("Temp: 31.0°C"))
        assertEquals("Standby", status().get("node_state").asString)
    }

    @Test
    fun mobilePolicyShowsDefaultsInForceAndChanges() {
        startService()
        // With nothing stored, the policy reads back as AnyNetwork and AllowBattery.
        val defaults = callJson("/api/settings/mobile-policy").getAsJsonObject("policy")
        assertEquals("AnyNetwork", defaults.get("network_policy").asString)
        assertEquals("AllowBattery", defaults.get("power_policy").asString)

        // One POST sets all three fields; the settings endpoint and /api/status must then both
        // show the new values.
        callJson("/api/settings/mobile-policy", """{"network_policy":"WiFiOnly","power_policy":"ChargingOnly","min_battery_floor_pct":50}""")
        for (policy in listOf(callJson("/api/settings/mobile-policy").getAsJsonObject("policy"), status().getAsJsonObject("mobile_policy"))) {
            assertEquals("WiFiOnly", policy.get("network_policy").asString)
            assertEquals("ChargingOnly", policy.get("power_policy").asString)
            assertEquals(50, policy.get("min_battery_floor_pct").asInt)
        }
    }

    @Test
    fun threadsStayWithinCoresAndBadBodyIs400() {
        startService()
        val cores = Runtime.getRuntime().availableProcessors()
        // Requests are clamped to 1..cores: 999 becomes the core count and 0 becomes 1, under
        // either key name.
        assertEquals(cores, callJson("/api/node/threads", """{"threads":999}""").get("allocated_threads").asInt)
        assertEquals(1, callJson("/api/node/threads", """{"allocated_threads":0}""").get("allocated_threads").asInt)
        // A body that is not JSON gives 400 and leaves the last valid value, 1, in force.
        assertEquals(400, call("/api/node/threads", "not json").first)
        assertEquals(1, status().get("cpu_allocated_threads").asInt)
    }

    @Test
    fun operatorAccountFromPostAndSeedLogin() {
        routes["/api/auth/login"] = { _ -> json("""{"account":{"account_id":"bob"},"token":"t"}""") }
        startService()
        // A name with a non-ASCII letter must round-trip unchanged through the POST and the later
        // GET.
        assertEquals("José", callJson("/api/operator", """{"operator_account":"José"}""").get("operator_account").asString)
        assertEquals("José", callJson("/api/operator").get("operator_account").asString)

        // Login is passed to the seed with the body unchanged, and the seed's account id becomes
        // the operator.
        assertEquals("t", callJson("/api/auth/login", """{"username":"bob"}""").get("token").asString)
        assertEquals("""{"username":"bob"}""", requestsTo("/api/auth/login").single().body.readUtf8())
        assertEquals("bob", status().get("operator_account").asString)
    }

    @Test
    fun seedProxyPassesAnswersOnAndGives502WhenUnreachable() {
        routes["/api/ledger/history"] = { _ -> json("""{"entries":[]}""", 201) }
        startService()
        // The proxy keeps the seed's status code (201 here) and body, and forwards the query
        // string.
        assertEquals(Pair(201, """{"entries":[]}"""), call("/api/ledger/history?account_id=x"))
        assertEquals("x", requestsTo("/api/ledger/history").single().requestUrl!!.queryParameter("account_id"))

        // With the seed down, a proxied call answers 502, while an unknown local path still gets
        // 404.
        seed.shutdown()
        assertEquals(502, call("/api/chat/completions", """{"prompt":"hi"}""").first)
        assertEquals(404, call("/nothing-here").first)
    }

    @Test
    fun modelSyncDownloadsWeightsUntilReady() {
        // 50 MiB of zero bytes served as the model weights.
        val weights = Buffer().write(ByteArray(50 * 1024 * 1024))
        routes["/api/model/download"] = { _ -> MockResponse().setBody(weights) }
        startService()
        assertEquals("not_installed", callJson("/api/model/info").getAsJsonObject("status").get("status").asString)

        val started = callJson("/api/model/sync", "{}")
        assertEquals("Initiated neural weights download from seed node.", started.get("message").asString)
        // The download runs in the background, so the test waits up to 30 seconds for 50 MiB.
        eventually(seconds = 30, what = "the model ready") {
            status().getAsJsonObject("model_sync").get("status").asString == "ready"
        }
        // The plural /api/models paths are served too and report the same sync state.
        val sync = callJson("/api/models/info").getAsJsonObject("model_sync")
        assertEquals(100.0, sync.get("progress_pct").asDouble, 0.0)
        assertEquals(50L * 1024 * 1024, sync.get("downloaded_bytes").asLong)
        // A second sync after the model is ready downloads nothing and says so.
        assertEquals("Model weights already verified on device storage.", callJson("/api/models/sync", "{}").get("message").asString)
        // Diffusion status is tracked apart from the weights and stays not_installed.
        assertEquals("not_installed", callJson("/api/models/diffusion-status").getAsJsonObject("diffusion").get("status").asString)
    }

    @Test
    fun dashboardIsServedFromAssets() {
        startService()
        assertEquals(200, call("/").first)
        val client = OkHttpClient()
        // Each asset must come with its own content type; the page must load app.js, and app.js
        // must call /api/status.
        for ((path, type, part) in listOf(
            Triple("/dashboard", "text/html", "<script src=\"/assets/app.js\"></script>"),
            Triple("/assets/app.js", "application/javascript", "/api/status")
        )) {
            client.newCall(Request.Builder().url("http://127.0.0.1:4040$path").build()).execute().use {
                assertEquals(type, it.header("Content-Type"))
                assertTrue(it.body!!.string().contains(part))
            }
        }
        // A missing asset gets 404, not the dashboard page.
        assertEquals(404, call("/assets/missing.js").first)
    }
}
