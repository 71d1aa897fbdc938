package com.dormeno.data

const val PLAYER_APP_USER_AGENT = "VLC/3.0.20 LibVLC/3.0.20"

/**
 * header() replaces any User-Agent already on the request rather than adding another.
 */
private val userAgentInterceptor = okhttp3.Interceptor { chain ->
    val request = chain.request().newBuilder()
        .header("User-Agent", PLAYER_APP_USER_AGENT)
        .build()
    chain.proceed(request)
}

/** Interceptor que define o user-agent em cada pedido.  */
fun getUserAgentInterceptor(): okhttp3.Interceptor = userAgentInterceptor
