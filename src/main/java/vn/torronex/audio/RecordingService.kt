/*
 * Foreground service that, on each start command, builds the recording notification from the
 * intent's title and text and promotes itself to the foreground under NOTIFICATION_ID. build
 * creates the low-importance channel on Android O and later before building an ongoing
 * notification, and on Q and later the service declares the microphone foreground type.
 */
package vn.torronex.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Foreground service that keeps the process, and so the recording, alive while the screen is off.
 * It shows notification NOTIFICATION_ID with the "title" and "text" extras of the intent that started it.
 */
class RecordingService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * A null intent or missing extras give empty strings rather than failing.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val notification = build(
      this,
      intent?.getStringExtra("title").orEmpty(),
      intent?.getStringExtra("text").orEmpty()
    )
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    } else {
      startForeground(NOTIFICATION_ID, notification)
    }
    // The system does not recreate the service if it kills it.
    return START_NOT_STICKY
  }

  companion object {
    const val NOTIFICATION_ID = 4201
    private const val CHANNEL_ID = "torronex-recording"

    fun build(context: Context, title: String, text: String): Notification {
      val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists does not reset it, so this can run on every
        // build.
        manager.createNotificationChannel(
          NotificationChannel(CHANNEL_ID, "Ghi âm cuộc họp", NotificationManager.IMPORTANCE_LOW)
        )
        Notification.Builder(context, CHANNEL_ID)
      } else {
        @Suppress("DEPRECATION") Notification.Builder(context)
      }
      return builder
        .setContentTitle(title)
        .setContentText(text)
        .setSmallIcon(android.R.drawable.ic_btn_speak_now)
        .setOngoing(true)
        .build()
    }
  }
}
