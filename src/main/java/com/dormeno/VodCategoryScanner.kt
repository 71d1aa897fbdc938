package com.dormeno

import android.util.Log
import androidx.compose.runtime.MutableState
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.VodItem
import com.dormeno.player.VodType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Varre as categorias genericas de [classification] ainda nao carregadas, classifica o VOD de
 * cada uma e publica os achados em lotes pra UI. Ao terminar (ou falhar), marca a varredura como
 * concluida em `vodGenericScanDoneState`; cancelada, nao.
 */
internal class VodCategoryScanner(
    private val classification: VodCategoryClassification,
    private val loadedVodCategories: MutableSet<String>,
    private val activationFlowController: ActivationFlowController,
    private val vodCategoryItemsState: MutableState<List<VodItem>>,
    private val vodMovieCategoriesState: MutableState<List<String>>,
    private val vodSeriesCategoriesState: MutableState<List<String>>,
    private val vodGenericScanDoneState: MutableState<Boolean>,
) {
    /** Varre (uma vez por categoria ainda nao carregada) a lista de genericas do [classification] atual. */
    suspend operator fun invoke() {
        try {
            val current = classification.genericCategories
            val buffer = mutableListOf<VodItem>()
            val movieReveal = mutableListOf<String>()
            val seriesReveal = mutableListOf<String>()
            var lastPublishAt = System.currentTimeMillis()
            for (category in current) {
                // add returns false for a category already present, so each category is scanned
                // once. It is marked before the lookup, so a category that fails is not retried by
                // a later scan.
                if (!loadedVodCategories.add(category)) continue
                val found =
                    try {
                        withContext(Dispatchers.Default) {
                            CategoryVodLookup(activationFlowController, category).invoke()
                        }
                    } catch (error: CancellationException) {
                        // A cancelled scan is no failure: the category is left for the next scan.
                        loadedVodCategories.remove(category)
                        throw error
                    } catch (error: Exception) {
                        Log.w(
                            "PlayerAppNavHost",
                            "Falha ao varrer categoria \"$category\" em busca de VOD escondido",
                            error,
                        )
                        // A failing category counts as empty, and the scan goes on with the rest.
                        emptyList()
                    }
                if (found.isEmpty()) continue
                buffer.addAll(found)
                if (found.any { it.type == VodType.MOVIE }) movieReveal += category
                if (found.any { it.type == VodType.SERIES }) seriesReveal += category
                val now = System.currentTimeMillis()
                // Publica quando o lote chega a 400 itens ou passou 1s desde a ultima publicacao.
                if (buffer.size >= 400 || now - lastPublishAt >= 1_000L) {
                    publicarLote(buffer, movieReveal, seriesReveal)
                    // The timer restarts only on a publish, so the 1s window counts from the last
                    // batch sent.
                    lastPublishAt = now
                }
            }
            // This flushes the remainder after the loop. publicarLote returns at once when all
            // three buffers are empty.
            publicarLote(buffer, movieReveal, seriesReveal)
        } finally {
            // This runs in finally, so the done flag is set even when the scan throws; a cancelled
            // scan is not done, so the next load scans the categories left.
            if (currentCoroutineContext().isActive) vodGenericScanDoneState.value = true
        }
    }

    /** Publica o lote acumulado (incl. revelacao de categorias novas) e limpa os buffers. */
    private fun publicarLote(
        buffer: MutableList<VodItem>,
        movieReveal: MutableList<String>,
        seriesReveal: MutableList<String>,
    ) {
        if (buffer.isEmpty() && movieReveal.isEmpty() && seriesReveal.isEmpty()) return
        if (buffer.isNotEmpty()) {
            // distinctBy keeps the first item per mediaId, so items already in state win. [A(1)] +
            // [A'(1), B(2)] gives [A(1), B(2)].
            val merged =
                (vodCategoryItemsState.value + buffer)
                    .distinctBy { it.mediaId }
            vodCategoryItemsState.value = merged
        }
        // A null list counts as empty and becomes a list once a new category is added.
        val newMovieCategories =
            movieReveal.filter { it !in vodMovieCategoriesState.value.orEmpty() }
        if (newMovieCategories.isNotEmpty()) {
            vodMovieCategoriesState.value =
                vodMovieCategoriesState.value.orEmpty() + newMovieCategories
        }
        val newSeriesCategories =
            seriesReveal.filter { it !in vodSeriesCategoriesState.value.orEmpty() }
        if (newSeriesCategories.isNotEmpty()) {
            vodSeriesCategoriesState.value =
                vodSeriesCategoriesState.value.orEmpty() + newSeriesCategories
        }
        // This clears the caller's lists so the next batch starts empty.
        buffer.clear()
        movieReveal.clear()
        seriesReveal.clear()
    }
}
