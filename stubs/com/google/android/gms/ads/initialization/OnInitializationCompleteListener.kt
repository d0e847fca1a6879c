// Stand-in for the Google Mobile Ads SDK's initialization callback: no network and no real ads.
package com.google.android.gms.ads.initialization

/**
 * Has no adapter status map, unlike the SDK's.
 */
class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
