/*
 * Robolectric tests of HardwareMonitor's battery and network readings, fed through a sticky
 * broadcast and the shadowed connectivity service.
 */
package com.sydatra.mobilenode

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import com.sydatra.mobilenode.server.HardwareMonitor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class HardwareMonitorTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun batteryTripleFromStickyIntent() {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).apply {
            putExtra(BatteryManager.EXTRA_LEVEL, 90)
            putExtra(BatteryManager.EXTRA_SCALE, 200)
            putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            putExtra(BatteryManager.EXTRA_TEMPERATURE, 365)
        })
        // Level 90 of scale 200 gives 45%, status CHARGING gives true with no plug extra, and 365
        // tenths give 36.5 °C.
        assertEquals(Triple(45, true, 36.5), HardwareMonitor.sampleBattery(app))
    }

    @Test
    fun networkTypeFromActiveNetwork() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Gives the active network Wi-Fi transport capabilities, which is the first branch
        // sampleNetworkType checks.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        assertEquals("WIFI", HardwareMonitor.sampleNetworkType(app))

        // With the default network inactive and its info cleared, the test expects no active
        // network capabilities and so the NONE fallback.
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals("NONE", HardwareMonitor.sampleNetworkType(app))
    }
}
