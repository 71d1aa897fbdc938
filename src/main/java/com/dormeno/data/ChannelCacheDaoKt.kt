@file:JvmName("ChannelCacheDaoKt")

package com.dormeno.data

import com.dormeno.parser.Channel

const val DEFAULT_CHANNEL_CATEGORY = "Outros"

/**
 * nameNormalized is left out, so the entity default recomputes it from name.
 */
fun Channel.toEntity() = ChannelEntity(
    url = url,
    name = name,
    group = group,
    logoUrl = logoUrl,
    addedAt = addedAt,
)

fun ChannelEntity.toChannel(): Channel = Channel(
    name = name,
    url = url,
    group = group,
    logoUrl = logoUrl,
    addedAt = addedAt,
)
