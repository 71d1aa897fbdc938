/*
 * Shows a series detail page: poster, a header with metadata, synopsis and actions, then a seasons
 * row and that season's episode list, arranged by screen width. On entry it picks a starting
 * episode from playback progress and puts focus on either the Continue button or that episode's
 * row. Focus requests are retried frame by frame, because lazy rows and pills only accept focus
 * once they are composed. Season and episode rows report focus back through shared maps, so the
 * retry loops know when to stop. Remote synopsis and trailer data are loaded once per show key and
 * fill the header when they arrive.
 */
package com.dormeno.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dormeno.data.XtreamInfoApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Último episódio com progresso ou assistido; senão o primeiro da menor temporada.
private fun defaultEpisode(show: SeriesShow, statusByMediaId: Map<String, PlaybackProgressEntity>): Episode {
    // Pairs each episode with its progress entry and drops episodes that have none; episodes of
    // every season are considered together.
    val candidates = show.seasons.values.flatten().mapNotNull { episode ->
        statusByMediaId[episode.mediaId]?.let { episode to it }
    }
    // An entry counts only if playback has started or the episode is watched, and the most
    // recently updated one wins. For example, A with position 0 and not watched at updatedAt 5,
    // and B watched at updatedAt 3, gives B. With no candidate it falls back to the first episode
    // of the lowest season number, which requires at least one season, and that season must be
    // non-empty, or min() or first() throws.
    return candidates
        .filter { (_, status) -> status.positionMs > 0 || status.watched }
        .maxByOrNull { (_, status) -> status.updatedAt }
        ?.first
        ?: show.seasons.getValue(show.seasons.keys.min()).first()
}

/**
 * Selection, synopsis and focus state are remembered per show.key, so opening another show resets
 * them all. Callers supply the progress map; the screen only reads it and reports choices through
 * the callbacks.
 */
@Composable
fun SeriesDetailScreen(
    show: SeriesShow,
    statusByMediaId: Map<String, PlaybackProgressEntity>,
    onEpisodeSelected: (Episode) -> Unit,
    synopsisApi: XtreamInfoApi? = null,
    onWatchTrailer: (String) -> Unit = {},
    isFavorite: Boolean = false,
    onToggleFavorite: () -> Unit = {},
) {
    // Set only by a season pill click. Once true, later progress updates no longer move the
    // selection away from what the user chose.
    var userInteracted by remember(show.key) { mutableStateOf(false) }

    // Outside the effects below, only the effect that reacts to progress changes reassigns
    // selectedEpisode. A season pill click changes only selectedSeason, so the Watch button keeps
    // playing the chosen episode.
    var selectedEpisode by remember(show.key) { mutableStateOf(defaultEpisode(show, statusByMediaId)) }
    // The season starts on the selected episode's season, so the episode list opens where that
    // episode lives.
    var selectedSeason by remember(show.key) { mutableStateOf(selectedEpisode.season) }
    val selectedEpisodeStatus = statusByMediaId[selectedEpisode.mediaId]
    // Resumable means started but not finished. This flag switches the button label and decides
    // whether the Continue button or an episode row gets initial focus.
    val hasResumableSelectedEpisode = selectedEpisodeStatus != null &&
        selectedEpisodeStatus.positionMs > 0 &&
        !selectedEpisodeStatus.watched
    var synopsis by remember(show.key) { mutableStateOf<String?>(null) }
    var trailerUrl by remember(show.key) { mutableStateOf<String?>(null) }
    var continueButtonFocused by remember(show.key) { mutableStateOf(false) }
    val continueButtonFocusRequester = remember(show.key) { FocusRequester() }
    val seasonPillFocusRequester = remember(show.key) { FocusRequester() }
    val episodeListState = rememberLazyListState()
    // Plain maps, not observable state, keyed by mediaId. They are rebuilt when the season
    // changes, so they only hold requesters for rows of the visible season.
    val episodeFocusRequesters = remember(selectedSeason) { mutableMapOf<String, FocusRequester>() }
    // Each row writes its focus flag here; the focus effect reads it to know that a request took
    // effect.
    val episodeFocusStates = remember(selectedSeason) { mutableMapOf<String, androidx.compose.runtime.MutableState<Boolean>>() }
    val episodeCoroutineScope = rememberCoroutineScope()
    // Held so a new Down press cancels an earlier season-pill focus loop that is still retrying.
    var pendingEpisodeFocusJob by remember { mutableStateOf<Job?>(null) }

    // Keyed on the progress map as well: remember(show.key) computes the default only once, so
    // this re-runs the choice when progress arrives or changes later, unless the user has already
    // picked a season.
    LaunchedEffect(show.key, statusByMediaId) {
        if (!userInteracted) {
            selectedEpisode = defaultEpisode(show, statusByMediaId)
            selectedSeason = selectedEpisode.season
        }
    }

    // Runs once per show and API instance. Fields are overwritten with null when there are no
    // details, which hides the synopsis and the trailer button.
    LaunchedEffect(show.key, synopsisApi) {
        // Só séries do Xtream têm detalhes remotos.
        val seriesId = show.key.takeIf { it.startsWith("xtream-series:") }?.substringAfter(':')
        val details = if (seriesId != null && synopsisApi != null) {
            // For "xtream-series:42", seriesId is "42". substringAfter takes the text after the
            // first colon. The selected episode's URL is read as it is when the effect starts.
            synopsisApi.getSeriesDetails(selectedEpisode.url, seriesId)
        } else {
            null
        }
        synopsis = details?.synopsis
        trailerUrl = details?.trailerUrl
    }

    // Restarts whenever the selection or its resumable state changes, moving focus to match. Each
    // restart cancels the previous loop.
    LaunchedEffect(show.key, selectedEpisode, hasResumableSelectedEpisode) {
        if (hasResumableSelectedEpisode) {
            // The lambda lets the helper check whether the button actually reports focus.
            continueButtonFocusRequester.requestFocusUntilConfirmed({ continueButtonFocused })
        } else {
            val episodes = show.seasons[selectedSeason].orEmpty()
            val selectedEpisodeIndex = episodes.indexOfFirst { it.mediaId == selectedEpisode.mediaId }
            // Returns when the selected episode is not in the shown season, since there is no row
            // to focus.
            if (selectedEpisodeIndex < 0) return@LaunchedEffect

            // Só rola a lista quando o episódio ainda não está visível.
            val visibleSelected = episodeListState.layoutInfo.visibleItemsInfo.any {
                it.index == selectedEpisodeIndex
            }
            if (!visibleSelected) {
                episodeListState.scrollToItem(selectedEpisodeIndex)
            }

            // Retries for up to 60 frames, which is about one second at 60 Hz. It stops as soon as
            // the row reports focus. A row that never composes simply exhausts the retries.
            repeat(60) {
                if (episodeFocusStates[selectedEpisode.mediaId]?.value == true) return@LaunchedEffect
                // The requester exists only after the row has been composed, because rows create
                // it with getOrPut; until then this is null and the loop just waits.
                val focusRequester = episodeFocusRequesters[selectedEpisode.mediaId]
                if (focusRequester != null) {
                    try {
                        focusRequester.requestFocus()
                    } catch (_: IllegalStateException) {
                        // O item pode chegar alguns frames depois do scroll.
                    }
                }
                // Suspends until the next frame, giving the lazy list time to compose the
                // scrolled-to item.
                withFrameNanos { }
            }
        }
    }

    DetailCoverBackdrop(show.logoUrl) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Layout tiers: below 700dp, one column; 700 to 1100dp inclusive, the tablet split; above
        // 1100dp, the fixed side column.
        val wide = maxWidth >= 700.dp
        val isTablet = maxWidth in 700.dp..1100.dp

        // Moves focus from the Continue button to the season pill of the selected season, the only
        // pill carrying seasonPillFocusRequester. requestFocus throws while that pill is not
        // attached, so it retries once per frame, up to 60 times.
        fun requestIntendedSeasonPillFocus() {
            pendingEpisodeFocusJob?.cancel()
            pendingEpisodeFocusJob = episodeCoroutineScope.launch {
                repeat(60) {
                    try {
                        seasonPillFocusRequester.requestFocus()
                        // Stops at the first request that does not throw.
                        return@launch
                    } catch (_: IllegalStateException) {
                        withFrameNanos { }
                    }
                }
            }
        }

        // These pieces are composable lambdas, so the same poster, header and episode panel can be
        // placed in all three layouts.
        val poster = @Composable {
            DetailPoster(show.logoUrl, Modifier.width(180.dp).height(272.dp))
        }

        val content = @Composable {
            DetailHeader(
                title = show.title,
                category = show.category,
                year = inferSeriesTitleYear(show.title),
                country = inferSeriesCountry(show.title),
                seasons = show.seasons.size,
                episodes = show.seasons.values.sumOf { it.size },
                synopsis = synopsis,
                actions = {
                    PrimaryButton(
                        label = if (hasResumableSelectedEpisode) "Continuar assistindo" else "Assistir",
                        onClick = { onEpisodeSelected(selectedEpisode) },
                        focusRequester = continueButtonFocusRequester,
                        onFocusChange = { continueButtonFocused = it },
                        onMoveDown = {
                            requestIntendedSeasonPillFocus()
                            true
                        },
                    )
                    FavoriteToggle(
                        favorite = isFavorite,
                        onToggle = onToggleFavorite,
                    )
                    trailerUrl?.let { url -> SecondaryButton("Assistir trailer", { onWatchTrailer(url) }) }
                },
            )
        }

        // compactEpisodes picks the tablet styling, with tighter padding and a smaller title.
        val episodes = @Composable { compactEpisodes: Boolean ->
            Column(Modifier.glassCard().padding(if (compactEpisodes) 16.dp else 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(
                    "Temporadas",
                    color = TextMuted,
                    style = if (compactEpisodes) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
                )
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keyed by season number, so pills keep their identity and focus when the list
                    // recomposes.
                    items(
                        show.seasons.keys.toList(),
                        key = { season -> season },
                    ) { season ->
                        SeasonPill(
                            season = season,
                            selected = season == selectedSeason,
                            onClick = {
                                userInteracted = true
                                selectedSeason = season
                            },
                            modifier = if (season == selectedSeason) Modifier.focusRequester(seasonPillFocusRequester) else Modifier,
                        )
                    }
                }
                // Shares episodeListState with the focus effect, which reads the visible items and
                // scrolls this list.
                LazyColumn(
                    state = episodeListState,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keyed by mediaId, the same key used for the focus maps, so the effect can
                    // find a row's requester and focus flag.
                    items(
                        show.seasons[selectedSeason].orEmpty(),
                        key = { episode -> episode.mediaId },
                    ) { episode ->
                        val requester = episodeFocusRequesters.getOrPut(episode.mediaId) { FocusRequester() }
                        val focusState = episodeFocusStates.getOrPut(episode.mediaId) { mutableStateOf(false) }
                        EpisodeRow(
                            episode = episode,
                            entity = statusByMediaId[episode.mediaId],
                            onClick = { onEpisodeSelected(episode) },
                            modifier = Modifier.focusRequester(requester),
                            onFocusChange = { focused -> focusState.value = focused },
                        )
                    }
                }
            }
        }

        if (wide) {
            Row(
                modifier = Modifier.fillMaxSize().padding(start=24.dp,top=24.dp,end = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(25.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Poster and content split the width equally. For example, at maxWidth 900dp: 900
                // − 73 = 827, / 2 = 413.5dp for each.
                if (isTablet) {
                    // Largura: margens de 24dp dos dois lados e espaço de 25dp entre colunas,
                    // limitada a 620dp.
                    val availableTabletContentWidth = this@BoxWithConstraints.maxWidth - 24.dp - 24.dp - 25.dp
                    val visibleContentWidth = (availableTabletContentWidth / 2f).coerceAtMost(620.dp)
                    DetailSidePoster(show.logoUrl, modifier = Modifier.width(visibleContentWidth))
                    Column(
                        modifier = Modifier.width(visibleContentWidth),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        content()
                        episodes(true)
                    }
                } else {
                    // Telas largas: coluna lateral de tamanho fixo.
                    Column(modifier = Modifier.width(210.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
                        poster()
                        Spacer(Modifier.height(20.dp))
                        // Singular label for exactly one season.
                        DetailFacts(if (show.seasons.size==1) "Temporada" else "Temporadas", show.seasons.size.toString())
                        DetailFacts("Episódios", show.seasons.values.sumOf { it.size }.toString())
                    }
                    // The content column takes all width left after the 210dp side column and the
                    // 25dp gap.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(20.dp)) { content(); episodes(false) }
                }
            }
        } else {
            // Telas estreitas: coluna única.
            Column(Modifier.fillMaxSize().padding(top=24.dp,start = 24.dp, end = 24.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
                poster(); content(); episodes(false)
            }
        }
    }
    }
}

@Composable
internal fun SeasonPill(season: Int, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Focus takes priority over selection in both the background and text colours below.
    var focused by remember { mutableStateOf(false) }
    Text(
        "Temporada $season",
        modifier.clip(RoundedCornerShape(9.dp))
            .background(
                when {
                    // The focused colour wins even for the selected season.
                    focused -> MaterialTheme.colorScheme.secondary
                    selected -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.surfaceVariant
                }
            )
            .testTag("series_detail_season_$season")
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = when {
            focused -> MaterialTheme.colorScheme.onSecondary
            selected -> MaterialTheme.colorScheme.onPrimary
            else -> MaterialTheme.colorScheme.onSurface
        },
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Focus is kept locally for the colours and also passed to onFocusChange, which the detail screen
 * uses to stop its focus retries.
 */
@Composable
internal fun EpisodeRow(episode: Episode, entity: PlaybackProgressEntity?, onClick: () -> Unit, modifier: Modifier = Modifier, onFocusChange: (Boolean) -> Unit = {}) {
    var focused by remember { mutableStateOf(false) }
    val watched = entity?.watched == true
    // A missing entry counts as position 0, so there is no resume line. A watched episode never
    // shows it, whatever its position.
    val showResume = !watched && (entity?.positionMs ?: 0L) > 0
    Row(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(
                if (focused) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.surface
            )
            .testTag("series_detail_episode_${episode.mediaId}")
            .onFocusChanged { focusState ->
                focused = focusState.isFocused
                // Forwards every focus change, including loss, so the parent's flag stays current.
                onFocusChange(focusState.isFocused)
            }
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(
                "Episódio ${episode.episodeNumber}",
                color = if (focused) MaterialTheme.colorScheme.onSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                episode.title,
                color = if (focused) MaterialTheme.colorScheme.onSecondary else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (showResume) {
                // When no summary text comes back, only the plain label is shown.
                val summary = entity?.let { formatProgressSummary(it.positionMs, it.durationMs) }
                Text(
                    if (summary != null) "Continuar assistindo · $summary" else "Continuar assistindo",
                    color = if (focused) MaterialTheme.colorScheme.onSecondary else MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // The icon and its content description both follow the watched flag, so screen readers get
        // the same state.
        Icon(
            imageVector = if (watched) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
            contentDescription = if (watched) "Assistido" else "Não assistido",
            tint = if (focused) MaterialTheme.colorScheme.onSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

// Secondary text on the detail backdrop.
private val TextMuted = Color(0xFFB3B9C4)

// Translucent rounded panel behind the seasons and episodes.
private fun Modifier.glassCard(): Modifier =
    clip(RoundedCornerShape(16.dp)).background(Color.White.copy(alpha = 0.08f))

// A four-digit year (19xx/20xx) in the title, e.g. "Show (2019)"; the last one wins.
private fun inferSeriesTitleYear(title: String): String? =
    Regex("""\b(?:19|20)\d{2}\b""").findAll(title).lastOrNull()?.value

// A two-letter country tag in brackets or parentheses, e.g. "[BR] Show" or "Show (US)".
private fun inferSeriesCountry(title: String): String? =
    Regex("""[\[(]([A-Z]{2})[\])]""").find(title)?.groupValues?.get(1)

/**
 * With no logo URL the box stays an empty rounded surface of the given size; the image is cropped
 * to fill it.
 */
@Composable
private fun DetailPoster(logoUrl: String?, modifier: Modifier) {
    Box(modifier.clip(RoundedCornerShape(12.dp)).background(MaterialTheme.colorScheme.surface)) {
        if (logoUrl != null) {
            AsyncImage(
                model = logoUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().testTag("series_detail_poster"),
            )
        }
    }
}

/**
 * Height follows width at 2:3. For example, a width of 413.5dp gives a height of 620.25dp.
 */
@Composable
private fun DetailSidePoster(logoUrl: String?, modifier: Modifier) {
    DetailPoster(logoUrl, modifier.aspectRatio(2f / 3f))
}

// Title, then category · year · country · seasons · episodes, the synopsis and the action buttons.
@Composable
private fun DetailHeader(
    title: String,
    category: String,
    year: String?,
    country: String?,
    seasons: Int,
    episodes: Int,
    synopsis: String?,
    actions: @Composable () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            title,
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onBackground,
            modifier = Modifier.testTag("series_detail_title"),
        )
        // listOfNotNull drops a missing year or country. Example: "Drama · 2019 · 2 temporadas ·
        // 20 episódios". Category is always included.
        Text(
            listOfNotNull(
                category,
                year,
                country,
                if (seasons == 1) "1 temporada" else "$seasons temporadas",
                if (episodes == 1) "1 episódio" else "$episodes episódios",
            ).joinToString(" · "),
            color = TextMuted,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Hidden until a synopsis arrives, and whenever there is none. It is cut to four lines
        // with an ellipsis.
        if (synopsis != null) {
            Text(
                synopsis,
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.testTag("series_detail_synopsis"),
            )
        }
        // Actions are laid out in a row, in the order the caller emits them.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            actions()
        }
    }
}

/**
 * A small label-over-value pair used in the wide side column.
 */
@Composable
private fun DetailFacts(label: String, value: String) {
    Column {
        Text(label, color = TextMuted, style = MaterialTheme.typography.labelMedium)
        Text(value, color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
    }
}

// The main action; Down hands focus on through onMoveDown, which says whether it took the key.
@Composable
private fun PrimaryButton(
    label: String,
    onClick: () -> Unit,
    focusRequester: FocusRequester,
    onFocusChange: (Boolean) -> Unit,
    onMoveDown: () -> Boolean,
) {
    // The handler consumes only a KeyDown of DirectionDown, and only when onMoveDown returns true.
    // Because of short-circuiting, onMoveDown is not called for other keys. KeyUp and other keys
    // pass through to default handling.
    ContinueButton(
        label = label,
        onClick = onClick,
        modifier = Modifier
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { event ->
                event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown && onMoveDown()
            },
        onFocusChange = onFocusChange,
    )
}

@Composable
private fun SecondaryButton(label: String, onClick: () -> Unit) {
    // Drives the colours from its own focus state, as SeasonPill does; padding comes after the
    // background, so it sits inside the coloured shape.
    var focused by remember { mutableStateOf(false) }
    Text(
        label,
        Modifier.clip(RoundedCornerShape(20.dp))
            .background(if (focused) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.surfaceVariant)
            .testTag("series_detail_trailer_button")
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        color = if (focused) MaterialTheme.colorScheme.onSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
    )
}

@Composable
private fun FavoriteToggle(favorite: Boolean, onToggle: () -> Unit) {
    // The icon and description reflect the current favorite flag; the toggle itself is left to the
    // caller's onToggle.
    DetailIconButton(
        icon = if (favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
        contentDescription = if (favorite) "Remover dos favoritos" else "Favoritar",
        testTag = "series_detail_favorite_button",
        onClick = onToggle,
    )
}
