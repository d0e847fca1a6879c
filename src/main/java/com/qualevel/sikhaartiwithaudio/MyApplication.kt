/*
 * Keeps at most one app open ad in appOpenAd. Each load stores its ad there, and a show attaches a
 * callback that empties the field, runs the caller's continuation and loads again. The field is
 * therefore null until the first load returns, and again from the end of each show until the next
 * load returns.
 */
package com.qualevel.sikhaartiwithaudio

import android.app.Activity
import android.app.Application

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.appopen.AppOpenAd

/**
 * Loads an app open ad when the app starts, so that MainActivity can show it before handing over
 * to DetailActivity.
 */
class MyApplication : Application() {
    private val AD_UNIT_ID = "ca-app-pub-3940256099942544/9257395921"
    private var appOpenAd: AppOpenAd? = null

    override fun onCreate() {
        super.onCreate()
        loadAd()
    }

    private fun loadAd() {
        // Only success is handled, so a failed load leaves the field null.
        AppOpenAd.load(this, AD_UNIT_ID, AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                }
            })
    }

    /**
     * Shows the loaded ad and runs onShowAdComplete once it is dismissed or fails to show, then
     * loads the next one. With no ad loaded, onShowAdComplete runs at once.
     */
    fun showAdIfAvailable(activity: Activity, onShowAdComplete: () -> Unit) {
        // Read once into a local, because done() later sets the field to null.
        val ad = appOpenAd
        if (ad == null) {
            onShowAdComplete()
            return
        }
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                done()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                done()
            }

            private fun done() {
                // Emptied before onShowAdComplete runs, so a show requested from inside it cannot
                // reuse this ad.
                appOpenAd = null
                onShowAdComplete()
                loadAd()
            }
        }
        ad.show(activity)
    }
}
