/*
 * Runs one update check each time the screen opens. When a newer version exists, it downloads the
 * APK and passes the file to the installer, either at once or when the button is pressed. All
 * progress lives in remembered state: checkResult, checked, isChecking, failure and
 * downloadProgress. The status text is picked from these in a fixed order. The check runs in a
 * LaunchedEffect that may start the download itself, and startDownload is shared by that effect
 * and the button. The button takes focus when it appears, and Left hands focus back to the rail.
 */
package com.dormeno.player

import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dormeno.data.AppVersionResponse
import com.dormeno.update.AppUpdateChecker
import com.dormeno.update.RealApkDownloader
import com.dormeno.update.RealApkInstaller
import com.dormeno.update.UpdateCheckResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

private const val TAG = "CheckUpdatesScreen"

/**
 * "Verificar atualizações": checks the latest version on open, and for a newer one downloads its
 * APK and hands it to the system installer (at once when [autoStartDownload]).
 */
@Composable
fun CheckUpdatesScreen(
    updateChecker: AppUpdateChecker?,
    apkDownloader: RealApkDownloader,
    apkInstaller: RealApkInstaller,
    autoStartDownload: Boolean,
    onRequestFocusOnRail: () -> Unit,
) {
    // Starts as UpToDate, so the result is never null; checked tells a real answer apart from this
    // default.
    val checkResult = remember { mutableStateOf<UpdateCheckResult>(UpdateCheckResult.UpToDate) }
    val checked = remember { mutableStateOf(false) }
    // Without a checker nothing runs: isChecking starts false and checked stays false, so the
    // status reads "Verificação indisponível.".
    val isChecking = remember { mutableStateOf(updateChecker != null) }
    val failure = remember { mutableStateOf<String?>(null) }
    // null = no download running; otherwise 0..100.
    val downloadProgress = remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    val buttonFocus = remember { FocusRequester() }

    val startDownload: (AppVersionResponse) -> Unit = { latest ->
        if (downloadProgress.value == null) {
            failure.value = null
            downloadProgress.value = 0
            scope.launch {
                try {
                    // Each progress report from the downloader updates the percentage shown in the
                    // status.
                    val apk = apkDownloader.download(latest.apk_url) { downloadProgress.value = it }
                    apkInstaller.install(apk)
                } catch (error: Exception) {
                    Log.w(TAG, "Falha ao baixar/instalar a atualizacao", error)
                    failure.value = "Não foi possível baixar a atualização. Tente novamente."
                }
                // Reached after success and after a caught failure alike, so the button is enabled
                // again and the status leaves the download text.
                downloadProgress.value = null
            }
        }
    }

    // The route builds a new checker on each of its recompositions, so the check is keyed on there
    // being one: one check for each opening of the screen.
    LaunchedEffect(updateChecker != null) {
        val checker = updateChecker ?: return@LaunchedEffect
        try {
            runUpdateCheck(checker, checkResult, checked, isChecking)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w(TAG, "Falha ao verificar atualizacoes", error)
            failure.value = "Não foi possível verificar atualizações agora."
            isChecking.value = false
        }
        // If the check threw, checkResult still holds the UpToDate default, so no automatic
        // download starts.
        val result = checkResult.value
        if (autoStartDownload && result is UpdateCheckResult.UpdateAvailable) startDownload(result.latest)
    }

    Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
        Text("Verificar atualizações", style = MaterialTheme.typography.titleLarge)
        Text(
            "Versão instalada: 1.1.0 (164)",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        val result = checkResult.value
        // The first match wins: a running check, then an error, then download progress. For
        // example, with no failure and progress 40 the status reads "Baixando atualização... 40%".
        val status = when {
            isChecking.value -> "Verificando..."
            failure.value != null -> failure.value!!
            downloadProgress.value != null -> "Baixando atualização... ${downloadProgress.value}%"
            !checked.value -> "Verificação indisponível."
            result is UpdateCheckResult.UpdateAvailable ->
                "Nova versão disponível: ${result.latest.version_name}" +
                    (result.latest.notes?.let { "\n$it" } ?: "")
            else -> "O app está atualizado."
        }
        Text(
            status,
            modifier = Modifier.padding(top = 16.dp).testTag("check_updates_status"),
            style = MaterialTheme.typography.bodyLarge,
        )
        if (isChecking.value || downloadProgress.value != null) {
            CircularProgressIndicator(modifier = Modifier.padding(top = 16.dp))
        }
        // Shown only once a check has finished with a newer version; during a download it stays on
        // screen but disabled.
        if (result is UpdateCheckResult.UpdateAvailable && !isChecking.value) {
            Button(
                onClick = { startDownload(result.latest) },
                enabled = downloadProgress.value == null,
                modifier = Modifier
                    .padding(top = 16.dp)
                    .testTag("check_updates_download")
                    .focusRequester(buttonFocus)
                    // Seta para a esquerda devolve o foco ao menu lateral.
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
                            onRequestFocusOnRail()
                            true
                        } else {
                            false
                        }
                    },
            ) { Text("Baixar e instalar") }
            // Keyed on Unit, so it asks for focus once each time the button enters the
            // composition.
            LaunchedEffect(Unit) { buttonFocus.requestFocusWithRetry() }
        }
    }
}
