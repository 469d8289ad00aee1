/*
 * Carries a list of ATVInput as one value with an inputs field.
 */
package com.melnetix.dispatch.androidtvbridge.data

data class ATVInputResult(
    val inputs: List<ATVInput>,
)
