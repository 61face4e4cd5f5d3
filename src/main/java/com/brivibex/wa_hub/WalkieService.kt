/*
 * Keeps a foreground service alive that turns pushed walkie bundles into a queue of clips, either
 * bundled raw sounds or remote voice URLs, and plays them back to back through MediaPlayer. Every
 * queue change runs on the main looper: pushes are posted there, and the prepare, error and
 * completion listeners fire there because the players are created on that thread. Playback uses
 * two slots: one clip plays or waits to prepare in `playing` while the following clip prepares in
 * `nextSlot`, and each end, failure or timeout releases its slot and pumps the next. The ongoing
 * notification is rebuilt on every refresh from `talker` and `thread`, and the service stops
 * itself after 20 seconds idle only when walkie is disabled.
 */
package com.brivibex.wa_hub

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlin.collections.ArrayDeque

/**
 * Always-on walkie player: a foreground service that plays queued clips
 * back to back, preparing the next clip (one-slot lookahead) while the
 * current one plays.
 */
class WalkieService : Service() {
  /**
   * Slot currently started or waiting for its prepare; null means nothing is playing.
   */
  private var playing: Slot? = null
  private var nextSlot: Slot? = null
  /**
   * Items not loaded yet; at most one item beyond `playing` is loaded ahead, in `nextSlot`.
   */
  private val queue = ArrayDeque<Item>()
  private val main = Handler(Looper.getMainLooper())
  private var focus: AudioFocusRequest? = null
  private var talker: String? = null
  /**
   * Stops the service only when walkie is disabled and nothing is playing or queued; while enabled
   * the service stays up when idle.
   */
  private val idleStop = Runnable {
    if (!WalkieState.enabled(this) && playing == null && queue.isEmpty()) shutdown()
  }
  /**
   * Last thread named by any push; the notification's open intent carries it, falling back to
   * "team".
   */
  private var thread: String? = null

  override fun onCreate() {
    super.onCreate()
    // Lets the companion hand pushes and stops straight to the running service instead of going
    // through an intent.
    instance = this
  }

  override fun onDestroy() {
    instance = null
    clear()
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Called first because a service started with startForegroundService must call startForeground
    // soon, whatever the action is.
    goForeground()
    when (intent?.action) {
      "off" -> {
        WalkieState.setEnabled(this, false)
        shutdown()
        return START_NOT_STICKY
      }
      "push" -> intent.extras?.let { handle(it) }
    }
    // Also covers the "keep" action and ignored pushes, so an idle disabled service still winds
    // down.
    if (playing == null && queue.isEmpty()) scheduleIdleStop()
    return if (WalkieState.enabled(this)) START_STICKY else START_NOT_STICKY
  }

  fun shutdown() {
    clear()
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  fun handle(b: Bundle) {
    // Posted so handleNow and everything it touches run on the main thread, even when the
    // companion calls this from another thread.
    main.post { handleNow(b) }
  }

  private fun handleNow(b: Bundle) {
    // While the app is in front, pushes are dropped entirely, so even the thread is not updated.
    if (WalkieState.appVisible) return
    val kind = b.getString("kind") ?: return
    val voiceUrl = b.getString("url")
    val urgent = b.getString("urgent") == "1"
    val session = b.getString("session")
    b.getString("thread")?.let { thread = it }
    // Stay silent while a call is active.
    if (inCall()) return

    when (kind) {
      "start" -> {
        // A start only plays the chirp or urgent sound; the name set here shows in the
        // notification title.
        talker = b.getString("name") ?: ""
        enqueue(Item(if (urgent) "raw:walkie_urgent" else "raw:walkie_chirp"))
      }
      "chunk" -> {
        if (session == null || voiceUrl == null) return
        val seqStr = b.getString("seq") ?: return
        // Only a higher seq than the last one seen for the session plays;
        // stale or duplicate chunks are dropped.
        val s = seqStr.toIntOrNull() ?: return
        // A session with no entry counts as -1, so its first chunk plays even with seq 0; with
        // last 3, seq 3 is dropped and seq 4 plays and becomes the new last.
        val last = lastSeq[session] ?: -1
        if (s <= last) return
        lastSeq.remove(session)
        lastSeq[session] = s
        // Marks the session as heard, so a later "voice" push for it sends only the ping.
        remember(session)
        talker = b.getString("name") ?: ""
        enqueue(Item(voiceUrl))
      }
      "end" -> {
        enqueue(Item("raw:walkie_chirp"))
      }
      "voice" -> {
        // A session already played as live chunks: don't play it again,
        // just send the was-heard ping.
        val heardUrl = b.getString("heard_url")
        if (session != null && heardSessions.contains(session)) {
          heardUrl?.let { ping(it) }
          return
        }
        if (voiceUrl == null) return
        talker = b.getString("name") ?: ""
        if (urgent) enqueue(Item("raw:walkie_urgent"))
        // The heard URL is pinged in begin, once playback has actually started.
        enqueue(Item(voiceUrl, heard = heardUrl))
      }
      else -> {}
    }
    // Refreshes the notification so the new talker appears in its title.
    goForeground()
  }

  // Bounded set of sessions already played as chunks, plus the last seq
  // seen per session.
  private val heardSessions = LinkedHashSet<String>()
  private val lastSeq = LinkedHashMap<String, Int>()
  private fun remember(session: String) {
    heardSessions.remove(session)
    heardSessions.add(session)
    // Each chunk that plays re-adds its session to both, so both iterate from the session that
    // played least recently, drop the same one, and keep at most 50.
    while (heardSessions.size > 50) heardSessions.remove(heardSessions.first())
    while (lastSeq.size > 50) lastSeq.remove(lastSeq.keys.first())
  }

  private fun inCall(): Boolean {
    val am = getSystemService(AUDIO_SERVICE) as AudioManager
    // A ringing phone counts as a call too, so nothing plays over it.
    return am.mode == AudioManager.MODE_IN_CALL ||
      am.mode == AudioManager.MODE_IN_COMMUNICATION ||
      am.mode == AudioManager.MODE_RINGTONE
  }

  // ── queue + lookahead ──────────────────────────────────────────────────
  private class Item(val src: String, val heard: String? = null)
  /**
   * ready is set by the prepare callback, started by begin, and failed by the error callback or by
   * an exception while loading.
   */
  private class Slot(val item: Item) {
    var mp: MediaPlayer? = null
    var ready = false
    var started = false
    var failed = false
  }

  private fun enqueue(item: Item) {
    main.removeCallbacks(idleStop)
    queue.addLast(item)
    pump()
  }

  private fun pump() {
    if (playing == null) {
      // A slot already prepared ahead wins; otherwise the head of the queue is loaded now.
      val slot = nextSlot ?: queue.removeFirstOrNull()?.let { load(it) }
      nextSlot = null
      if (slot == null) { idle(); return }
      playing = slot
      // Prepared slots start at once, failed ones are finished, which pumps again, and others wait
      // for their prepare callback.
      if (slot.ready) begin(slot)
      else if (slot.failed) { finish(slot); return }
      else main.postDelayed({
        // The identity check stops a late timeout from finishing a newer slot or one that already
        // began.
        if (playing === slot && !slot.started) { finish(slot) }
      }, 15000) // give up on a stalled load so the queue never wedges
    }
    // Lookahead: the next item starts preparing while the current one plays.
    if (nextSlot == null && queue.isNotEmpty()) nextSlot = load(queue.removeFirst())
  }

  private fun load(item: Item): Slot {
    val slot = Slot(item)
    try {
      val mp = MediaPlayer()
      // Stored at once so that finish or clear releases it even when loading fails below.
      slot.mp = mp
      mp.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build()
      )
      mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK)
      if (item.src.startsWith("raw:")) {
        // Strips the four-character prefix, so "raw:walkie_chirp" looks up the raw resource
        // "walkie_chirp".
        val id = resources.getIdentifier(item.src.substring(4), "raw", packageName)
        resources.openRawResourceFd(id).use { fd ->
          mp.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
        }
      } else {
        mp.setDataSource(item.src)
      }
      mp.setOnPreparedListener {
        slot.ready = true
        // A lookahead slot that finishes preparing is only marked ready; pump begins it once it
        // becomes `playing`.
        if (playing === slot && !slot.started) begin(slot)
      }
      mp.setOnErrorListener { _, _, _ ->
        slot.failed = true
        // A failing lookahead slot is only flagged; pump finishes it once it is promoted.
        // Returning true means the error is handled, so the completion listener is not called.
        if (playing === slot) finish(slot)
        true
      }
      mp.prepareAsync()
    } catch (e: Exception) {
      slot.failed = true
    }
    return slot
  }

  private fun begin(s: Slot) {
    val mp = s.mp ?: run { finish(s); return }
    // Focus is requested once and held across clips until idle abandons it.
    requestFocus() // duck/pause whatever else holds media audio
    s.started = true
    mp.setOnCompletionListener { finish(s) }
    try { mp.start() } catch (e: Exception) { finish(s); return }
    // The was-heard ping goes out only after start succeeded.
    s.item.heard?.let { ping(it) }
    goForeground()
  }

  /**
   * Shared end for completion, error, timeout and failed loads; several failed slots in a row
   * chain through pump and finish until one plays or the queue is empty.
   */
  private fun finish(s: Slot) {
    try { s.mp?.release() } catch (_: Exception) {}
    s.mp = null
    if (playing === s) playing = null
    if (nextSlot === s) nextSlot = null
    pump()
  }

  private fun idle() {
    abandonFocus()
    // Clearing the talker puts the notification title back to the default.
    talker = null
    goForeground()
    scheduleIdleStop()
  }

  private fun scheduleIdleStop() {
    main.removeCallbacks(idleStop)
    main.postDelayed(idleStop, 20000)
  }

  private fun clear() {
    queue.clear()
    for (s in listOf(playing, nextSlot)) {
      try { s?.mp?.release() } catch (_: Exception) {}
    }
    playing = null
    nextSlot = null
    abandonFocus()
    // Dropping every callback also discards pending pushes, stall timeouts and the idle stop.
    main.removeCallbacksAndMessages(null)
  }

  // ── audio focus ────────────────────────────────────────────────────────
  private fun requestFocus() {
    // Below API 26 no focus is requested and `focus` stays null.
    if (focus != null) return
    val am = getSystemService(AUDIO_SERVICE) as AudioManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Transient focus that may duck lets other media lower its volume instead of stopping.
      focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        ).build()
      am.requestAudioFocus(focus!!)
    }
  }

  private fun abandonFocus() {
    val f = focus ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      (getSystemService(AUDIO_SERVICE) as AudioManager).abandonAudioFocusRequest(f)
    }
    focus = null
  }

  // ── was-heard ping (background HTTP; never blocks audio) ───────────────
  private fun ping(url: String) {
    Thread {
      try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        conn.setRequestProperty("Accept", "application/json")
        // Reading the response code sends the request; the response body is ignored.
        conn.responseCode
        conn.disconnect()
      } catch (_: Exception) {}
    }.start()
  }

  // ── foreground notification ────────────────────────────────────────────
  private fun goForeground() {
    // Calls startForeground again with the same id, which replaces the shown notification with the
    // fresh one.
    val n = note()
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
      } else {
        startForeground(NOTE_ID, n)
      }
    } catch (e: Exception) {
      // Starting in the foreground may be refused; log and carry on.
      Log.w("Walkie", "foreground failed: ${e.message}")
    }
  }

  private fun note(): Notification {
    val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    // The channel is created only once; after that the existing one is reused.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
      nm.createNotificationChannel(
        NotificationChannel(CHANNEL, "Walkie (সবসময় চালু)", NotificationManager.IMPORTANCE_LOW)
          .apply {
            description = "অ্যাপ বন্ধ থাকলেও টিমের walkie বাজায়"
            setShowBadge(false)
          }
      )
    }
    val piFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    // The two PendingIntents use different request codes (1 and 2), and FLAG_UPDATE_CURRENT
    // refreshes their extras on each rebuild.
    val open = PendingIntent.getActivity(
      this, 1,
      Intent(this, MainActivity::class.java).addFlags(
        Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
      ).putExtra("walkie_thread", thread ?: "team"),
      piFlags
    )
    val off = PendingIntent.getService(
      this, 2, Intent(this, WalkieService::class.java).setAction("off"), piFlags
    )
    val small = resources.getIdentifier("ic_stat_notify", "drawable", packageName)
    // getIdentifier returns 0 when the drawable is missing, so a system icon is used instead.
    val icon = if (small != 0) small else android.R.drawable.ic_btn_speak_now

    val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL)
            else @Suppress("DEPRECATION") Notification.Builder(this)
    b.setSmallIcon(icon)
      .setContentTitle(
        if (talker.isNullOrEmpty()) "📻 Walkie চালু" else "🔊 $talker কথা বলছে…"
      )
      .setContentText("অ্যাপ বন্ধ থাকলেও টিমের কথা নিজে বাজাবে")
      .setOngoing(true)
      .setShowWhen(false)
      .setContentIntent(open)
      .addAction(Notification.Action.Builder(null, "🎙️ উত্তর দাও", open).build())
      .addAction(Notification.Action.Builder(null, "বন্ধ করো", off).build())
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Asks the system to show the notification immediately rather than deferring it.
      b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
    }
    return b.build()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    private const val CHANNEL = "walkie"
    private const val NOTE_ID = 7301

    @Volatile
    var instance: WalkieService? = null

    /** Start the service in the foreground; a blocked start is only logged. */
    fun start(ctx: Context) {
      // "keep" has no branch in onStartCommand, so it only brings the service to the foreground
      // and may arm the idle stop.
      launch(ctx, Intent(ctx, WalkieService::class.java).setAction("keep"))
    }

    /** Stop playback and the service. */
    fun stop(ctx: Context) {
      // Without a running instance, stopService is used instead.
      instance?.shutdown() ?: ctx.stopService(Intent(ctx, WalkieService::class.java))
    }

    fun push(ctx: Context, data: Bundle) {
      // Without a running instance, the bundle travels as extras and onStartCommand handles it
      // under the "push" action.
      instance?.handle(data) ?: launch(
        ctx, Intent(ctx, WalkieService::class.java).setAction("push").putExtras(data)
      )
    }

    private fun launch(ctx: Context, i: Intent) {
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i) else ctx.startService(i)
      } catch (e: Exception) {
        Log.w("Walkie", "service start blocked: ${e.message}")
      }
    }
  }
}
