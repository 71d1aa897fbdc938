package com.dormeno.update

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads the APK that apk_url names into the app's cache ("updates/", shared through the
 * FileProvider of res/xml/update_file_paths.xml).
 */
class RealApkDownloader(
    context: Context,
    private val client: OkHttpClient = OkHttpClient(),
) {
    private val directory = File(context.cacheDir, "updates")

    /** [onProgress] gets 0..100 while the size is known. */
    suspend fun download(url: String, onProgress: (Int) -> Unit = {}): File = withContext(Dispatchers.IO) {
        directory.mkdirs()
        val target = File(directory, "update.apk")
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} ao baixar $url")
            val body = response.body ?: throw IOException("Resposta vazia ao baixar $url")
            val total = body.contentLength()
            target.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    var copied = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        copied += read
                        if (total > 0) onProgress((copied * 100 / total).toInt())
                    }
                }
            }
        }
        target
    }
}
