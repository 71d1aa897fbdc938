/*
 * Plays a YouTube trailer in a Compose screen, and on devices that decode H.264 or VP9 in hardware
 * but not AV1 it steers the embedded player away from AV1. The screen first validates the id, then
 * waits for a background MediaCodecList probe. Only after that does it build the player view,
 * because configureTrailerCodecFallback registers its document-start script on the view's WebView
 * before initialize loads the player page. Player listener callbacks write Compose state (loading,
 * buffering, ended, error, player reference), and the text, spinner and replay overlays are drawn
 * over the view from that state. A timer turns a screen that is still loading into an error.
 */
package com.dormeno.player

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlaybackQuality
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerError
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * How long the screen waits for onReady or onError before it shows a connection error; see the
 * LaunchedEffect keyed on videoId.
 */
private const val TRAILER_LOAD_TIMEOUT_MS = 25_000L
/**
 * Used with matches(), so the whole id must be exactly 11 letters, digits, underscores or hyphens;
 * a 12-character id, a full URL or an id with a space is rejected.
 */
private val YOUTUBE_VIDEO_ID_REGEX = Regex("""[A-Za-z0-9_-]{11}""")

@Composable
fun TrailerPlayerScreen(videoId: String, onBack: () -> Unit) {
    // Registered before anything else, so back goes to onBack in every state of the screen,
    // including the invalid-id and probe-loading states.
    BackHandler(onBack = onBack)

    val lifecycleOwner = LocalLifecycleOwner.current
    // All player state is keyed on videoId, so a new id starts over with loading on, no error, no
    // ended flag and no player reference left from the previous video.
    var errorMessage by remember(videoId) { mutableStateOf<String?>(null) }
    var isLoading by remember(videoId) { mutableStateOf(true) }
    var isBuffering by remember(videoId) { mutableStateOf(false) }
    var isEnded by remember(videoId) { mutableStateOf(false) }
    var player by remember(videoId) { mutableStateOf<YouTubePlayer?>(null) }
    val replayFocusRequester = remember(videoId) { FocusRequester() }
    // Null means the codec probe has not finished, and the player view is not created until it
    // becomes true or false. The probe runs on Dispatchers.Default and has no keys, so it runs
    // once while the screen stays in composition.
    val shouldAvoidAv1 by produceState<Boolean?>(initialValue = null) {
        value = withContext(Dispatchers.Default) { detectTrailerAv1Fallback() }
    }

    // Restarts for each videoId. If neither onReady nor onError has cleared isLoading by the
    // timeout, the loading text becomes a connection error. Invalid ids are skipped because they
    // already show the unavailable message and never start a player.
    LaunchedEffect(videoId) {
        delay(TRAILER_LOAD_TIMEOUT_MS)
        if (isLoading && isValidYouTubeVideoId(videoId)) {
            isLoading = false
            errorMessage = "Não foi possível carregar o trailer. Verifique sua conexão e tente novamente."
        }
    }
    // Moves focus to the replay button when playback ends; runCatching absorbs the exception
    // requestFocus throws if the requester is not yet attached to the button.
    LaunchedEffect(isEnded) {
        if (isEnded) runCatching { replayFocusRequester.requestFocus() }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        // Returning early means no player view or timeout error ever appears for a malformed id.
        if (!isValidYouTubeVideoId(videoId)) {
            Text("Este trailer não está disponível.", color = Color.White)
            return@Box
        }
        // Shows the same loading text as the status line below while the codec probe is still
        // running.
        if (shouldAvoidAv1 == null) {
            Text("Carregando trailer...", color = Color.White)
            return@Box
        }
        // key forces a fresh AndroidView, and so a new YouTubePlayerView, when videoId changes;
        // the old view's onRelease removes its lifecycle observer and releases it.
        key(videoId) {
            AndroidView(
                factory = { context ->
                    YouTubePlayerView(context).apply {
                        isFocusable = true
                        isFocusableInTouchMode = true
                        // Automatic initialization is off because initialize is called by hand
                        // below with custom options and the video id.
                        enableAutomaticInitialization = false
                        // Must run before initialize so the filter script is registered before the
                        // player page loads; the comparison with true turns the nullable probe
                        // result into a plain Boolean.
                        configureTrailerCodecFallback(this, avoidAv1 = shouldAvoidAv1 == true)
                        // The view follows the host lifecycle while shown, and onRelease removes
                        // this observer again.
                        lifecycleOwner.lifecycle.addObserver(this)
                        // Playback starts automatically, with the player's own controls shown.
                        val options = IFramePlayerOptions.Builder()
                            .autoplay(1).controls(1).fullscreen(0).rel(0).build()
                        // Captured by the listener; it only feeds the state-change log.
                        var lastKnownSecond = 0f
                        initialize(object : AbstractYouTubePlayerListener() {
                            override fun onReady(youTubePlayer: YouTubePlayer) {
                                // Clearing isLoading here also keeps the timeout from firing its
                                // error; the stored player is what the replay button reloads.
                                player = youTubePlayer; isLoading = false; errorMessage = null
                            }
                            override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerState) {
                                // Each state change overwrites both flags, so moving out of
                                // BUFFERING or ENDED clears them.
                                isBuffering = state == PlayerState.BUFFERING
                                isEnded = state == PlayerState.ENDED
                                Log.i("TrailerCodec", "estado=$state segundo=${lastKnownSecond.toInt()}")
                            }
                            override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
                                lastKnownSecond = second
                            }
                            override fun onPlaybackQualityChange(youTubePlayer: YouTubePlayer, playbackQuality: PlaybackQuality) {
                                Log.i("TrailerCodec", "qualidade=$playbackQuality")
                            }
                            override fun onError(youTubePlayer: YouTubePlayer, error: PlayerError) {
                                // Turns off the loading text and replaces it with a mapped
                                // message; the buffering and ended flags are left as they were.
                                isLoading = false; errorMessage = error.toPortugueseMessage()
                            }
                        }, true, options, videoId)
                        // Gives the new player view focus so key input reaches it as soon as it is
                        // created.
                        requestFocus()
                    }
                },
                modifier = Modifier.fillMaxSize().testTag("youtube_trailer_player"),
                onRelease = { playerView ->
                    lifecycleOwner.lifecycle.removeObserver(playerView)
                    playerView.release()
                }
            )
        }
        (errorMessage ?: if (isLoading) "Carregando trailer..." else null)?.let {
            // An error message takes priority over the loading text, and when neither applies
            // nothing is drawn.
            Text(it, modifier = Modifier.align(Alignment.Center).testTag("youtube_trailer_status"),
                color = Color.White, style = MaterialTheme.typography.bodyLarge)
        }
        // The spinner only shows after loading with no error and before the end, so it never
        // overlaps the status text or the replay overlay.
        if (errorMessage == null && !isLoading && isBuffering && !isEnded) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center).testTag("youtube_trailer_buffering"),
                color = Color.White)
        }
        // Replay reloads the same id from second 0 and clears isEnded at once; while player is
        // still null, a click only hides the overlay.
        if (errorMessage == null && isEnded) {
            TrailerReplayOverlay(modifier = Modifier.align(Alignment.Center),
                onReplay = { player?.loadVideo(videoId, 0f); isEnded = false },
                requester = replayFocusRequester)
        }
    }
}

/**
 * The optional requester lets the caller move focus onto the replay button, as the screen does
 * when playback ends.
 */
@Composable
fun TrailerReplayOverlay(modifier: Modifier = Modifier, requester: FocusRequester? = null, onReplay: () -> Unit) {
    Column(modifier.background(Color(0xCC000000)).testTag("youtube_trailer_ended"), Arrangement.Top, Alignment.CenterHorizontally) {
        Text("O trailer terminou", color = Color.White); Spacer(Modifier.height(12.dp))
        // Without a requester, the button gets no focus modifier but keeps its test tag.
        Button(onReplay, (if (requester != null) Modifier.focusRequester(requester) else Modifier).testTag("youtube_trailer_replay")) { Text("Assistir novamente") }
    }
}

/**
 * Shared by the screen body and the timeout, so an invalid id never gets the connection error.
 */
fun isValidYouTubeVideoId(videoId: String) = YOUTUBE_VIDEO_ID_REGEX.matches(videoId)

/**
 * HTML5 and unknown player errors share the generic message; every other case gets its own text.
 */
private fun PlayerError.toPortugueseMessage(): String = when (this) {
    PlayerError.VIDEO_NOT_FOUND -> "Este trailer não está disponível."
    PlayerError.VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER -> "Este trailer não permite reprodução dentro do app."
    PlayerError.INVALID_PARAMETER_IN_REQUEST -> "O link deste trailer é inválido."
    PlayerError.HTML_5_PLAYER, PlayerError.UNKNOWN -> "Não foi possível reproduzir este trailer."
}

// Injetado no WebView do player quando não há decodificador AV1 por hardware, mas há H.264/VP9 por hardware:
// faz o YouTube ver o AV1 como não suportado, para que escolha outro codec.
internal val TRAILER_AV1_FALLBACK_SCRIPT = """
(() => {
  if (window.__playerAppTrailerAv1Filter) return;
  window.__playerAppTrailerAv1Filter = true;
  const isAv1 = type => typeof type === 'string' && /\bav01\b/i.test(type);
  const wrap = (target, method, rejected) => {
    try {
      if (!target || typeof target[method] !== 'function') return;
      const original = target[method];
      target[method] = function(type) {
        return isAv1(type) ? rejected : original.apply(this, arguments);
      };
    } catch (_) {}
  };
  wrap(window.MediaSource, 'isTypeSupported', false);
  wrap(window.ManagedMediaSource, 'isTypeSupported', false);
  wrap(window.HTMLMediaElement && HTMLMediaElement.prototype, 'canPlayType', '');
  try {
    const capabilities = navigator.mediaCapabilities;
    if (capabilities && typeof capabilities.decodingInfo === 'function') {
      const original = capabilities.decodingInfo;
      capabilities.decodingInfo = function(config) {
        if (config && config.video && isAv1(config.video.contentType)) {
          return Promise.resolve({supported: false, smooth: false, powerEfficient: false});
        }
        return original.apply(this, arguments);
      };
    }
  } catch (_) {}
})();
""".trimIndent()

/**
 * Avoids AV1 only when both answers are certain. For example, (false, true) returns true, while
 * (false, null), (null, true) or (true, true) keep the default codecs.
 */
internal fun shouldAvoidTrailerAv1(av1Hardware: Boolean?, alternativeHardware: Boolean?): Boolean {
    return av1Hardware == false && alternativeHardware == true
}

/**
 * Any exception from the codec query gives false, so the trailer then loads without the filter.
 */
private fun detectTrailerAv1Fallback(): Boolean = runCatching {
    // Only decoders are kept, taken from the regular codec list.
    val decoders = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filterNot(MediaCodecInfo::isEncoder)
    // Matches MIME types without regard to case. Returns true if any matching decoder is hardware;
    // null if none is but at least one is unknown; false if all are known software or nothing
    // matches. For example, [false, null] gives null.
    fun hw(vararg mime: String): Boolean? {
        val matching = decoders.filter { info -> info.supportedTypes.any { type -> mime.any { it.equals(type, true) } } }
        val states = matching.map(::trailerHardwareAcceleration)
        return when { states.any { it == true } -> true; states.any { it == null } -> null; else -> false }
    }
    val av1 = hw(MediaFormat.MIMETYPE_VIDEO_AV1)
    // H.264 and VP9 count together, so one hardware decoder for either of them is enough.
    val alternative = hw(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_VP9)
    Log.i("TrailerCodec", "hardware AV1=$av1 alternativa=$alternative")
    shouldAvoidTrailerAv1(av1, alternative)
}.getOrElse { Log.i("TrailerCodec", "Consulta de codecs inconclusiva: ${it.javaClass.simpleName}"); false }

/**
 * From Android Q the codec reports its own flags, so the result is always true or false there;
 * earlier versions guess from the name and can return null.
 */
private fun trailerHardwareAcceleration(info: MediaCodecInfo) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) if (info.isHardwareAccelerated && !info.isSoftwareOnly) true else false else legacyTrailerHardwareAcceleration(info.name)

/**
 * The name is lowercased first, so the prefix checks ignore case.
 */
internal fun legacyTrailerHardwareAcceleration(codecName: String): Boolean? {
    val name = codecName.lowercase()
    return when {
        name.startsWith("omx.google.") || name.startsWith("omx.ffmpeg.") ||
            name.startsWith("c2.android.") || name.startsWith("c2.google.") ||
            name.contains(".sw.") || name.startsWith("omx.sec.avc.sw.") ||
            name == "omx.qcom.video.decoder.hevcswvdec" -> false
        // Checked after the software list, so c2.android.av1.decoder is false while a name like
        // c2.xyz.av1.decoder is true.
        name.startsWith("omx.") || name.startsWith("c2.") -> true
        else -> null
    }
}

/**
 * Depth-first search that returns the first WebView found, counting the given view itself.
 */
private fun findTrailerWebView(view: View): WebView? = when {
    view is WebView -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findTrailerWebView(view.getChildAt(it)) }
    else -> null
}

private fun configureTrailerCodecFallback(playerView: View, avoidAv1: Boolean) {
    // Does nothing unless the probe decided to avoid AV1.
    if (!avoidAv1) return
    val installed = runCatching {
        // Without DOCUMENT_START_SCRIPT support, no WebView is searched and the filter counts as
        // not installed.
        val webView = if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) findTrailerWebView(playerView) else null
        // The script runs at document start only on pages from the two YouTube origins, so the
        // player meets the wrapped codec checks before it picks a format; any failure counts as
        // not installed.
        webView?.let { WebViewCompat.addDocumentStartJavaScript(it, TRAILER_AV1_FALLBACK_SCRIPT, setOf("https://www.youtube.com", "https://www.youtube-nocookie.com")); true } ?: false
    }.getOrDefault(false)
    Log.i("TrailerCodec", if (installed) "Filtro AV1 instalado no trailer" else "WebView sem filtro; trailer usa padrão")
}
