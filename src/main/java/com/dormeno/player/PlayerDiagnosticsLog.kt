package com.dormeno.player

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object PlayerDiagnosticsLog {
    private const val MAX_FILE_BYTES = 200L * 1024
    private const val TRIM_TO_BYTES = 100L * 1024

    // One write at a time, in call order, so a trim never drops a line appended meanwhile.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    @Volatile
    private var logFile: File? = null

    fun init(context: Context) {
        // Repeated calls do nothing once a file has been set.
        if (logFile != null) return
        val dir = File(context.filesDir, "diagnostics")
        logFile = File(dir, "player.log")
        // The directory is created on the same one-at-a-time queue as the writes, so it exists
        // before any line logged after this call is appended.
        scope.launch {
            try {
                dir.mkdirs()
            } catch (e: Exception) {
                Log.w("PlayerDiagnosticsLog", "Falha ao criar diretório de diagnóstico", e)
            }
        }
    }

    fun log(tag: String, message: String) {
        val file = logFile ?: return
        // The timestamp records when log was called, not when the queued write runs.
        val line = "${dateFormat.format(Date())} [$tag] $message\n"
        scope.launch {
            try {
                file.appendText(line)
                // Once the file passes 200 KiB it is cut back to about the newest 100 KiB.
                if (file.length() > MAX_FILE_BYTES) {
                    trim(file)
                }
            } catch (e: Exception) {
                Log.w("PlayerDiagnosticsLog", "Falha ao gravar log de diagnóstico", e)
            }
        }
    }

    // Keeps only the most recent lines that fit within TRIM_TO_BYTES.
    private fun trim(file: File) {
        try {
            val lines = file.readLines()
            var size = 0L
            var startIndex = 0
            for (i in lines.indices.reversed()) {
                // The extra byte counts the newline that joinToString adds back.
                size += lines[i].toByteArray(Charsets.UTF_8).size + 1
                if (size > TRIM_TO_BYTES) {
                    // The line that crossed the limit is dropped too. If no line crosses it,
                    // startIndex stays 0 and every line is kept.
                    startIndex = i + 1
                    break
                }
            }
            file.writeText(lines.subList(startIndex, lines.size).joinToString("\n", postfix = "\n"))
        } catch (e: Exception) {
            Log.w("PlayerDiagnosticsLog", "Falha ao aparar log de diagnóstico", e)
        }
    }
}
