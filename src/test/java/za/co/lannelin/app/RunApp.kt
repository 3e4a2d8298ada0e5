/*
 * Runs the whole app for a manual check against the server at base_url. It launches the activity,
 * then fetches the base page and copies its Set-Cookie headers into CookieManager. It starts the
 * service from the intent the activity sent and prints each new notification's title and text,
 * checking once a second for about 70 seconds.
 */
package za.co.lannelin.app

import android.app.Notification
import android.app.NotificationManager
import android.webkit.CookieManager
import java.net.URL
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does the host's part of starting the app for a person; Robolectric stands in for Android. */
@RunWith(RobolectricTestRunner::class)
class RunApp {

  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    // Robolectric's WebView loads nothing, so sign in for it as it would.
    val base = app.getString(R.string.base_url)
    URL(base).openConnection().headerFields["Set-Cookie"]?.forEach {
      CookieManager.getInstance().setCookie(base, it)
    }
    val service = Robolectric
      .buildService(AlertMonitorService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1)
    // Pausing clears appInForeground, so alerts found during the run are posted rather than held
    // back.
    activity.pause().stop()
    // Notifications are compared by identity, so each posted object is printed only once across
    // the repeated scans.
    val shown = HashSet<Notification>()
    repeat(70) {
      for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications) {
        if (shown.add(n)) println("${n.extras.getString(Notification.EXTRA_TITLE)}: ${n.extras.getString(Notification.EXTRA_TEXT)}")
      }
      Thread.sleep(1000)
    }
    service.destroy()
  }
}
