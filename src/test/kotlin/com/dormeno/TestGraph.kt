package com.dormeno

import android.content.Context
import android.provider.Settings
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dormeno.data.ActivationApi
import com.dormeno.data.ActivationRepository
import com.dormeno.data.AppDatabase
import com.dormeno.data.DeviceAuthInterceptor
import com.dormeno.data.DevicePlaylistApi
import com.dormeno.data.DeviceTokenApi
import com.dormeno.data.DeviceTokenProvider
import com.dormeno.data.SharedPreferencesActivationCacheStorage
import com.dormeno.data.SharedPreferencesDeviceCredentialsStorage
import com.dormeno.devicekey.DeviceKeyProvider
import com.dormeno.devicekey.MacAddressReader
import com.dormeno.devicekey.RealAndroidIdSource
import com.dormeno.devicekey.RealNetworkInterfaceSource
import com.dormeno.devicekey.SharedPreferencesKeyStorage
import java.net.ServerSocket
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** A loopback url nothing listens on: the backend cannot be reached. */
fun unreachableUrl(): String = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"

/**
 * The object graph the app builds at start (jobs.md §1.3), on an in-memory Room database (or the
 * named one) and the given backend url; no attestation key, so bootstrap calls go unsigned.
 */
class TestGraph(backendUrl: String = unreachableUrl(), databaseName: String? = null) {
    val context: Context = ApplicationProvider.getApplicationContext<Context>().also {
        Settings.Secure.putString(it.contentResolver, Settings.Secure.ANDROID_ID, "5e1f00d2c0ffee42")
    }
    /** In memory, or the named file database (the app's own, to seed its cache). */
    val db: AppDatabase = (databaseName?.let { Room.databaseBuilder(context, AppDatabase::class.java, it) }
        ?: Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java)).build()
    val deviceKeys = DeviceKeyProvider(SharedPreferencesKeyStorage(context), RealAndroidIdSource(context))
    val macReader = MacAddressReader(RealNetworkInterfaceSource(), RealAndroidIdSource(context))
    val credentials = SharedPreferencesDeviceCredentialsStorage(context)
    var tokenProvider: DeviceTokenProvider? = null
    val client: OkHttpClient = OkHttpClient.Builder().addInterceptor(DeviceAuthInterceptor({ tokenProvider }, "")).build()
    val retrofit: Retrofit = Retrofit.Builder().baseUrl(backendUrl).client(client)
        .addConverterFactory(GsonConverterFactory.create()).build()
    val cacheStorage = SharedPreferencesActivationCacheStorage(context)
    val repository = ActivationRepository(
        retrofit.create(ActivationApi::class.java), deviceKeys, macReader,
        retrofit.create(DevicePlaylistApi::class.java), db.channelCacheDao(), cacheStorage,
    )

    init {
        tokenProvider = DeviceTokenProvider(
            retrofit.create(DeviceTokenApi::class.java), credentials, deviceKeys::getOrCreate, { macReader.read() ?: "" },
        )
    }
}
