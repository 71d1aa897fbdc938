package com.dormeno

import android.util.Log
import androidx.compose.runtime.MutableState
import com.dormeno.epg.Programme
import com.dormeno.parser.Channel
import com.dormeno.player.ActivationFlowController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the short EPG of [channel] once, in the background, into [programmesByChannelUrl] under the
 * channel's url. A channel already in the map is not asked again; a failed load leaves it out, so
 * a later call retries.
 */
internal fun ensureProgrammesLoaded(
    activationFlowController: ActivationFlowController,
    coroutineScope: CoroutineScope,
    programmesByChannelUrl: MutableState<Map<String, List<Programme>>>,
    channel: Channel,
) {
    if (channel.url in programmesByChannelUrl.value) return
    coroutineScope.launch {
        val programmes = try {
            activationFlowController.loadShortEpg(channel)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("PlayerAppNavHost", "Falha ao carregar a programação de ${channel.name}", e)
            return@launch
        }
        programmesByChannelUrl.value = programmesByChannelUrl.value + (channel.url to programmes)
    }
}
