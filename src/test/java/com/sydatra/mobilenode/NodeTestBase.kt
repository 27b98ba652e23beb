package com.sydatra.mobilenode

import android.app.Application
import android.content.Intent
import android.os.BatteryManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sydatra.mobilenode.service.MobileNodeService
import java.net.ConnectException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController

/** Gives the device a battery at 31 °C, on the charger or not; the tests and StartNode share it. */
fun setBattery(level: Int, charging: Boolean) {
    // Sticky, so any later registerReceiver with a null receiver sees these values; scale 100
    // makes level the percentage.
    RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).apply {
        putExtra(BatteryManager.EXTRA_LEVEL, level)
        putExtra(BatteryManager.EXTRA_SCALE, 100)
        // Charging is shown only through the plug extra; no status extra is sent, so
        // HardwareMonitor reads charging from the plug.
        putExtra(BatteryManager.EXTRA_PLUGGED, if (charging) BatteryManager.BATTERY_PLUGGED_AC else 0)
        putExtra(BatteryManager.EXTRA_TEMPERATURE, 310)
    })
}

/** A MockWebServer as the seed (through sydatra.seed_url) and the node service on port 4040. */
abstract class NodeTestBase {
    val gson = Gson()
    val seed = MockWebServer()
    /**
     * Thread-safe list, since the mock server records on its own threads while tests read it.
     */
    val seedRequests = CopyOnWriteArrayList<RecordedRequest>()
    /** Answers by path; a path with no route gets 404. */
    val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>(mapOf(
        "/api/network/heartbeat" to { _ -> MockResponse() },
        "/api/p2p/jobs/poll" to { _ -> json("""{"has_job":false}""") },
        "/api/network/stats" to { _ -> json("""{"active_nodes_count":3,"total_grid_vram_gb":5.0}""") }
    ))
    /**
     * Kept so stopAll can destroy the service; a test that restarts the service replaces it here.
     */
    var service: ServiceController<MobileNodeService>? = null
    private val client = OkHttpClient()

    fun sha256Hex(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

    @Before
    fun startSeed() {
        seed.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                seedRequests.add(request)
                // Routes match the encoded path alone, so a query string does not change which
                // route answers.
                val route = routes[request.requestUrl!!.encodedPath]
                return route?.invoke(request) ?: MockResponse().setResponseCode(404)
            }
        }
        seed.start()
        // The trailing slash is trimmed so the service can append paths that begin with "/".
        System.setProperty("sydatra.seed_url", seed.url("").toString().trimEnd('/'))
        setBattery(80, charging = false)
    }

    @After
    fun stopAll() {
        // Stopped before the seed, so the service makes no further calls to a seed that is already
        // gone.
        service?.destroy()
        seed.shutdown()
        System.clearProperty("sydatra.seed_url")
    }

    fun startService(): MobileNodeService {
        // Only create is called, with no start command; the tests rely on create alone to start
        // the server and loops.
        service = Robolectric.buildService(MobileNodeService::class.java).create()
        return service!!.get()
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Calls the local server, waiting for it to listen; a null body is a GET. */
    fun call(path: String, body: String? = null, origin: String? = null): Pair<Int, String> {
        val builder = Request.Builder().url("http://127.0.0.1:4040$path")
        if (origin != null) builder.header("Origin", origin)
        if (body != null) builder.post(body.toRequestBody("application/json".toMediaType()))
        // Up to 50 tries 100 ms apart, about 5 seconds, while the server starts; only refused
        // connections are retried.
        repeat(50) {
            try {
                // Returns from call on the first answer, whatever its status code.
                client.newCall(builder.build()).execute().use { return Pair(it.code, it.body!!.string()) }
            } catch (e: ConnectException) {
                Thread.sleep(100)
            }
        }
        throw AssertionError("the local server did not answer $path")
    }

    /**
     * Sends no Origin header and does not check the status code before parsing the body.
     */
    fun callJson(path: String, body: String? = null): JsonObject = gson.fromJson(call(path, body).second, JsonObject::class.java)

    fun status(): JsonObject = callJson("/api/status")

    fun eventually(seconds: Int = 10, what: String, check: () -> Boolean) {
        // Checks every 100 ms until the deadline, then fails the test with the given description.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            if (check()) return
            Thread.sleep(100)
        }
        fail("timed out waiting for $what")
    }

    /**
     * Matches the encoded path exactly, so requests with query strings are still found.
     */
    fun requestsTo(path: String) = seedRequests.filter { it.requestUrl!!.encodedPath == path }
}
