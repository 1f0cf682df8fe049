// Stand-in for the Google Mobile Ads service, which no reachable registry serves and which is not
// rebuilt here: loadAd reports onAdLoaded on the main thread as a served ad would; show() shows
// nothing and only logs. Only the members that the app calls.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

open class AdListener {
    open fun onAdLoaded() {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener = AdListener()

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post { adListener.onAdLoaded() }
    }

    fun show() {
        Log.i("Ads", "interstitial $adUnitId shown (stand-in, nothing to show)")
    }
}
