/*
 * Acts on the "wake" extra of each intent it receives, showing a vertical box with a status line
 * and buttons. "record" saves a microphone recording under the app's memories folder, "play" plays
 * every saved file in name order, and "assistant" offers both as buttons. Any other value,
 * including a plain launcher start, starts WakeWordService once the microphone permission is
 * granted. Each command first releases any recorder or player and clears the old buttons, so
 * commands replace one another. On destroy it broadcasts ACTION_WAKE_DONE to its own package.
 */
package com.valbenor.call

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.io.File

/** Eva's screen: starts WakeWordService from the launcher, and does the service's "wake" command. */
class WakeActivity : Activity() {

    /**
     * Child 0 is always the status text; every later child is a button added by the current
     * command.
     */
    private lateinit var box: LinearLayout
    private lateinit var status: TextView
    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        status = TextView(this)
        box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(status) }
        setContentView(box)
        handle(intent.getStringExtra("wake"))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent.getStringExtra("wake"))
    }

    private fun handle(cmd: String?) {
        release()
        // Keeps the status at index 0 and drops the previous command's buttons; with only the
        // status present the count is 0 and nothing is removed.
        box.removeViews(1, box.childCount - 1)
        when (cmd) {
            "record" -> record()
            "play" -> play()
            "assistant" -> {
                status.text = "👋 Eva hier – was soll ich tun?"
                // The buttons re-enter handle, which releases and clears first, so the assistant
                // buttons disappear once one is tapped.
                button("Merken") { handle("record") }
                button("Abspielen") { handle("play") }
            }
            else -> startListener()
        }
    }

    private fun startListener() {
        // The result of the request comes back in onRequestPermissionsResult, which calls this
        // again; request code 1 is never checked there.
        if (checkSelfPermission(RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            WakeWordService.start(this)
            finish()
        } else requestPermissions(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(RECORD_AUDIO, POST_NOTIFICATIONS)
            else arrayOf(RECORD_AUDIO), 1)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // grantResults is ignored and the live permission state is read instead, so only the
        // microphone decides: a refused notification permission still lets the listener start.
        if (checkSelfPermission(RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startListener()
        else status.text = "Eva braucht das Mikrofon, um auf „merk dir das“ zu hören."
    }

    private fun record() {
        // Named by the time, so the names sort oldest first.
        val dir = File(filesDir, "memories").apply { mkdirs() }
        // MediaRecorder needs this order: source, format, encoder, file, then prepare before
        // start.
        recorder = @Suppress("DEPRECATION") MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // Names compare as strings, so the oldest-first sort holds while the millisecond
            // counts keep the same number of digits.
            setOutputFile("$dir/${System.currentTimeMillis()}.m4a")
            prepare()
            start()
        }
        status.text = "🎙 Eva hört zu – sprich deine Erinnerung."
        // Finishing is enough, because onDestroy's release stops the recorder.
        button("Fertig") { finish() }
    }

    private fun play() {
        // listFiles gives null while the folder does not exist yet; orEmpty turns that into the
        // empty case below.
        val files = File(filesDir, "memories").listFiles()?.sortedBy { it.name }.orEmpty()
        if (files.isEmpty()) {
            // The toast outlives the activity.
            Toast.makeText(this, "Noch keine Erinnerungen gespeichert.", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        status.text = "▶ Eva spielt deine Erinnerungen."
        // One player is reused for every file and is kept in the field, so release frees it if the
        // screen closes during playback.
        val p = MediaPlayer().also { player = it }
        var next = 0
        fun playNext() {
            // With two files, next goes 0, 1, 2; at 2 every file has played and the activity
            // finishes.
            if (next == files.size) return finish()
            // reset returns the player to its idle state, which setDataSource requires after a
            // completed file.
            p.reset()
            p.setDataSource(files[next++].absolutePath)
            p.prepare()
            p.start()
        }
        // Each completion starts the next file, so the files play back to back.
        p.setOnCompletionListener { playNext() }
        playNext()
    }

    private fun button(label: String, onClick: () -> Unit) {
        box.addView(Button(this).apply { text = label; setOnClickListener { onClick() } })
    }

    // Stopping keeps the recorded file.
    private fun release() {
        // MediaRecorder.stop throws a RuntimeException when no valid audio was captured; it is
        // swallowed so release still runs.
        recorder?.let { try { it.stop() } catch (_: Exception) {}; it.release() }
        player?.release()
        recorder = null; player = null
    }

    override fun onDestroy() {
        release()
        // The service's receiver is not exported.
        sendBroadcast(Intent(WakeWordService.ACTION_WAKE_DONE).setPackage(packageName))
        super.onDestroy()
    }
}
