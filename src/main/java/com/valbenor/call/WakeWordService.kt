package com.valbenor.call

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import java.util.Locale
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService
import org.vosk.android.StorageService

/** Always-listening wake-word service — fully sovereign, ON-DEVICE (Vosk).
 *  Listens for trigger phrases and opens WakeActivity with the command:
 *   - "merk dir das" / "notiere das"        -> record (dictate a memory)
 *   - "spiel meine erinnerungen" / variants -> play all saved memories
 *   - "hey eva" / variants                  -> assistant
 *
 *  Vosk runs fully OFFLINE: it reads a small German speech model bundled under
 *  assets/model-de and decodes the microphone locally. No internet, no Android
 *  SpeechRecognizer, no cloud key — nothing leaves the device. Setup is in
 *  WAKE_WORD_SETUP.md.
 *
 *  It pauses Vosk while an action runs (the app uses the mic itself) and resumes
 *  on ACTION_WAKE_DONE.
 */
class WakeWordService : Service(), RecognitionListener {

    companion object {
        const val CHANNEL = "ohm_wake"
        const val NOTIF_ID = 7
        const val SAMPLE_RATE = 16000.0f
        const val ACTION_STOP = "com.valbenor.call.WAKE_STOP"
        const val ACTION_WAKE_DONE = "com.valbenor.call.WAKE_DONE"

        // Wake phrases per action, matched against the lowercased recognition text.
        val RECORD_PHRASES = listOf("merk dir das", "merke dir das", "notier das", "notiere das")
        /**
         * "spiel meine erinnerung" is a prefix of the plural form, so with substring matching it
         * alone already covers both.
         */
        val PLAY_PHRASES = listOf("spiel meine erinnerungen", "spiele meine erinnerungen", "erinnerungen abspielen", "spiel meine erinnerung")
        // Opens the assistant. Includes common misrecognitions of "eva" ("efa", "hej", "ej").
        val ASSISTANT_PHRASES = listOf("hey eva", "hej eva", "he eva", "ey eva", "hallo eva", "hey efa", "hej efa", "ej eva")

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, WakeWordService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, WakeWordService::class.java))
        }
    }

    private var model: Model? = null
    private var recognizer: Recognizer? = null
    private var speech: SpeechService? = null
    private var paused = false
    private var resumeReceiver: BroadcastReceiver? = null
    private var lastFire = 0L
    private var destroyed = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
        // A service started with startForegroundService must call startForeground promptly, so
        // this runs before the asynchronous model unpack.
        startForeground(NOTIF_ID, buildNotification("👂 Eva hört auf „merk dir das“"))
        registerResume()
        startVosk()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // NOT_STICKY here keeps the system from restarting a service that was stopped on purpose.
        if (intent?.action == ACTION_STOP) { stopSelf(); return START_NOT_STICKY }
        return START_STICKY // always-on
    }

    // --- Vosk on-device recognition ----------------------------------------

    /** Unpacks the bundled German model from assets/model-de, then starts listening.
     *  Missing model -> a notification hint instead of a crash (see WAKE_WORD_SETUP.md). */
    private fun startVosk() {
        // This keeps a second SpeechService from competing for the microphone.
        if (speech != null) return
        updateNotification("👂 Eva initialisiert das sovereign Wake-Word (Vosk, on-device)…")
        // Unpacking calls back asynchronously. The model is stored before beginListening because
        // the Recognizer is built from it.
        StorageService.unpack(applicationContext, "model-de", "model",
            { m ->
                // Stopped meanwhile: keep the microphone free.
                if (destroyed) { m.close(); return@unpack }
                model = m
                beginListening()
            },
            { e ->
                if (!destroyed) updateNotification("⚠️ Vosk-Modell fehlt (assets/model-de) — siehe WAKE_WORD_SETUP.md: ${e.message}")
            }
        )
    }

    private fun beginListening() {
        try {
            val rec = Recognizer(model, SAMPLE_RATE)
            recognizer = rec
            speech = SpeechService(rec, SAMPLE_RATE).also {
                it.startListening(this)
            }
            updateNotification("👂 Eva hört auf „merk dir das“ (Vosk, on-device, kein Cloud-Key)")
        } catch (e: Exception) {
            updateNotification("⚠️ Wake-Word Fehler: ${e.message}")
        }
    }

    override fun onPartialResult(hypothesis: String?) { matchAndWake(hypothesis) }
    override fun onResult(hypothesis: String?) { matchAndWake(hypothesis) }
    override fun onFinalResult(hypothesis: String?) { matchAndWake(hypothesis) }
    override fun onError(e: Exception?) { updateNotification("⚠️ Vosk Fehler: ${e?.message}") }
    override fun onTimeout() { /* keep listening */ }

    private fun matchAndWake(hypothesis: String?) {
        // Matches phrases anywhere in the raw hypothesis string.
        val text = (hypothesis ?: "").lowercase(Locale.ROOT)
        if (text.isBlank()) return
        val now = System.currentTimeMillis()
        // Partial and final results of one utterance repeat the same words.
        if (now - lastFire < 2500) return // debounce a single utterance spanning partial+final
        // The first matching list wins, so a hypothesis that contains both a play phrase and a
        // record phrase opens "play".
        val cmd = when {
            PLAY_PHRASES.any { text.contains(it) } -> "play"
            RECORD_PHRASES.any { text.contains(it) } -> "record"
            ASSISTANT_PHRASES.any { text.contains(it) } -> "assistant"
            else -> return // not a trigger word
        }
        // The debounce timestamp moves only on a match, so ordinary speech never delays the next
        // trigger.
        lastFire = now
        onWake(cmd)
    }

    // --- action trigger -----------------------------------------------------

    private fun onWake(cmd: String) {
        // The microphone is released before WakeActivity starts, so the app can record. Listening
        // resumes only on ACTION_WAKE_DONE.
        pauseListening()
        startActivity(Intent(this, WakeActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a service context. SINGLE_TOP reuses
            // an instance that is already on top.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("wake", cmd)
        })
    }

    private fun pauseListening() {
        // The paused flag makes pause and resume idempotent. Resume does nothing unless a pause
        // came first.
        if (paused) return
        paused = true
        try { speech?.stop() } catch (_: Exception) {}
    }

    private fun resumeListening() {
        if (!paused) return
        paused = false
        try { speech?.startListening(this) } catch (_: Exception) {}
    }

    private fun registerResume() {
        resumeReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { resumeListening() }
        }
        val filter = IntentFilter(ACTION_WAKE_DONE)
        // NOT_EXPORTED keeps other apps from resuming the listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(resumeReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else
            registerReceiver(resumeReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyed = true
        // Release runs in dependency order: speech uses recognizer, which uses model. Each release
        // has its own try so one failure does not skip the rest.
        try { speech?.stop(); speech?.shutdown() } catch (_: Exception) {}
        try { recognizer?.close() } catch (_: Exception) {}
        try { model?.close() } catch (_: Exception) {}
        speech = null; recognizer = null; model = null
        resumeReceiver?.let { try { unregisterReceiver(it) } catch (_: Exception) {} }
    }

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Eva Sprach-Erinnerungen", NotificationManager.IMPORTANCE_LOW)
                    .apply { description = "Hört auf „merk dir das“ — on-device (Vosk), kein Audio verlässt das Gerät, kein Cloud-Key." }
            )
        }
    }

    private fun buildNotification(text: String): Notification =
        Notification.Builder(this, CHANNEL)
            .setContentTitle("OHM · Eva")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setOngoing(true)
            .build()

    private fun updateNotification(text: String) {
        getSystemService(NotificationManager::class.java)
            .notify(NOTIF_ID, buildNotification(text))
    }
}
