package com.cleversolutions.internal

/**
 * Name of a network adapter initialization state.
 */
fun getAdapterStateName(state: Int): String = when (state) {
    0 -> "Initialized"
    1 -> "Not initialized"
    2 -> "Initializing"
    4 -> "Initialization timeout"
    5 -> "Initialization failed"
    else -> "Unknown state $state"
}
