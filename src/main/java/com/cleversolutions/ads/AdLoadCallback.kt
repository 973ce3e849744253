package com.cleversolutions.ads

/**
 * Listener registered in [AdManager.loadListeners] for load events.
 */
interface AdLoadCallback
