/*
 * Carries a list of ATVChannel as one value with a channels field.
 */
package com.melnetix.dispatch.androidtvbridge.data

data class ATVChannelResult(
    val channels: List<ATVChannel>,
)
