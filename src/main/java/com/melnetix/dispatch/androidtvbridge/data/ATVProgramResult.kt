/*
 * Carries a list of ATVProgram as one value with a programs field.
 */
package com.melnetix.dispatch.androidtvbridge.data

data class ATVProgramResult(
    val programs: List<ATVProgram>,
)
