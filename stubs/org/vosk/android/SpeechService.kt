// Stands in for Vosk's Android library (org.vosk.android), which no registry here serves.
package org.vosk.android

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.IOException
import org.vosk.Recognizer

/** Reads the microphone on a thread of its own; reports on the main thread. */
class SpeechService(private val recognizer: Recognizer, sampleRate: Float) {
    private val main = Handler(Looper.getMainLooper())
    private val buffer = ByteArray(Math.round(sampleRate * 0.2f) * 2) // 0.2 s of 16-bit mono
    private val recorder = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate.toInt(),
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer.size)
    private var thread: Thread? = null

    fun startListening(listener: RecognitionListener) {
        // This stub returns nothing here; Vosk's startListening returns a Boolean, which is false
        // when listening is already running.
        if (thread == null) thread = Thread { read(listener) }.also { it.start() }
    }

    private fun read(listener: RecognitionListener) {
        try {
            recorder.startRecording()
            while (!Thread.currentThread().isInterrupted) {
                val n = recorder.read(buffer, 0, buffer.size)
                if (n < 0) throw IOException("Mikrofon-Lesefehler $n")
                if (recognizer.acceptWaveForm(buffer, n)) recognizer.result.let { main.post { listener.onResult(it) } }
                else recognizer.partialResult.let { main.post { listener.onPartialResult(it) } }
            }
            recorder.stop()
            val last = recognizer.finalResult
            main.post { listener.onFinalResult(last) }
        } catch (e: Exception) {
            main.post { listener.onError(e) }
        }
    }

    fun stop() {
        thread?.let { it.interrupt(); it.join() }
        thread = null
    }

    fun shutdown() = recorder.release()
}
