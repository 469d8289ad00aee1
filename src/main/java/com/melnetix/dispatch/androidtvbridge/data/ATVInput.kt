package com.melnetix.dispatch.androidtvbridge.data

/**
 * A TV input, such as an HDMI port.
 */
data class ATVInput(
    val name: String,
    val inputID: String,
    val type: Int,
    val isPassthroughInput: Boolean,
)
