/*
 * Hosts the site in a JavaScript-enabled WebView and keeps AlertMonitorService told whether the
 * activity is visible. onCreate loads base_url, asks for notification permission where needed,
 * then starts the service in the foreground. onResume and onPause flip the shared appInForeground
 * flag, which the service reads to hold back alerts while the app is on screen.
 */
package za.co.lannelin.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/** Shows the tracking site and starts the alert monitor, which reads the site's session cookie. */
class MainActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val web = WebView(this)
    web.settings.javaScriptEnabled = true
    // Keeps the site and its sign-in inside the WebView, so the session cookie lands in
    // CookieManager.
    web.webViewClient = WebViewClient()
    setContentView(web)
    web.loadUrl(getString(R.string.base_url))
    // POST_NOTIFICATIONS is a runtime permission only from API 33. No result handler is shown, so
    // the service starts whether or not it is granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
    }
    startForegroundService(Intent(this, AlertMonitorService::class.java))
  }

  override fun onResume() {
    super.onResume()
    AlertMonitorService.appInForeground = true
  }

  override fun onPause() {
    AlertMonitorService.appInForeground = false
    super.onPause()
  }
}
