package com.cleversolutions.ads

/**
 * Callbacks of a shown ad. They are called on a background thread.
 */
interface AdCallback {
    fun onShown(ad: Ad) {}
    fun onShowFailed(message: String) {}
    fun onClicked() {}
    fun onComplete() {}
    fun onClosed() {}
}
