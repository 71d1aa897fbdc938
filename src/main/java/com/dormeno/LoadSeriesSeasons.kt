package com.dormeno

import android.util.Log
import androidx.compose.runtime.MutableState
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.SeriesShow

/**
 * Garante que a [show] tenha temporadas/episódios carregados, chamando
 * [ActivationFlowController.loadSeriesInfo] quando ela ainda não tem
 * temporadas, e substitui a série correspondente em [xtreamSeriesShows]
 * pelo resultado.
 *
 * Em caso de falha, loga um aviso e mantém a série original.
 */
internal suspend fun loadSeriesSeasons(
    activationFlowController: ActivationFlowController,
    show: SeriesShow,
    xtreamSeriesShows: MutableState<List<SeriesShow>>,
) {
    // A show with seasons counts as loaded and is never refetched.
    if (show.seasons.isNotEmpty()) return
    val loaded = try {
        activationFlowController.loadSeriesInfo(show) ?: show
    } catch (error: Exception) {
        Log.w("PlayerAppNavHost", "Falha ao carregar temporadas/episodios da serie \"${show.title}\"", error)
        show
    }
    // On failure or an empty result the list is left as is, so a later call tries again.
    if (loaded.seasons.isNotEmpty()) {
        // Matched by key; if the show is no longer listed, nothing is added.
        xtreamSeriesShows.value = xtreamSeriesShows.value.map { if (it.key == loaded.key) loaded else it }
    }
}
