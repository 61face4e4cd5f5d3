/*
 * The README's start command: Robolectric stands in for Android. This class does the host's part
 * only: it launches MainActivity, starts WalkieService whenever the app asks, hands it the pushes
 * read from the file named by -Dpushes, and, through ShadowMediaPlayer, stands in for the device's
 * audio decoder (each clip prepares in 200 ms and plays for 1.5 s).
 */
package com.brivibex.wa_hub

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class Launch {
  private val app = RuntimeEnvironment.getApplication()
  private var svc: ServiceController<WalkieService>? = null

  @Test fun run() {
    val names = HashMap<DataSource, String>()
    val raw = listOf("walkie_chirp", "walkie_urgent").associateBy {
      app.resources.openRawResourceFd(app.resources.getIdentifier(it, "raw", app.packageName)).use { fd -> fd.startOffset }
    }
    DataSource.setFileDescriptorTransform { _, offset -> raw[offset] ?: "fd$offset" }
    raw.values.forEach { names[DataSource.toDataSource(it)] = it }
    val begun = HashSet<MediaPlayer>()
    ShadowMediaPlayer.setMediaInfoProvider { ds ->
      MediaInfo(1500, 200).apply {
        scheduleEventAtOffset(1) { mp, _ -> if (begun.add(mp)) println("▶ ${names[ds] ?: ds}") }
      }
    }
    val act = Robolectric.buildActivity(MainActivity::class.java).setup()
    host()
    for (line in File(System.getProperty("pushes")).readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
      println(line)
      val key = line.substringBefore('=')
      val value = line.substringAfter('=', "")
      when (key) {
        "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(value.toLong()))
        "front" -> act.resume()
        "back" -> act.pause()
        "call" -> app.getSystemService(AudioManager::class.java)!!.mode =
          AudioManager::class.java.getField("MODE_" + value.uppercase()).getInt(null)
        "tap" -> note()?.let { n ->
          val pi = if (value.isEmpty()) n.contentIntent else n.actions.first { it.title == value }.actionIntent
          val i = shadowOf(pi).savedIntent
          if (i.component?.className == WalkieService::class.java.name) startService(i)
          else { act.newIntent(i); if (!WalkieState.appVisible) act.resume() }
        }
        else -> {
          val b = Bundle()
          line.split(';').forEach { b.putString(it.substringBefore('=').trim(), it.substringAfter('=')) }
          b.getString("url")?.let { names[DataSource.toDataSource(it)] = it }
          WalkieService.push(app, b)
        }
      }
      host()
      val shown = (act.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text
      println("    notification: ${note()?.extras?.getString(Notification.EXTRA_TITLE) ?: "none"}" +
        " | service: ${if (svc != null) "running" else "stopped"} | MainActivity shows: $shown")
    }
    Thread.sleep(1000) // lets a last was-heard ping reach its server
  }

  /** Runs what is due, starts each service that the app asked for, and ends one that stopped itself. */
  private fun host() {
    shadowOf(Looper.getMainLooper()).idle()
    while (true) startService(shadowOf(app).nextStartedService ?: break)
    if (svc?.let { shadowOf(it.get()).isStoppedBySelf } == true) { svc!!.destroy(); svc = null }
  }

  private fun startService(i: Intent) {
    svc = (svc ?: Robolectric.buildService(WalkieService::class.java, i).create()).withIntent(i).startCommand(0, 1)
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun note(): Notification? =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull()
}
