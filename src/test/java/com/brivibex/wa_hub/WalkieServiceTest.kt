/*
 * Robolectric tests of WalkieService, MainActivity and WalkieState, driven on the main looper's
 * simulated clock. setUp names the two raw clips by their file descriptor offsets and installs a
 * media info provider that appends a clip's source to played when its playback first begins. Most
 * tests start the service with running(), send pushes with push(), advance time with run() and
 * then check played, the notification title, audio focus or whether the service stopped itself.
 * pingServer runs a local HTTP server whose requests land in pings, and tearDown stops that server
 * and destroys the service.
 */
package com.brivibex.wa_hub

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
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
class WalkieServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  /** Sources of the clips that started playing, in order. */
  private val played = mutableListOf<DataSource>()
  /**
   * Players whose start is already recorded, so a repeated offset event for the same player adds
   * nothing to played.
   */
  private val begun = mutableSetOf<android.media.MediaPlayer>()
  /** Clips that behave otherwise than the default: prepare in 100 ms, play for 1 s. */
  private val special = mutableMapOf<String, MediaInfo>()
  /**
   * One controller is reused, so each later intent reaches the same service instance, as a second
   * start does on Android.
   */
  private var svc: ServiceController<WalkieService>? = null
  /**
   * The HTTP server fills this on its own thread, so tests read it with poll and a timeout.
   */
  private val pings = LinkedBlockingQueue<String>()
  private var server: HttpServer? = null

  @Before fun setUp() {
    WalkieState.appVisible = false
    // Keys are each raw clip's start offset in the resource file, values its name.
    val raw = listOf("walkie_chirp", "walkie_urgent").associateBy {
      app.resources.openRawResourceFd(app.resources.getIdentifier(it, "raw", app.packageName)).use { fd -> fd.startOffset }
    }
    // Turns a descriptor source into its clip's name, so src("walkie_chirp") equals the source the
    // service set; unknown offsets become "fd" plus the offset.
    DataSource.setFileDescriptorTransform { _, offset -> raw[offset] ?: "fd$offset" }
    ShadowMediaPlayer.setMediaInfoProvider { ds ->
      (special.entries.firstOrNull { src(it.key) == ds }?.value ?: MediaInfo(1000, 100)).apply {
        scheduleEventAtOffset(1) { mp, _ -> if (begun.add(mp)) played += ds } // the shadow may fire it twice
      }
    }
  }

  @After fun tearDown() {
    // Stops at once, with no delay for requests still in progress.
    server?.stop(0)
    svc?.destroy()
  }

  private fun src(name: String) = DataSource.toDataSource(name)

  /** Starts the service from the intent that the app asked Android to start it with. */
  private fun startService(i: Intent = shadowOf(app).nextStartedService): WalkieService {
    // Flags 0 and start id 1 go with every delivered intent.
    svc = (svc ?: Robolectric.buildService(WalkieService::class.java, i).create()).withIntent(i).startCommand(0, 1)
    return svc!!.get()
  }

  private fun running(): WalkieService {
    WalkieService.start(app)
    return startService()
  }

  private fun push(vararg kv: String) {
    // Each "k=v" is split at its first '=', so a value may itself hold '=', as URLs do.
    WalkieService.push(app, Bundle().apply { kv.forEach { putString(it.substringBefore('='), it.substringAfter('=')) } })
    // Zero milliseconds runs the tasks already due without moving the clock.
    run(0)
  }

  private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  private fun note(): Notification? =
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull()

  private fun title() = note()?.extras?.getString(Notification.EXTRA_TITLE)

  private fun pingServer(): String {
    // Port 0 takes any free port, which the returned base URL then carries.
    server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/") { ex ->
        pings.add(ex.requestURI.path + " " + ex.requestHeaders.getFirst("Accept"))
        // Length -1 sends the 200 with no body.
        ex.sendResponseHeaders(200, -1)
        ex.close()
      }
      start()
    }
    return "http://127.0.0.1:${server!!.address.port}"
  }

  @Test fun mainActivityStartsServiceAndTracksVisibility() {
    val a = Robolectric.buildActivity(MainActivity::class.java).setup()
    // Robolectric only records the start that onCreate asked for, so startService has to deliver
    // it.
    assertEquals("keep", shadowOf(app).peekNextStartedService().action)
    startService()
    assertEquals("📻 Walkie চালু", title())
    assertTrue(WalkieState.appVisible)
    a.pause()
    assertFalse(WalkieState.appVisible)
  }

  @Test fun startPlaysChirpOrUrgentAndNamesTalker() {
    running()
    push("kind=start", "name=Rafi")
    assertEquals("🔊 Rafi কথা বলছে…", title())
    // The chirp takes 100 ms to prepare and 1000 ms to play, so 2000 ms is past its end and the
    // idle title is back.
    run(2000)
    assertEquals("📻 Walkie চালু", title())
    push("kind=start", "name=Rafi", "urgent=1")
    run(2000)
    assertEquals(listOf(src("walkie_chirp"), src("walkie_urgent")), played)
  }

  @Test fun chunksPlayOnlyAboveLastSeqAndMalformedAreDropped() {
    running()
    push("kind=chunk", "session=s", "seq=0", "url=http://h/0")
    // Of the pushes below, only seq 0 and seq 1 carry a session, a url and a seq above the last
    // one played.
    push("kind=chunk", "session=s", "seq=0", "url=http://h/dup")
    push("kind=chunk", "session=s", "url=http://h/noseq")
    push("kind=chunk", "seq=5", "url=http://h/nosession")
    push("kind=chunk", "session=s", "seq=5")
    push("kind=chunk", "session=s", "seq=x", "url=http://h/nan")
    push("kind=chunk", "session=s", "seq=1", "url=http://h/1")
    // Each default clip takes 1.1 s, so 5 s covers both.
    run(5000)
    assertEquals(listOf(src("http://h/0"), src("http://h/1")), played)
  }

  @Test fun endPlaysChirp() {
    running()
    push("kind=end")
    run(2000)
    assertEquals(listOf(src("walkie_chirp")), played)
  }

  @Test fun voiceOfHeardSessionOnlyPings() {
    val base = pingServer()
    running()
    // Playing seq 1 of session s marks s as heard before its voice push arrives.
    push("kind=chunk", "session=s", "seq=1", "url=http://h/1")
    run(2000)
    push("kind=voice", "session=s", "url=http://h/v", "heard_url=$base/heard")
    run(2000)
    // The ping goes out over the network on another thread, so the poll waits up to 5 s.
    assertEquals("/heard application/json", pings.poll(5, TimeUnit.SECONDS))
    assertEquals(listOf(src("http://h/1")), played)
  }

  @Test fun voicePlaysUrgentThenUrlAndPingsOnceStarted() {
    val base = pingServer()
    running()
    push("kind=voice", "session=n", "urgent=1", "url=http://h/v", "heard_url=$base/heard")
    run(500)
    // At 500 ms the urgent clip is still playing and the voice clip has not begun.
    assertTrue(pings.isEmpty())
    run(1000)
    // By 1500 ms the urgent clip has ended after 1.1 s and the voice clip has started, which is
    // when the ping is sent.
    assertEquals("/heard application/json", pings.poll(5, TimeUnit.SECONDS))
    assertEquals(listOf(src("walkie_urgent"), src("http://h/v")), played)
  }

  @Test fun clipsPlayBackToBackHoldingFocusUntilIdle() {
    running()
    val am = shadowOf(app.getSystemService(AudioManager::class.java))
    push("kind=start", "name=A")
    push("kind=chunk", "session=s", "seq=1", "url=http://h/1")
    push("kind=end")
    // At 500 ms the chirp began at 100 ms and runs until 1100 ms.
    run(500)
    // The lookahead clip has prepared by now, but waits for the first to end.
    assertEquals(listOf(src("walkie_chirp")), played)
    assertTrue(am.lastAudioFocusRequest != null && am.lastAbandonedAudioFocusRequest == null)
    run(5000)
    assertEquals(listOf(src("walkie_chirp"), src("http://h/1"), src("walkie_chirp")), played)
    // Focus is let go only after the last queued clip, the closing chirp, has finished.
    assertTrue(am.lastAbandonedAudioFocusRequest != null)
  }

  @Test fun pushesDroppedWhileInFrontOrInCall() {
    running()
    WalkieState.appVisible = true
    push("kind=end")
    WalkieState.appVisible = false
    val am = app.getSystemService(AudioManager::class.java)!!
    // A push sent during each of these three modes plays nothing.
    for (mode in listOf(AudioManager.MODE_IN_CALL, AudioManager.MODE_IN_COMMUNICATION, AudioManager.MODE_RINGTONE)) {
      am.mode = mode
      push("kind=end")
    }
    run(5000)
    assertTrue(played.isEmpty())
  }

  @Test fun pushWithoutServiceStartsItAndStopEndsIt() {
    push("kind=end")
    val i = shadowOf(app).peekNextStartedService()
    assertEquals("push", i.action)
    val s = startService()
    run(2000)
    assertEquals(listOf(src("walkie_chirp")), played)
    WalkieService.stop(app)
    assertTrue(shadowOf(s).isStoppedBySelf)
    assertNull(title())
  }

  @Test fun offActionDisablesAndStops() {
    val s = running()
    // The notification's second action switches walkie off, and its intent is delivered to the
    // running service.
    startService(shadowOf(note()!!.actions[1].actionIntent).savedIntent)
    assertFalse(WalkieState.enabled(app))
    assertTrue(shadowOf(s).isStoppedBySelf)
    assertNull(title())
  }

  @Test fun tapAndReplyOpenTheLastThread() {
    running()
    assertEquals("team", shadowOf(note()!!.contentIntent).savedIntent.getStringExtra("walkie_thread"))
    push("kind=end", "thread=t9")
    // The content intent and the first action both open MainActivity showing thread t9.
    for (pi in listOf(note()!!.contentIntent, note()!!.actions[0].actionIntent)) {
      val a = Robolectric.buildActivity(MainActivity::class.java, shadowOf(pi).savedIntent).setup().get()
      assertEquals("t9", (a.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text)
    }
  }

  @Test fun idleServiceStopsItselfOnlyWhenDisabled() {
    val s = running()
    // Thirty seconds of idling while enabled does not stop the service.
    run(30000)
    assertFalse(shadowOf(s).isStoppedBySelf)
    WalkieState.setEnabled(app, false)
    push("kind=end")
    // The end chirp has only just finished at 1500 ms, and the service is still running.
    run(1500)
    assertFalse(shadowOf(s).isStoppedBySelf)
    run(20000)
    assertTrue(shadowOf(s).isStoppedBySelf)
  }

  @Test fun stateDefaultsAndPersists() {
    assertTrue(WalkieState.enabled(app))
    assertFalse(WalkieState.loggedIn(app))
    WalkieState.setEnabled(app, false)
    WalkieState.setLoggedIn(app, true)
    assertFalse(WalkieState.enabled(app))
    assertTrue(WalkieState.loggedIn(app))
  }

  @Test fun failedErroredAndStalledClipsAreSkipped() {
    val base = pingServer()
    // Setting this source throws, so the voice clip fails before it plays and its heard ping is
    // never sent.
    ShadowMediaPlayer.addException(src("http://h/bad"), IOException("bad"))
    // This clip starts playing, which records it, and then reports an error 300 ms in.
    special["http://h/err"] = MediaInfo(1000, 100).apply { scheduleErrorAtOffset(300, 1, 0) }
    // A preparation delay of -1 means this clip never finishes preparing.
    special["http://h/stall"] = MediaInfo(1000, -1)
    running()
    push("kind=voice", "url=http://h/bad", "heard_url=$base/bad")
    push("kind=chunk", "session=s", "seq=1", "url=http://h/err")
    push("kind=chunk", "session=s", "seq=2", "url=http://h/stall")
    push("kind=chunk", "session=s", "seq=3", "url=http://h/ok")
    run(10000)
    // The ok clip is still waiting behind the stalled one after the first 10 s.
    assertEquals(listOf(src("http://h/err")), played)
    run(10000)
    assertEquals(listOf(src("http://h/err"), src("http://h/ok")), played)
    assertNull(pings.poll(500, TimeUnit.MILLISECONDS))
  }
}
