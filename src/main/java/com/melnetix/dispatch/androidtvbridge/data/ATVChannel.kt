package com.melnetix.dispatch.androidtvbridge.data

/**
 * A preview channel; channels of one package and name are merged, later ids kept as aliases.
 */
data class ATVChannel(
    val name: String,
    val packageName: String,
    val channelId: Long,
    val aliases: List<Long>,
    val appLinkColor: String,
    val appLinkIconUri: String,
    val isBrowsable: Boolean,
)
