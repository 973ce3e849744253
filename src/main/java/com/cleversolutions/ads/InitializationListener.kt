package com.cleversolutions.ads

/**
 * Called on a background thread when the manager finished initialization, with the error in
 * [AdRequest2.error] when it failed.
 */
fun interface InitializationListener {
    fun onCASInitialized(config: AdRequest2)
}
