package com.dormeno.player

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implementação de [ChannelPreviewPlayer] baseada em um [ExoPlayer] nativo, com watchdog de
 * reprodução travada, retentativas com backoff e fallback para o motor VLC ([VlcPlayerEngine]).
 */
class ExoChannelPreviewPlayer(
    context: Context,
    private val onFailureChanged: (Boolean) -> Unit = {}
) : ChannelPreviewPlayer {

    private val appContext = context.applicationContext
    // SupervisorJob keeps one failed child (retry, stability) from cancelling the watchdog. The
    // main dispatcher keeps every state change on one thread alongside the listener callbacks.
    private val watchdogScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var watchdogJob: Job? = null

    /**
     * Motor alternativo (VLC), usado quando o motor nativo falha ou trava neste stream.
     * Criado sob demanda na primeira escalada (ver [switchToVlc]).
     */
    private var vlcEngine: VlcPlayerEngine? = null

    /**
     * URLs que já precisaram escalar pro motor alternativo. [tune] consulta este conjunto:
     * sem `force`, um canal presente aqui toca direto pelo VLC.
     */
    private val knownVlcOnlyUrls = mutableSetOf<String>()

    /** URL do canal atualmente sintonizado, mantido para poder reconectar sozinho se a transmissão cair. */
    private var currentUrl: String? = null

    /** `true` quando a prévia foi desativada de propósito via [setActive]. */
    private var deliberatelyInactive = false

    /** `true` entre [pauseForBackground] e [resumeFromBackground]. */
    private var pausedForBackground = false

    /** Evita agendar várias retentativas ao mesmo tempo. */
    private var retryJob: Job? = null

    /** Contagem de tentativas de reconexão automática, para o atraso crescer (backoff). */
    private var retryAttempt = 0

    /**
     * Janela de estabilidade que precisa decorrer após um sinal de sucesso antes de [retryAttempt]
     * ser zerado, para que uma origem que cai logo depois de voltar ainda faça o backoff crescer.
     * Cancelada por qualquer nova falha ou troca de motor.
     */
    private var stabilityJob: Job? = null

    /**
     * Escuta o motor nativo: erro escala pro VLC, reprodução confirma sucesso, primeiro quadro
     * tira o indicador de carregamento e fim de stream (canal ao vivo) conta como falha.
     */
    private val playerListener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            Log.w(
                TAG,
                "Falha no motor nativo (${error.errorCodeName}), tentando motor alternativo",
                error
            )
            switchToVlc("erro no motor nativo: ${error.errorCodeName}")
        }
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Only the transition into playing counts as success. Pausing never reports a failure.
            if (isPlaying) handleFailure(false) // sinal de sucesso (ver [stabilityJob])
        }
        override fun onRenderedFirstFrame() {
            isPreparing = false // a imagem começou a rodar, tira o indicador "carregando"
        }
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_ENDED -> {
                    // O stream "acabou", mas um canal ao vivo não tem fim: manda reconectar em vez
                    // de ficar parado na última imagem.
                    Log.w(TAG, "EOS na prévia (canal ao vivo) -- provável corte periódico da origem, tentando reconectar")
                    // For a live channel, end of stream goes straight to the retry path rather
                    // than to VLC. The native engine gets the next attempt through a forced tune.
                    handleFailure(true)
                }
            }
        }
    }

    init {
        watchdogJob = watchdogScope.launch {
            var lastVideoRendered: Int? = null
            var lastAdvancedPositionMs = 0L
            var hasWatchdogSnapshot = false
            var vlcStuckTicks = 0
            var videoStuckTicks = 0 // contagem de verificações seguidas em que o vídeo não evoluiu
            var positionStuckTicks = 0
            // Momento em que o player nativo entrou em STATE_BUFFERING, -1L = fora de buffering.
            var bufferingStartMs = -1L
            while (true) {
                // This delay must stay ahead of any read of player. The player property is
                // initialised after this init block, and on Main.immediate the launch runs inline
                // until its first suspension.
                delay(PREVIEW_STALL_CHECK_INTERVAL_MS) // intervalo entre verificações; a primeira também cobre o carregamento inicial
                try {
                    if (usingVlc) {
                        // A deliberate stop must not count as stuck. Otherwise every background
                        // pause would trigger a reconnect after about 9 s.
                        if (pausedForBackground || deliberatelyInactive) {
                            // Parada pedida (segundo plano ou desativada): não é travamento, não reconecta.
                            vlcStuckTicks = 0
                        } else {
                            // O VLC não expõe contador de quadros: exige que esteja tocando e com
                            // saída de vídeo anexada.
                            val engine = vlcEngine
                            if (engine != null && engine.isPlaying() && vlcHasVideoOutput) {
                                vlcStuckTicks = 0
                            } else {
                                vlcStuckTicks++
                                if (vlcStuckTicks >= PREVIEW_STALL_THRESHOLD_CHECKS) {
                                    vlcStuckTicks = 0
                                    Log.w(TAG, "Motor VLC travado (sem vídeo/parado), pedindo nova tentativa")
                                    handleFailure(true)
                                }
                            }
                        }
                        continue
                    }
                    vlcStuckTicks = 0
                    // Motor nativo (ExoPlayer): a primeira passada só tira a referência de posição e quadros.
                    if (!hasWatchdogSnapshot) {
                        lastAdvancedPositionMs = player.currentPosition
                        lastVideoRendered = player.videoDecoderCounters?.renderedOutputBufferCount
                        hasWatchdogSnapshot = true
                        continue
                    }
                    var playbackStuck = false
                    val playbackState = player.playbackState
                    // A paused preview (setActive(false)) or one still buffering is not judged by
                    // position or frames. Only READY with playWhenReady is.
                    val playingAttempted = player.playWhenReady && playbackState == Player.STATE_READY
                    val currentPositionMs = player.currentPosition
                    if (playingAttempted) {
                        // The check uses `<=`, so a position that jumps backwards also counts as
                        // stuck, not only a frozen one.
                        if (currentPositionMs <= lastAdvancedPositionMs) {
                            positionStuckTicks++
                            if (positionStuckTicks == 1) {
                                // The loading indicator appears on the first stalled tick, well
                                // before the third tick escalates, and is cleared once the
                                // position moves again.
                                isPreparing = true
                            }
                            if (positionStuckTicks >= PREVIEW_STALL_THRESHOLD_CHECKS) {
                                playbackStuck = true
                                // This resets on trigger so that, if the escalation returns early
                                // (for example, already on VLC), the next stall needs three fresh
                                // ticks.
                                positionStuckTicks = 0
                            }
                        } else {
                            if (positionStuckTicks > 0) {
                                isPreparing = false
                            }
                            positionStuckTicks = 0
                        }
                    } else {
                        positionStuckTicks = 0
                    }
                    // This is updated on every tick, so it holds the last observed position rather
                    // than the last one that advanced.
                    lastAdvancedPositionMs = currentPositionMs
                    val counters = player.videoDecoderCounters
                    if (!playingAttempted) {
                        videoStuckTicks = 0
                    } else if (counters != null) {
                        val rendered = counters.renderedOutputBufferCount
                        // lastVideoRendered is null when the decoder had no counters at snapshot
                        // time, so that tick only records a baseline.
                        if (lastVideoRendered != null && rendered == lastVideoRendered) {
                            videoStuckTicks++
                            if (videoStuckTicks == 1) {
                                isPreparing = true
                            }
                            if (videoStuckTicks >= PREVIEW_STALL_THRESHOLD_CHECKS) {
                                playbackStuck = true
                            }
                        } else {
                            if (videoStuckTicks > 0) {
                                isPreparing = false
                            }
                            videoStuckTicks = 0
                        }
                        lastVideoRendered = rendered
                        // This reset comes after playbackStuck was set, so the counter starts from
                        // zero following an escalation.
                        if (videoStuckTicks >= PREVIEW_STALL_THRESHOLD_CHECKS) {
                            videoStuckTicks = 0
                        }
                    }
                    if (playbackStuck) {
                        // Posição ou quadros renderizados parados por 3 verificações seguidas com o player tocando.
                        switchToVlc("video travado (audio tocando, frames de video pararam)")
                    } else if (player.playWhenReady && playbackState == Player.STATE_BUFFERING) {
                        if (bufferingStartMs < 0) {
                            bufferingStartMs = System.currentTimeMillis()
                        } else if (System.currentTimeMillis() - bufferingStartMs >= PREVIEW_BUFFERING_STALL_THRESHOLD_MS) {
                            bufferingStartMs = -1L
                            switchToVlc("buffering indefinido (nem audio nem video decodificam)")
                        }
                    } else {
                        bufferingStartMs = -1L
                    }
                } catch (e: Throwable) {
                    // Um erro pontual não pode derrubar o watchdog.
                    Log.w(TAG, "Falha pontual no watchdog da previa, continuando", e)
                }
            }
        }
    }

    var player by mutableStateOf(createNativePlayer())
        private set

    /**
     * `true` enquanto o canal atual está no motor alternativo ([vlcEngine]) em vez do nativo
     * ([player]); observável pelo Compose.
     */
    override var usingVlc by mutableStateOf(false)
        private set

    /**
     * `true` enquanto o canal está carregando ou reconectando, até o primeiro quadro de vídeo
     * aparecer.
     */
    override var isPreparing by mutableStateOf(false)
        private set

    /**
     * Mostrado na sobreposição quando as tentativas de religar falharam, a partir da 3ª
     * tentativa. A reconexão automática continua agendada por trás.
     */
    override var unavailable by mutableStateOf(false)
        private set

    /**
     * Repassa a [onFailureChanged] o estado de falha. Em falha agenda reconexão e, a partir da
     * 3ª tentativa, marca [unavailable]; em sucesso cancela a reconexão pendente e inicia a
     * janela de estabilidade.
     */
    private fun handleFailure(failed: Boolean) {
        onFailureChanged(failed)
        if (failed) {
            stabilityJob?.cancel() // nova falha derruba qualquer janela de estabilidade pendente
            isPreparing = false
            scheduleRetry()
            // sinaliza indisponível a partir da 3ª tentativa
            unavailable = retryAttempt >= UNAVAILABLE_AFTER_ATTEMPTS
        } else {
            // Sucesso: o backoff só é zerado depois da janela de estabilidade ([stabilityJob]).
            retryJob?.cancel()
            unavailable = false
            val stable = stabilityJob
            // Repeated success signals, such as isPlaying toggling, must not push the reset
            // further out. Only the first signal after a failure starts the window.
            if (stable != null && stable.isActive) return // já existe uma janela corrente; não reinicia
            Log.w(
                TAG,
                "Sinal de sucesso recebido (retryAttempt=$retryAttempt), " +
                    "aguardando ${PREVIEW_RETRY_STABILITY_MS}ms de estabilidade antes de zerar"
            )
            stabilityJob = watchdogScope.launch {
                delay(PREVIEW_RETRY_STABILITY_MS)
                Log.w(
                    TAG,
                    "Estabilidade confirmada, zerando retryAttempt (estava em $retryAttempt)"
                )
                // This only runs if no failure or engine switch cancels the job within the window.
                // Otherwise the backoff keeps its count.
                retryAttempt = 0
            }
        }
    }

    /**
     * Agenda uma nova tentativa de reconexão com atraso crescente (backoff). Não faz nada sem
     * canal ou se já há uma agendada. A partir da 4ª tentativa recria os players antes de
     * sintonizar de novo.
     */
    private fun scheduleRetry() {
        val url = currentUrl ?: return
        // While a retry is pending, further failures neither reschedule it nor increase the
        // attempt count.
        if (retryJob?.isActive == true) return
        val delayMs = PREVIEW_RETRY_BACKOFF_MS
            .getOrElse(retryAttempt) { PREVIEW_RETRY_BACKOFF_FALLBACK_MS }
        // The pre-increment inside this log message is the only place retryAttempt grows. The
        // delay is picked before the increment, so attempt 0 uses the first backoff entry and
        // indexes past the table use the fallback.
        Log.w(TAG, "Os dois motores falharam, tentando de novo em ${delayMs}ms (tentativa=${++retryAttempt})")
        retryJob = watchdogScope.launch {
            delay(delayMs)
            // Só volta a conectar se continuar sendo o mesmo canal e se o painel ainda estiver ativo
            // (nem o usuário trocou de canal, nem pausou a prévia, durante a espera).
            if (currentUrl == url && !deliberatelyInactive && !pausedForBackground) {
                // The counter was already incremented when this retry was scheduled, so the
                // rebuild starts with the fourth consecutive retry.
                if (retryAttempt >= HARD_RESET_THRESHOLD) {
                    rebuildNativePlayer()
                }
                // reconexão forçada dá nova chance ao motor nativo
                knownVlcOnlyUrls.remove(url)
                // resetBackoff is false so the counter keeps growing across automatic retries.
                // Only a success that lasts through the stability window, a URL change or a user
                // retry clears it.
                tune(url, force = true, resetBackoff = false)
            }
        }
    }

    private fun createNativePlayer(): ExoPlayer {
        val created = buildExoPlayer(appContext)
        created.addListener(playerListener)
        return created
    }

    /**
     * Recria do zero o player nativo e descarta o motor VLC, usado quando as reconexões seguem
     * falhando.
     */
    private fun rebuildNativePlayer() {
        Log.w(TAG, "Decoder preso demais (>=4 tentativas seguidas sem sucesso), recriando os players (nativo e VLC) do zero")
        // The listener is detached before release so the old instance cannot report errors or end
        // of stream into this object.
        player.removeListener(playerListener)
        player.release()
        player = createNativePlayer()
        vlcEngine?.release()
        vlcEngine = null
        // The new VLC engine will be created on the next escalation, and its output flag must
        // start false until it reports video.
        vlcHasVideoOutput = false
    }

    /** Motor VLC atual, ou `null` se ainda não foi criado. */
    val currentVlcEngine: VlcPlayerEngine?
        get() = vlcEngine

    val currentPlayingUrl: String?
        get() = currentUrl

    /** `true` quando o motor VLC informou que tem saída de vídeo. */
    private var vlcHasVideoOutput = false

    /** Devolve o motor alternativo, inicializando sob demanda na primeira chamada. Ver [vlcEngine]. */
    private fun ensureVlcEngine(): VlcPlayerEngine? {
        vlcEngine?.let { return it }
        return try {
            VlcPlayerEngine(
                appContext,
                ::handleFailure,
                { hasOutputNow ->
                    vlcHasVideoOutput = hasOutputNow
                    if (hasOutputNow) isPreparing = false
                }
            ).also { vlcEngine = it }
        } catch (t: Throwable) {
            // Sem motor alternativo neste aparelho: cai no fluxo de reconexão padrão em vez de
            // derrubar o app.
            Log.w(TAG, "Falha ao inicializar o motor VLC, sem fallback disponivel neste aparelho", t)
            // This takes the normal retry path, so callers get null and must not switch usingVlc.
            handleFailure(true)
            null
        }
    }

    /**
     * Escala o canal atual do motor nativo ([player]) pro alternativo ([vlcEngine]) e lembra a
     * URL em [knownVlcOnlyUrls]. Se o VLC também falhar, o ciclo continua por [scheduleRetry].
     */
    private fun switchToVlc(reason: String) {
        if (pausedForBackground || deliberatelyInactive) return // saiu da tela, nada pra reconectar
        val url = currentUrl ?: return
        // Without this guard, a second stall report while on VLC would restart the same stream and
        // reset its video-output flag.
        if (usingVlc) return // já está no VLC
        val engine = ensureVlcEngine() ?: return // a falha já foi tratada em ensureVlcEngine()
        knownVlcOnlyUrls.add(url)
        Log.w(TAG, "Escalando pro motor VLC (fallback): $reason")
        // Cancelling here means a success seen just before the escalation cannot clear the backoff
        // for the new engine.
        stabilityJob?.cancel() // troca de motor de reprodução não prova estabilidade pro canal
        // libera o motor nativo antes de tocar no VLC
        player.stop()
        usingVlc = true
        vlcHasVideoOutput = false
        isPreparing = true
        engine.play(url)
    }

    /** Sintoniza o canal; o backoff só é zerado quando a URL muda. */
    override fun play(url: String) {
        // Calling play again with the same URL keeps the current retry count and any VLC fallback
        // for it.
        tune(url, force = false, resetBackoff = url != currentUrl)
    }

    /**
     * Nova tentativa pedida pelo usuário: esquece o fallback deste canal, zera o backoff e
     * força a reconexão pelo motor nativo.
     */
    override fun retry() {
        val url = currentUrl ?: return
        Log.w(TAG, "Nova tentativa pedida pelo usuário")
        knownVlcOnlyUrls.remove(url)
        tune(url, force = true, resetBackoff = true)
    }

    /**
     * Ponto único de sintonia. Com [force], ignora [knownVlcOnlyUrls] e recarrega mesmo que o
     * item atual seja a mesma URL; com [resetBackoff], zera as tentativas e o aviso de
     * indisponível.
     */
    private fun tune(url: String, force: Boolean, resetBackoff: Boolean) {
        deliberatelyInactive = false
        if (resetBackoff) {
            // recomeça a contagem de tentativas e limpa o aviso de falha
            retryJob?.cancel()
            retryAttempt = 0
            onFailureChanged(false)
            unavailable = false
        }
        currentUrl = url
        if (!force && url in knownVlcOnlyUrls) {
            // canal que já precisou do VLC vai direto pra ele
            val engine = ensureVlcEngine() ?: return
            player.stop()
            usingVlc = true
            vlcHasVideoOutput = false
            isPreparing = true
            engine.play(url)
        } else {
            // Switching back to the native engine stops VLC so both engines never play the channel
            // at once.
            if (usingVlc) {
                usingVlc = false
                vlcEngine?.stop()
            }
            val target = Uri.parse(url)
            if (!force) {
                val sameUrl = player.currentMediaItem?.localConfiguration?.uri == target
                // This is a no-op only when the item is the same URL and not IDLE. A stopped or
                // failed player is prepared again.
                if (sameUrl && player.playbackState != Player.STATE_IDLE) return
            }
            isPreparing = true
            player.setMediaItem(MediaItem.fromUri(target))
            player.prepare()
            player.playWhenReady = true
        }
    }

    override fun release() {
        watchdogJob?.cancel()
        retryJob?.cancel()
        player.release()
        vlcEngine?.release()
    }

    /**
     * Para os dois motores quando o app vai pro segundo plano, sem reconexões até
     * [resumeFromBackground].
     */
    override fun pauseForBackground() {
        // With no channel, pausedForBackground stays false, so the matching resume also returns
        // immediately.
        if (currentUrl == null) return
        PlayerDiagnosticsLog.log("preview-lifecycle", "pauseForBackground, usingVlc=$usingVlc")
        pausedForBackground = true
        retryJob?.cancel()
        // This sets deliberatelyInactive as well, which keeps pending retries and escalations from
        // reconnecting during the pause.
        setActive(false)
        player.stop()
        vlcEngine?.stop()
    }

    override fun resumeFromBackground() {
        if (!pausedForBackground) return
        pausedForBackground = false
        // Resume always restarts playback, even if the preview had been deactivated before going
        // to the background.
        deliberatelyInactive = false
        val url = currentUrl ?: return
        PlayerDiagnosticsLog.log("preview-lifecycle", "resumeFromBackground, reconectando usingVlc=$usingVlc")
        // reconecta do zero no motor que estava em uso
        isPreparing = true
        if (!usingVlc) {
            player.setMediaItem(MediaItem.fromUri(Uri.parse(url)))
            player.prepare()
            player.playWhenReady = true
        } else {
            vlcHasVideoOutput = false
            vlcEngine?.play(url)
        }
    }

    override fun setActive(active: Boolean) {
        deliberatelyInactive = !active
        if (usingVlc) {
            // o VLC é pausado/retomado em vez de recriado
            vlcEngine?.let { if (active) it.resume() else it.pause() }
            return
        }
        // On the native engine only playWhenReady changes. The watchdog then treats the player as
        // not attempting playback, so it won't escalate.
        player.playWhenReady = active
    }

    private companion object {
        const val TAG = "ChannelPreviewPlayer"

        /**
         * Quanto tempo a reprodução precisa seguir estável (sem novo sinal de falha) depois de um
         * sinal de sucesso antes de [retryAttempt] ser de fato zerado. Garante que um ciclo
         * rápido de "um quadro só e cai de novo" ainda faça o backoff crescer (ver [stabilityJob]).
         */
        private const val PREVIEW_RETRY_STABILITY_MS = 5_000L
    }
}
