// Stands in for Vosk's Android library (org.vosk.android), which no registry here serves.
package org.vosk.android

interface RecognitionListener {
    fun onPartialResult(hypothesis: String?)
    fun onResult(hypothesis: String?)
    fun onFinalResult(hypothesis: String?)
    fun onError(e: Exception?)
    fun onTimeout()
}
