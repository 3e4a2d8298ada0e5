/*
 * Launches MainActivity through Robolectric's full lifecycle. It checks that the WebView loads
 * base_url, that AlertMonitorService is started, and that the foreground flag is set on resume and
 * cleared on pause.
 */
package za.co.lannelin.app

import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  @Test
  fun launchShowsTheSiteAndStartsTheMonitor() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = shadowOf(controller.get())
    assertEquals("http://localhost:8080/", shadowOf(activity.contentView as WebView).lastLoadedUrl)
    // Robolectric only records the start request here; the service itself is never created.
    assertEquals(AlertMonitorService::class.java.name, activity.nextStartedService.component!!.className)
    assertTrue(AlertMonitorService.appInForeground)
    controller.pause()
    assertFalse(AlertMonitorService.appInForeground)
  }
}
