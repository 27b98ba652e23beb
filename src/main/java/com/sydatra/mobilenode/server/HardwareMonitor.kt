/*
 * Builds one snapshot of the device's state for the node: cores, CPU name and load, memory,
 * battery, OS, model and network. collectTelemetry calls each sampling helper in turn and converts
 * memory from bytes to GiB, rounded to two decimals. The battery and network helpers are public
 * and read the system each time. CPU load is the only stateful reading: each call compares
 * /proc/stat with the sample kept from the previous call. So the first call yields 0, and later
 * calls measure the time since the last call.
 */
package com.sydatra.mobilenode.server

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import java.io.File

/**
 * The device's telemetry as Android reports it. A source that the device does not offer gives
 * "Unknown" or 0.
 */
object HardwareMonitor {

    /**
     * Immutable result of collectTelemetry: memory is in GiB (2^30 bytes) and temperature in
     * degrees Celsius.
     */
    data class Telemetry(
        val actualCores: Int,
        val cpuName: String,
        val cpuUsagePct: Double,
        val ramTotalGb: Double,
        val ramUsedGb: Double,
        val batteryPct: Int,
        val isCharging: Boolean,
        val temperatureC: Double,
        val gpuName: String,
        val osVersion: String,
        val deviceModel: String,
        val networkType: String
    )

    // The last (busy, total) jiffies read from /proc/stat; usage is the change since then.
    private var lastCpuSample: Pair<Long, Long>? = null

    /**
     * Uses the processor count the runtime reports, which can change between calls when the system
     * takes cores on or off line.
     */
    fun detectActualCpuCores(): Int = Runtime.getRuntime().availableProcessors()

    /** (level %, charging, temperature °C) from the sticky ACTION_BATTERY_CHANGED intent. */
    fun sampleBattery(context: Context): Triple<Int, Boolean, Double> {
        // Registering a null receiver listens to nothing; it only returns the last sticky battery
        // broadcast, or null if none was sent, which gives (0, false, 0.0).
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return Triple(0, false, 0.0)
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Integer division scales level to a percentage, e.g. level 90 of scale 200 gives 45; a
        // missing level or scale gives 0.
        val pct = if (level >= 0 && scale > 0) level * 100 / scale else 0
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // Charging if the status is charging or full, or if any power source is plugged in, so a
        // plugged device counts even when its status extra is missing.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL ||
            intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        // The extra is in tenths of a degree, so 365 becomes 36.5; a missing extra gives 0.0.
        val temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0
        return Triple(pct, charging, temperature)
    }

    fun sampleNetworkType(context: Context): String {
        // No connectivity service and no active network (or no capabilities for it) both report
        // NONE.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return "NONE"
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "NONE"
        // Checked in this order, so a network that has both Wi-Fi and cellular transports reports
        // WIFI.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> "OTHER"
        }
    }

    fun collectTelemetry(context: Context): Telemetry {
        // If the activity service is missing, memory keeps its zero fields and both RAM values
        // come out as 0.0.
        val memory = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(memory)
        // Bytes per GiB, so 8589934592 total bytes reports as 8.0.
        val gb = 1024.0 * 1024.0 * 1024.0
        val battery = sampleBattery(context)
        // Used RAM is total minus available, floored at zero before conversion so it is never
        // negative.
        return Telemetry(
            actualCores = detectActualCpuCores(),
            cpuName = readCpuName(),
            cpuUsagePct = sampleCpuUsage(),
            ramTotalGb = round2(memory.totalMem / gb),
            ramUsedGb = round2((memory.totalMem - memory.availMem).coerceAtLeast(0L) / gb),
            batteryPct = battery.first,
            isCharging = battery.second,
            temperatureC = battery.third,
            // Android names no GPU without a graphics context.
            gpuName = "Unknown",
            osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
            networkType = sampleNetworkType(context)
        )
    }

    /**
     * Rounds half up to two decimals, e.g. 12.345678 becomes 1234.5678, rounds to 1235, and gives
     * 12.35.
     */
    private fun round2(value: Double): Double = Math.round(value * 100.0) / 100.0

    private fun readCpuName(): String {
        // The first field in this list that has a non-empty value wins, whatever order the lines
        // take in /proc/cpuinfo.
        val fields = listOf("Hardware", "model name", "Processor")
        // An unreadable file counts as empty, so only the Build.HARDWARE fallback is left.
        val lines = try { File("/proc/cpuinfo").readLines() } catch (e: Exception) { emptyList() }
        for (field in fields) {
            // The key before the colon must match exactly after trimming, and case counts, so a
            // lowercase "processor" line does not match "Processor".
            val line = lines.firstOrNull { it.substringBefore(":").trim() == field } ?: continue
            val name = line.substringAfter(":").trim()
            if (name.isNotEmpty()) return name
        }
        // Build.HARDWARE is used unless it is null, blank or the literal "unknown", in which case
        // the result is "Unknown".
        return Build.HARDWARE?.takeIf { it.isNotBlank() && it != "unknown" } ?: "Unknown"
    }

    /** Busy share of all CPU time since the last call; 0 on the first call or where /proc/stat is closed. */
    @Synchronized
    private fun sampleCpuUsage(): Double {
        // Reads only the first line, the summed "cpu" line, and drops its label, leaving the jiffy
        // counters in kernel order.
        val values = try {
            File("/proc/stat").useLines { it.first() }.trim().split(Regex("\\s+")).drop(1).map { it.toLong() }
        } catch (e: Exception) {
            // Any read or parse failure returns 0 and leaves the stored sample as it was.
            return 0.0
        }
        // Total is the sum of every counter field, e.g. user 100, nice 0, system 50, idle 800,
        // iowait 50 gives 1000, and busy is then 150.
        val total = values.sum()
        // idle and iowait are the fourth and fifth fields.
        val busy = total - values[3] - values.getOrElse(4) { 0L }
        val previous = lastCpuSample
        // The new sample is stored before the checks, so a first call, or a total that did not
        // grow, still sets the baseline for the next call.
        lastCpuSample = Pair(busy, total)
        if (previous == null || total <= previous.second) return 0.0
        // Usage is the busy change over the total change: if busy rose 150 while total rose 1000,
        // the result is 15.0, clamped to 0..100.
        return round2((busy - previous.first) * 100.0 / (total - previous.second)).coerceIn(0.0, 100.0)
    }
}
