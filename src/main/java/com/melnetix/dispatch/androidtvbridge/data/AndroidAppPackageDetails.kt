/*
 * Holds an app's display name as a data object with a single field.
 */
package com.melnetix.dispatch.androidtvbridge.data

data class AndroidAppPackageDetails(
    val appName: String,
)
