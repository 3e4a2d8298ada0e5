/*
 * Runs AlertMonitorService under Robolectric against a local HttpServer on port 8080. That server
 * answers every path with {"alerts":[...]}, built from the mutable alerts and status fields, and
 * records each request URI with its Cookie header. Each test seeds the session cookie and the
 * lastAlertId cursor in the njt_alerts preferences, drives one poll, then reads back the posted
 * notifications and the cursor. The server starts when the test instance is built, and @After
 * stops it and resets the static foreground flag, so no state leaks between tests.
 */
package za.co.lannelin.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.webkit.CookieManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertMonitorServiceTest {

  private val app = RuntimeEnvironment.getApplication()
  private val prefs = app.getSharedPreferences("njt_alerts", Context.MODE_PRIVATE)
  private val manager = app.getSystemService(NotificationManager::class.java)!!
  private val requests = CopyOnWriteArrayList<String>()
  @Volatile private var status = 200
  @Volatile private var alerts = "[]"
  /**
   * Bound during construction, so each test instance gets its own server; if port 8080 is taken,
   * HttpServer.create throws and the test fails.
   */
  private val server = HttpServer.create(InetSocketAddress("localhost", 8080), 0).apply {
    createContext("/") {
      requests.add("${it.requestURI} ${it.requestHeaders.getFirst("Cookie")}")
      val body = """{"alerts":$alerts}""".toByteArray()
      // status lets a test make the service see an error code while the body stays the same.
      it.sendResponseHeaders(status, body.size.toLong())
      it.responseBody.use { out -> out.write(body) }
    }
    start()
  }

  @After
  fun stopServer() {
    server.stop(0)
    AlertMonitorService.appInForeground = false
  }

  /**
   * plate and detail are raw JSON fragments, so passing "null" sends a JSON null; with the
   * defaults, alert(2) has plate "CA 2" and detail "Near home".
   */
  private fun alert(id: Int, plate: String = "\"CA $id\"", detail: String = "\"Near home\"") =
    """{"id":$id,"status":"active","device_name":"Car $id","device_plate":$plate,"message":"Jamming","detail":$detail}"""

  private fun start() = Robolectric.buildService(AlertMonitorService::class.java).create().startCommand(0, 1)

  /**
   * Reads the private worker field by reflection, since that thread's state is the only sign of
   * when a poll has ended.
   */
  private fun worker(service: AlertMonitorService) = AlertMonitorService::class.java
    .getDeclaredField("worker").apply { isAccessible = true }.get(service) as Thread

  /** Runs the service until its first poll is over, when its worker sleeps. */
  private fun poll(vararg answer: String) {
    alerts = answer.joinToString(",", "[", "]")
    val controller = start()
    val worker = worker(controller.get())
    // Waits in 10 ms steps, up to about 10 s, until the worker sleeps in TIMED_WAITING, which is
    // taken as the end of the first poll; destroy then ends the service before a second one.
    for (i in 0 until 1000) if (worker.state != Thread.State.TIMED_WAITING) Thread.sleep(10)
    controller.destroy()
  }

  private fun signIn(cursor: Long = -1L) {
    CookieManager.getInstance().setCookie("http://localhost:8080", "session=s1")
    // commit writes synchronously, so the cursor is stored before the service starts; -1 means no
    // baseline yet, as pollRules shows.
    prefs.edit().putLong("lastAlertId", cursor).commit()
  }

  private fun notification(id: Int) = shadowOf(manager).getNotification("njt_alerts_v1", id)

  private fun text(id: Int) = notification(id)?.extras?.getString(Notification.EXTRA_TEXT)

  private fun cursor() = prefs.getLong("lastAlertId", -1L)

  @Test
  fun runsInTheForegroundWithOneWorker() {
    val controller = start()
    val worker = worker(controller.get())
    // A second start command must reuse the same worker thread, so repeated starts never add a
    // second poller.
    assertSame(worker, worker(controller.startCommand(0, 2).get()))
    val ongoing = shadowOf(controller.get()).lastForegroundNotification
    assertEquals("Monitoring your vehicles for alerts", ongoing.extras.getString(Notification.EXTRA_TEXT))
    assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertEquals(2, manager.notificationChannels.size)
    val channel = manager.getNotificationChannel("njt_alerts_v1")
    assertEquals("android.resource://za.co.lannelin.app/${R.raw.beep3}", channel.sound.toString())
    assertTrue(channel.shouldVibrate())
    controller.destroy()
    worker.join(5000)
    assertFalse(worker.isAlive)
  }

  @Test
  fun postsUpToSixFreshAlerts() {
    signIn(0)
    // Cursor 0 and ids 1 to 7: ids 1 to 6 are posted and 7 is not, yet the cursor still moves to
    // 7. Alert 1 has null plate and detail, so its text is only the device name.
    poll(alert(1, "null", "null"), *Array(6) { alert(2 + it) })
    assertEquals(listOf("/api/my/alerts?status=active&sinceId=0 session=s1"), requests)
    assertEquals("⚠ Jamming", notification(2).extras.getString(Notification.EXTRA_TITLE))
    // Device name and plate are joined by " · ", and the detail follows after a wider separator.
    assertEquals("Car 2 · CA 2  ·  Near home", text(2))
    // Alert 1 keeps apart from the ongoing notification, which also has id 1.
    assertEquals("Car 1", text(1))
    assertNotNull(text(6))
    assertNull(text(7))
    assertEquals(7L, cursor())
  }

  @Test
  fun pollRules() {
    // Signed out: no request.
    poll(alert(5))
    assertTrue(requests.isEmpty())
    // The first poll only sets the baseline.
    signIn()
    // With cursor -1, the highest id seen (5) becomes the cursor and nothing is posted.
    poll(alert(5))
    assertEquals(5L, cursor())
    assertNull(text(5))
    // A non-200 answer leaves the cursor.
    status = 500
    poll(alert(6))
    assertEquals(5L, cursor())
    // In the foreground the cursor moves but nothing is posted.
    status = 200
    AlertMonitorService.appInForeground = true
    poll(alert(6))
    assertEquals(6L, cursor())
    assertNull(text(6))
  }

  @Test
  fun tappingAnAlertOpensTheApp() {
    signIn(10)
    poll(alert(11))
    // The saved Intent behind the tap must name MainActivity as its component.
    val tap = shadowOf(notification(11).contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, tap.component!!.className)
  }
}
