/*
 * Checks that launching MainActivity starts the node service and shows a WebView on the local
 * dashboard URL.
 */
package com.sydatra.mobilenode

import android.view.ViewGroup
import android.webkit.WebView
import com.sydatra.mobilenode.service.MobileNodeService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchStartsNodeServiceAndShowsDashboard() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric records service starts without running them, so the test checks only the
        // recorded intent's target class.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(MobileNodeService::class.java.name, started.component!!.className)
        // The WebView is the activity's only content view, so it is child 0 of the content frame.
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("http://127.0.0.1:4040/", shadowOf(webView).lastLoadedUrl)
    }
}
