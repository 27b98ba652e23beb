/*
 * Manual launcher that runs the whole app inside one endless Robolectric test. When no seed URL is
 * set it starts a seed stub on port 8099, or on the port in stub.port, and publishes its URL. It
 * then launches the activity and builds the service from the intent the activity sent, delivering
 * create and a start command by hand. Finally it loops forever, idling the main looper so posted
 * work runs and printing the notification whenever its title or text changes.
 */
package com.sydatra.mobilenode

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.sydatra.mobilenode.service.MobileNodeService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.SeedStub

/**
 * The README's start command (`-Dtest=StartNode`): Robolectric is the Android host. Starts the
 * seed stand-in unless sydatra.seed_url is given, launches MainActivity and the service it starts,
 * and runs until stopped. Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartNode {
    @Test
    fun run() {
        if (System.getProperty("sydatra.seed_url") == null) {
            // The stub's URL is set as the property before the activity starts, so the service
            // built below reads it.
            val stub = SeedStub(Integer.getInteger("stub.port", 8099))
            stub.start()
            System.setProperty("sydatra.seed_url", stub.url)
        }
        println("seed: ${System.getProperty("sydatra.seed_url")}")

        val app = RuntimeEnvironment.getApplication()
        // Sets a sticky 80% battery off the charger, since the test host has no real battery
        // broadcast.
        setBattery(80, charging = false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric only records the start request, so the service is built from that recorded
        // intent and given create and a start command by hand.
        Robolectric.buildService(MobileNodeService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        println("WebView loaded ${shadowOf(webView).lastLoadedUrl}")

        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var shown = ""
        while (true) {
            // Runs work posted to the main looper, which under Robolectric would otherwise wait
            // and never run.
            shadowOf(Looper.getMainLooper()).idle()
            val extras = shadowOf(nm).getNotification(MobileNodeService.NOTIFICATION_ID)?.extras
            val text = "${extras?.getString(Notification.EXTRA_TITLE)} | ${extras?.getString(Notification.EXTRA_TEXT)}"
            // Prints only changes, so a notification that does not change is shown once.
            if (text != shown) println("notification: $text")
            shown = text
            Thread.sleep(500)
        }
    }
}
