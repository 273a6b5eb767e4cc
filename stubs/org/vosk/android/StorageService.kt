// Stands in for Vosk's Android library (org.vosk.android), which no registry here serves.
package org.vosk.android

import android.content.Context
import android.content.res.AssetManager
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import org.vosk.Model

// Vosk opens a model from real files, not from assets.
object StorageService {
    fun unpack(context: Context, sourcePath: String, targetPath: String,
               onComplete: (Model) -> Unit, onError: (IOException) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val target = File(context.getExternalFilesDir(null), targetPath)
                copy(context.assets, sourcePath, target)
                val model = Model(target.absolutePath)
                main.post { onComplete(model) }
            } catch (e: IOException) {
                main.post { onError(e) }
            }
        }.start()
    }

    // An asset path with no entries is a file; opening a missing one throws FileNotFoundException.
    private fun copy(assets: AssetManager, path: String, target: File) {
        val names = assets.list(path).orEmpty()
        if (names.isEmpty()) {
            target.parentFile?.mkdirs()
            assets.open(path).use { input -> target.outputStream().use { input.copyTo(it) } }
        } else names.forEach { copy(assets, "$path/$it", File(target, it)) }
    }
}
