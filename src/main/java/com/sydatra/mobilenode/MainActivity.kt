/*
 * Starts the node's foreground service, then shows the dashboard page from the service's local
 * server in a WebView with JavaScript on.
 */
package com.sydatra.mobilenode

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import com.sydatra.mobilenode.service.MobileNodeService

/**
 * The launcher: starts the node service and shows the dashboard that its local server serves.
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startForegroundService(Intent(this, MobileNodeService::class.java))

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // This port and URL must match the service's local server; MainActivityTest and
        // NodeTestBase expect this exact address.
        webView.loadUrl("http://127.0.0.1:4040/")
        setContentView(webView)
    }
}
