/*
 * Robolectric tests drive WakeWordService and WakeActivity together. Services are built with
 * Robolectric and fed recognizer callbacks directly, such as onPartialResult and onError. Each
 * activity the service starts is captured from the shadow application and reopened with the same
 * intent. Notification text is read from the shadow NotificationManager. Media runs on
 * ShadowMediaRecorder and ShadowMediaPlayer, with playback time advanced by idling the shared main
 * looper, and the tests use the same memories folder as the activity.
 */
package com.valbenor.call

import android.Manifest.permission.RECORD_AUDIO
import android.app.*
import android.content.Intent
import android.media.MediaRecorder
import android.os.Looper
import android.view.ViewGroup
import android.widget.*
import java.io.File
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class WakeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val memories = File(app.filesDir, "memories")
    private val looper = shadowOf(Looper.getMainLooper())

    private fun service() = Robolectric.buildService(WakeWordService::class.java).create().get()

    private fun notice() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(WakeWordService.NOTIF_ID)?.extras?.getString(Notification.EXTRA_TEXT).orEmpty()

    /**
     * Returns null when the hypothesis started no activity; otherwise it asserts WakeActivity was
     * started and returns its command. nextStartedActivity removes the intent it returns, so each
     * call sees only the newest start.
     */
    private fun wake(service: WakeWordService, hypothesis: String): String? {
        service.onPartialResult(hypothesis)
        val opened = shadowOf(app).nextStartedActivity ?: return null
        assertEquals(WakeActivity::class.java.name, opened.component!!.className)
        return opened.getStringExtra("wake")
    }

    /**
     * setup runs create, start and resume, so handle has already acted on the intent's command
     * when this returns.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(WakeActivity::class.java, intent).setup()

    /**
     * The content view's first child is the activity's box; the list holds the status at 0 and the
     * buttons after it.
     */
    private fun views(a: Activity) = (a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup)
        .let { box -> (0 until box.childCount).map { box.getChildAt(it) } }

    @Test fun serviceRunsInForegroundUntilStopAction() {
        val service = service()
        assertEquals(WakeWordService.NOTIF_ID, shadowOf(service).lastForegroundNotificationId)
        // A plain intent gives START_STICKY, while ACTION_STOP gives START_NOT_STICKY and makes
        // the service stop itself.
        assertEquals(Service.START_STICKY, service.onStartCommand(Intent(), 0, 1))
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(Intent(WakeWordService.ACTION_STOP), 0, 2))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun notificationShowsMissingModelAndErrors() {
        // The unpack thread posts its result to the main looper.
        val hint = "Vosk-Modell fehlt (assets/model-de)"
        Robolectric.buildService(WakeWordService::class.java).create().destroy()
        // While nothing is queued, sleeps in 20 ms steps for up to 5 s in total, then runs what
        // the unpack thread posted.
        for (i in 1..250) if (looper.isIdle) Thread.sleep(20)
        looper.idle()
        assertFalse(hint in notice()) // stopped during the unpack
        val service = service()
        // Polls up to 250 times, 20 ms apart, idling the looper each time, until the second
        // service's notification carries the missing-model hint.
        for (i in 1..250) if (hint !in notice()) { Thread.sleep(20); looper.idle() }
        assertTrue(hint in notice())
        // onError is called directly, and its message must reach the notification text.
        service.onError(Exception("Mikrofon belegt"))
        assertTrue("Mikrofon belegt" in notice())
    }

    @Test fun wakePhrasesOpenWakeActivityWithTheirCommand() {
        // Phrases arrive as partial results, the way SpeechService reports them while speech goes
        // on.
        assertEquals("record", wake(service(), "ok merk dir das"))
        val service = service()
        // The hypothesis holds both phrases and "play" is expected, so the play phrase takes
        // precedence over the record phrase.
        assertEquals("play", wake(service, "spiel meine erinnerungen merk dir das"))
        // This service has just woken, so a phrase that follows right away opens nothing.
        assertNull(wake(service, "hey eva")) // within 2.5 s
        // A fresh service given a sentence with no wake phrase starts no activity.
        assertNull(wake(service(), "wie wird das wetter"))
    }

    @Test fun launcherStartsServiceOnlyWithMicrophone() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val asking = open(launch).get()
        val asked = shadowOf(asking).lastRequestedPermission.requestedPermissions
        assertTrue(RECORD_AUDIO in asked)
        // An empty grant array is enough, because the activity reads the permission state itself
        // and shows the microphone hint.
        asking.onRequestPermissionsResult(1, asked, IntArray(0))
        assertTrue("Mikrofon" in (views(asking)[0] as TextView).text)
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(app).grantPermissions(RECORD_AUDIO)
        // With the grant in place, a second launch starts the service and finishes at once.
        assertTrue(open(launch).get().isFinishing)
        assertEquals(WakeWordService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun heyEvaRecordsUntilFertigThenServiceResumes() {
        service().onPartialResult("hey eva")
        // The "hey eva" intent is reopened as a real activity; its child 1 is the first assistant
        // button.
        val eva = open(shadowOf(app).nextStartedActivity)
        (views(eva.get())[1] as Button).performClick() // Merken
        // recorder is private, so it is read by reflection in order to inspect its shadow.
        val recorder = WakeActivity::class.java.getDeclaredField("recorder")
            .apply { isAccessible = true }.get(eva.get()) as MediaRecorder
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).state)
        assertEquals(memories, File(shadowOf(recorder).outputPath).parentFile)
        (views(eva.get())[1] as Button).apply { assertEquals("Fertig", text) }.performClick()
        assertTrue(eva.get().isFinishing)
        // Driving the lifecycle to destroy is what releases the recorder and sends the done
        // broadcast.
        eva.pause().stop().destroy()
        val done = shadowOf(app).broadcastIntents.last()
        assertEquals(WakeWordService.ACTION_WAKE_DONE, done.action)
        assertEquals(app.packageName, done.`package`)
        // The broadcast is limited to this package and must match exactly one registered receiver.
        assertEquals(1, shadowOf(app).getReceiversForIntent(done).size)
    }

    @Test fun playPlaysMemoriesOldestFirstThenFinishes() {
        val play = Intent(app, WakeActivity::class.java).putExtra("wake", "play")
        // With no memories folder yet, play shows a toast and finishes immediately.
        assertTrue(open(play).get().isFinishing)
        assertEquals("Noch keine Erinnerungen gespeichert.", ShadowToast.getTextOfLatestToast())
        memories.mkdirs()
        // 1000.m4a is the older name although it is listed second; each file gets a 1000 ms
        // duration and no preparation delay.
        val sources = listOf("2000.m4a", "1000.m4a").map {
            DataSource.toDataSource(File(memories, it).apply { writeText(it) }.absolutePath)
                .also { s -> ShadowMediaPlayer.addMediaInfo(s, ShadowMediaPlayer.MediaInfo(1000, 0)) }
        }
        var player: ShadowMediaPlayer? = null
        // Captures the shadow of the player that the activity creates.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        val activity = open(play).get()
        // Oldest first: 1000.m4a is loaded before 2000.m4a.
        assertEquals(sources[1], player!!.dataSource)
        // Advancing 1000 ms completes the first file, and the completion listener loads the second
        // one.
        looper.idleFor(Duration.ofMillis(1000))
        assertEquals(sources[0], player!!.dataSource)
        assertFalse(activity.isFinishing)
        looper.idleFor(Duration.ofMillis(1000))
        // The second completion makes next equal the file count, so the activity finishes.
        assertTrue(activity.isFinishing)
    }
}
