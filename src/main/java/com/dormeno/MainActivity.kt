/*
 * Builds the app's network, database and preference objects lazily on first use, shows the Compose
 * app, and runs picture-in-picture for the player screens. Retrofit and the activation flow share
 * one OkHttp client, and its interceptor reads deviceTokenProvider at request time. That field is
 * set only when activationFlowController is first touched. The player reports through
 * registerPipMediaHandlers and onPipMediaStateChanged. Leaving the app on a player route builds
 * the window's params from the last reported state, and taps on the window's buttons come back as
 * broadcasts that pipActionReceiver forwards to the registered handlers.
 */
package com.dormeno

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.room.Room
import com.dormeno.cast.DeviceType
import com.dormeno.cast.RealDeviceTypeDetector
import com.dormeno.cast.RealUiModeSource
import com.dormeno.data.ActivationApi
import com.dormeno.data.ActivationRepository
import com.dormeno.data.AnnouncementApi
import com.dormeno.data.AppDatabase
import com.dormeno.data.AppVersionApi
import com.dormeno.data.DeviceAuthInterceptor
import com.dormeno.data.DevicePlaylistApi
import com.dormeno.data.DeviceTokenApi
import com.dormeno.data.DeviceTokenProvider
import com.dormeno.data.HttpPlaylistContentFetcher
import com.dormeno.data.HttpXtreamInfoApi
import com.dormeno.data.PlaylistApi
import com.dormeno.data.SharedPreferencesActivationCacheStorage
import com.dormeno.data.SharedPreferencesDeviceCredentialsStorage
import com.dormeno.data.SharedPreferencesLastChannelCategoryStore
import com.dormeno.data.SharedPreferencesLastMainDestinationStore
import com.dormeno.data.SharedPreferencesLastWatchedUrlStore
import com.dormeno.data.SharedPreferencesPlayerZoomPreferenceStore
import com.dormeno.data.SharedPreferencesUpdateSnoozeStore
import com.dormeno.devicekey.DeviceKeyProvider
import com.dormeno.devicekey.MacAddressReader
import com.dormeno.devicekey.RealAndroidIdSource
import com.dormeno.devicekey.RealNetworkInterfaceSource
import com.dormeno.devicekey.SharedPreferencesKeyStorage
import com.dormeno.player.ActivationFlowController
import com.dormeno.player.GoogleCastController
import com.dormeno.player.PipMediaHandlers
import com.dormeno.player.PipMediaState
import com.dormeno.player.PlaybackProgressRepository
import com.dormeno.player.PlayerDiagnosticsLog
import com.dormeno.ui.theme.PlayerAppTheme
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * These action strings tie each PendingIntent built in pipAction to the IntentFilter in onCreate
 * and the when in pipActionReceiver, so all three places must use the same value.
 */
private const val ACTION_PIP_PLAY_PAUSE = "com.dormeno.ACTION_PIP_PLAY_PAUSE"
private const val ACTION_PIP_SEEK_BACK = "com.dormeno.ACTION_PIP_SEEK_BACK"
private const val ACTION_PIP_SEEK_FORWARD = "com.dormeno.ACTION_PIP_SEEK_FORWARD"
private const val BACKEND_BASE_URL = "https://api.mediabackend.example/"
/**
 * Each remote action has its own request code, so its PendingIntent stays a separate entry and
 * never replaces another one.
 */
private const val PIP_PLAY_PAUSE_REQUEST_CODE = 1001
private const val PIP_SEEK_BACK_REQUEST_CODE = 1002
private const val PIP_SEEK_FORWARD_REQUEST_CODE = 1003
/**
 * This window shape is used both when picture-in-picture is entered and when its params are
 * refreshed.
 */
private val PIP_ASPECT_RATIO = Rational(16, 9)

/** System property that points the backend at another base url (a local stand-in); unset, [BACKEND_BASE_URL] stands. */
private const val BACKEND_URL_PROPERTY = "dormeno.backend"

/** Routes that play full screen; leaving the app on one of them shrinks it to picture-in-picture. */
private val PIP_ROUTES = setOf("player/{url}", "vod-player/{mediaId}/{url}")

/**
 * The launcher Activity: builds the app's objects once, shows [PlayerAppBaseLayout] and owns
 * picture-in-picture (entering it, its remote actions and the receiver that forwards them to the
 * player that registered its [PipMediaHandlers]).
 */
class MainActivity : ComponentActivity() {
    // The property is read once, when the activity is constructed. Endpoint paths begin with '/',
    // so Retrofit resolves them against the host root and drops any path in this base URL.
    // Retrofit also requires the base URL to end in '/'.
    private val backendBaseUrl = System.getProperty(BACKEND_URL_PROPERTY) ?: BACKEND_BASE_URL

    // No attestation key is configured: bootstrap calls go out unsigned.
    private var deviceTokenProvider: DeviceTokenProvider? = null
    // The interceptor gets a lambda rather than the value, so it sees deviceTokenProvider once
    // activationFlowController assigns it. Requests made before that first access see null.
    private val okHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor(DeviceAuthInterceptor({ deviceTokenProvider }, "")).build()
    }
    private val retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(backendBaseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
    // Each activity instance opens its own Room database on first use. On a schema change with no
    // migration, Room drops and rebuilds the database rather than failing, so the channel cache
    // and playback progress are lost.
    internal val database by lazy {
        Room.databaseBuilder(applicationContext, AppDatabase::class.java, DATABASE_NAME)
            .fallbackToDestructiveMigration(true)
            .build()
    }
    // Building this sets deviceTokenProvider as a side effect, so it must be touched before any
    // request that needs a device token. The token provider and the repository share the same key
    // provider and MAC reader instances.
    internal val activationFlowController by lazy {
        val deviceKeyProvider = DeviceKeyProvider(SharedPreferencesKeyStorage(this), RealAndroidIdSource(this))
        val macAddressReader = MacAddressReader(RealNetworkInterfaceSource(), RealAndroidIdSource(this))
        deviceTokenProvider = DeviceTokenProvider(
            retrofit.create(DeviceTokenApi::class.java),
            SharedPreferencesDeviceCredentialsStorage(this),
            deviceKeyProvider::getOrCreate,
            { macAddressReader.read() ?: "" },
        )
        val activationRepository = ActivationRepository(
            retrofit.create(ActivationApi::class.java),
            deviceKeyProvider,
            macAddressReader,
            retrofit.create(DevicePlaylistApi::class.java),
            database.channelCacheDao(),
            SharedPreferencesActivationCacheStorage(this),
        )
        ActivationFlowController(activationRepository, retrofit.create(PlaylistApi::class.java), HttpPlaylistContentFetcher())
    }
    internal val appVersionApi: AppVersionApi by lazy { retrofit.create(AppVersionApi::class.java) }
    internal val announcementApi: AnnouncementApi by lazy { retrofit.create(AnnouncementApi::class.java) }
    internal val progressRepository by lazy { PlaybackProgressRepository(database.playbackProgressDao()) }
    internal val xtreamInfoApi by lazy { HttpXtreamInfoApi() }
    internal val lastMainDestinationStore by lazy { SharedPreferencesLastMainDestinationStore(this) }
    internal val lastChannelCategoryStore by lazy { SharedPreferencesLastChannelCategoryStore(this) }
    internal val lastWatchedUrlStore by lazy { SharedPreferencesLastWatchedUrlStore(this) }
    internal val playerZoomPreferenceStore by lazy { SharedPreferencesPlayerZoomPreferenceStore(this) }
    internal val updateSnoozeStore by lazy { SharedPreferencesUpdateSnoozeStore(this) }
    // The device type is detected once per activity instance from the UI mode: a television mode
    // gives TV, and any other mode gives PHONE.
    internal val deviceType: DeviceType by lazy { RealDeviceTypeDetector(RealUiModeSource(this)).detect() }
    // The controller is taken from the Application, so one instance outlives activity recreation.
    internal val castController: GoogleCastController by lazy { (application as PlayerAppApplication).castController }

    /** Read by the graph; written when the system enters or leaves picture-in-picture. */
    internal val pictureInPictureMode = mutableStateOf(false)
    /** The route on screen, so leaving the app knows whether a player is showing. */
    internal var currentRoute: String? = null
    // The player sets and clears this through registerPipMediaHandlers. While it is null,
    // pipActionReceiver drops every remote-action broadcast.
    private var pipMediaHandlers: PipMediaHandlers? = null
    // This holds the last state the player reported. Until then it is null, and
    // pictureInPictureParams treats null like a live stream that is playing.
    private var pipMediaState: PipMediaState? = null

    // The state is always stored, but the window is refreshed only while in picture-in-picture.
    // Otherwise the stored state is used the next time onUserLeaveHint builds params.
    internal val onPipMediaStateChanged: (PipMediaState) -> Unit = { state ->
        pipMediaState = state
        // The window's actions follow the player: play or pause, and seeks only for VOD.
        if (isInPictureInPictureMode) setPictureInPictureParams(pictureInPictureParams())
    }
    internal val registerPipMediaHandlers: (PipMediaHandlers?) -> Unit = { handlers -> pipMediaHandlers = handlers }

    // The receiver turns remote-action broadcasts back into player calls. Both seek handlers are
    // nullable, so a player without them ignores those buttons, and any other action does nothing.
    private val pipActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val handlers = pipMediaHandlers ?: return
            when (intent.action) {
                ACTION_PIP_PLAY_PAUSE -> handlers.playPause()
                ACTION_PIP_SEEK_BACK -> handlers.seekBack?.invoke()
                ACTION_PIP_SEEK_FORWARD -> handlers.seekForward?.invoke()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PlayerDiagnosticsLog.init(this)
        val filter = IntentFilter().apply {
            addAction(ACTION_PIP_PLAY_PAUSE)
            addAction(ACTION_PIP_SEEK_BACK)
            addAction(ACTION_PIP_SEEK_FORWARD)
        }
        // The receiver is registered before the content is set and is not exported. The
        // PendingIntents from pipAction are sent under this app's identity, so they still reach
        // it.
        ContextCompat.registerReceiver(this, pipActionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        setContent { PlayerAppBaseLayout() }
    }

    // Unregistering here pairs with the registration in onCreate, so the receiver does not outlive
    // the destroyed activity.
    override fun onDestroy() {
        unregisterReceiver(pipActionReceiver)
        super.onDestroy()
    }

    // This runs when the user navigates away, for example with Home. The check compares route
    // templates, so currentRoute must hold a template string such as "player/{url}", not a
    // filled-in path, for picture-in-picture to start.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (currentRoute in PIP_ROUTES) enterPictureInPictureMode(pictureInPictureParams())
    }

    // The system's mode is mirrored into Compose state so the graph recomposes for the small
    // window.
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        pictureInPictureMode.value = isInPictureInPictureMode
    }

    // Actions are built from pipMediaState. A paused VOD (isPlaying false, isLive false) gets
    // Rewind, Play and Forward. A playing live stream gets Pause alone. With no state yet it also
    // gets Pause alone, because null is not false.
    private fun pictureInPictureParams(): PictureInPictureParams {
        val state = pipMediaState
        val playPause = if (state?.isPlaying == false) {
            pipAction(android.R.drawable.ic_media_play, "Play", ACTION_PIP_PLAY_PAUSE, PIP_PLAY_PAUSE_REQUEST_CODE)
        } else {
            pipAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PIP_PLAY_PAUSE, PIP_PLAY_PAUSE_REQUEST_CODE)
        }
        // A live stream has nothing to seek in, so it gets play/pause alone.
        val actions = if (state == null || state.isLive) {
            listOf(playPause)
        } else {
            listOf(
                pipAction(android.R.drawable.ic_media_rew, "Rewind", ACTION_PIP_SEEK_BACK, PIP_SEEK_BACK_REQUEST_CODE),
                playPause,
                pipAction(android.R.drawable.ic_media_ff, "Forward", ACTION_PIP_SEEK_FORWARD, PIP_SEEK_FORWARD_REQUEST_CODE),
            )
        }
        return PictureInPictureParams.Builder()
            .setAspectRatio(PIP_ASPECT_RATIO)
            .setActions(actions)
            .build()
    }

    // setPackage addresses the broadcast to this app only. FLAG_IMMUTABLE stops others from
    // filling in the intent, and FLAG_UPDATE_CURRENT reuses an existing PendingIntent that has the
    // same request code.
    private fun pipAction(icon: Int, title: String, action: String, requestCode: Int): RemoteAction {
        val intent = PendingIntent.getBroadcast(
            this,
            requestCode,
            Intent(action).setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return RemoteAction(Icon.createWithResource(this, icon), title, title, intent)
    }

    private companion object {
        /**
         * This is the Room database file name; changing it starts from an empty database.
         */
        const val DATABASE_NAME = "player_app.db"
    }
}

/**
 * The root composable is wrapped in the app theme; setContent in onCreate shows it.
 */
@Composable
fun PlayerAppBaseLayout() {
    PlayerAppTheme {
        PlayerApp()
    }
}
