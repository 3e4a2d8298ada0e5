/*
 * Runs a foreground service that polls the server for new active alerts on a background thread and
 * turns each new one into a high-priority notification. The service keeps itself in the foreground
 * while it runs, and the first start command launches a single worker loop. Each cycle reads the
 * session cookie and a saved alert-id cursor, then fetches alerts newer than that cursor and
 * advances it. Notifications are posted only after the first baseline poll, and only while the
 * companion's foreground flag, which other code is expected to set, is false.
 */
package za.co.lannelin.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Keeps a tiny foreground process alive and checks for NEW alerts roughly
 * every 30 seconds using the session cookie stored by the WebView, then posts
 * up to six notifications. While the app's UI is in the foreground these
 * native notifications are suppressed.
 */
class AlertMonitorService : Service() {

  /**
   * Written by the main thread in onStartCommand and onDestroy and read by the worker loop, so it
   * must be volatile for the loop to see the change.
   */
  @Volatile
  private var running = false
  private var worker: Thread? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    createChannels()
    val ongoing: Notification = NotificationCompat.Builder(this, CH_ONGOING)
      .setContentTitle("NoJack Track")
      .setContentText("Monitoring your vehicles for alerts")
      .setSmallIcon(android.R.drawable.ic_menu_mylocation)
      .setOngoing(true)
      .setContentIntent(openAppIntent())
      .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(ONGOING_ID, ongoing, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
    } else {
      startForeground(ONGOING_ID, ongoing)
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The service can receive many start commands, and this check keeps it to one worker thread.
    if (!running) {
      running = true
      startWorker()
    }
    // After the system kills the service, START_STICKY has it recreated, possibly with a null
    // intent, which this method ignores.
    return START_STICKY
  }

  private fun startWorker() {
    worker = Thread {
      while (running) {
        // Any network or parsing failure is dropped so the loop keeps going. The cursor is
        // untouched, so the next cycle asks for the same range again.
        try { pollOnce() } catch (_: Exception) {}
        // The interrupt from onDestroy usually lands during this sleep, and breaking here ends the
        // thread without waiting for the next cycle.
        try { Thread.sleep(POLL_MS) } catch (_: InterruptedException) { break }
      }
    }.also { it.isDaemon = true; it.start() }
  }

  private fun pollOnce() {
    val base = getString(R.string.base_url).trimEnd('/')
    // Without a session cookie no request is made and the cursor stays as it is.
    val cookies = CookieManager.getInstance().getCookie(base) ?: return
    val prefs = getSharedPreferences("njt_alerts", Context.MODE_PRIVATE)
    val lastId = prefs.getLong("lastAlertId", -1L)
    // A missing cursor is stored as -1, so the first poll asks from id 0 and fetches every active
    // alert to build the baseline.
    val sinceId = if (lastId < 0) 0L else lastId

    val conn = URL("$base/api/my/alerts?status=active&sinceId=$sinceId")
      .openConnection() as HttpURLConnection
    conn.requestMethod = "GET"
    conn.setRequestProperty("Cookie", cookies)
    conn.setRequestProperty("Accept", "application/json")
    conn.connectTimeout = 15000
    conn.readTimeout = 15000
    try {
      // The finally block still disconnects on this early return.
      if (conn.responseCode != HttpURLConnection.HTTP_OK) return
      val body = conn.inputStream.bufferedReader().use { it.readText() }
      val json = JSONObject(body)
      val arr = json.optJSONArray("alerts") ?: return

      // Starting at sinceId keeps the cursor from moving backward. With sinceId 40 and ids 41, 45
      // and 38 returned, maxId becomes 45 and only 41 and 45 count as fresh.
      var maxId = sinceId
      val fresh = ArrayList<JSONObject>()
      for (i in 0 until arr.length()) {
        val a = arr.getJSONObject(i)
        val id = a.optLong("id")
        if (id > maxId) maxId = id
        if (id > sinceId) fresh.add(a)
      }
      // Advance the cursor BEFORE the first-run guard so we don't replay history.
      prefs.edit().putLong("lastAlertId", maxId).apply()

      // First run establishes a baseline; never notify for pre-existing alerts.
      if (lastId < 0) return
      // No native notifications while the UI is in the foreground.
      if (appInForeground) return

      // Fresh alerts beyond the first six in server order are dropped, since the cursor has
      // already passed them.
      for (a in fresh.take(6)) notifyAlert(a)
    } finally {
      conn.disconnect()
    }
  }

  private fun notifyAlert(a: JSONObject) {
    val name = a.optString("device_name", "Vehicle")
    val plate = a.optString("device_plate", "")
    val msg = a.optString("message", "Alert")
    val detail = a.optString("detail", "")
    // Android's optString can return the text "null" for a JSON null, so that text is treated like
    // an empty field.
    val vehicle = if (plate.isNotEmpty() && plate != "null") "$name · $plate" else name
    val body = if (detail.isNotEmpty() && detail != "null") "$vehicle  ·  $detail" else vehicle

    val notif = NotificationCompat.Builder(this, CH_ALERTS)
      .setContentTitle("⚠ $msg")
      .setContentText(body)
      .setStyle(NotificationCompat.BigTextStyle().bigText(body))
      .setSmallIcon(android.R.drawable.stat_sys_warning)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setAutoCancel(true)
      .setContentIntent(openAppIntent())
      .build()
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The id is cut to its low 32 bits, so a repeat of the same alert replaces its notification
    // instead of stacking; the tag keeps it apart from the ongoing notification's id.
    val id = a.optLong("id").toInt()
    // When an alert has no id, which optLong reports as 0, the id comes from the clock modulo
    // 100000.
    nm.notify(
      CH_ALERTS, if (id != 0) id else (System.currentTimeMillis() % 100000).toInt(), notif
    )
  }

  private fun openAppIntent(): PendingIntent {
    val intent = Intent(this, MainActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
    // that simply opens MainActivity.
    return PendingIntent.getActivity(
      this, 0, intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
  }

  private fun createChannels() {
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Creating a channel that already exists does not change its sound, vibration or importance on
    // the device, so changing them needs a new channel id.
    nm.createNotificationChannel(
      NotificationChannel(CH_ONGOING, "Monitoring", NotificationManager.IMPORTANCE_LOW).apply {
        description = "Keeps NoJack Track watching for vehicle alerts"
        setShowBadge(false)
      }
    )
    val audioAttr = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .build()
    val beepUri = Uri.parse("android.resource://$packageName/${R.raw.beep3}")
    nm.createNotificationChannel(
      NotificationChannel(CH_ALERTS, "Vehicle alerts", NotificationManager.IMPORTANCE_HIGH).apply {
        description = "Battery, jamming and parking security alerts"
        setSound(beepUri, audioAttr)
        enableVibration(true)
        // The first 0 means no delay, followed by three 200 ms buzzes separated by 150 ms pauses.
        vibrationPattern = longArrayOf(0, 200, 150, 200, 150, 200)
      }
    )
  }

  override fun onDestroy() {
    running = false
    worker?.interrupt()
    super.onDestroy()
  }

  companion object {
    private const val CH_ONGOING = "njt_monitor_v1"
    private const val CH_ALERTS = "njt_alerts_v1"
    private const val ONGOING_ID = 1
    private const val POLL_MS = 30_000L   // ~30s polling interval

    /** Whether the app's UI is currently in the foreground. */
    @Volatile
    var appInForeground = false
  }
}
