/*
 * Single-method callback, usable as a lambda, receiving a NetworkAgent through onInit.
 */
package com.cleversolutions.ads.mediation

fun interface InitListener {
    fun onInit(agent: NetworkAgent)
}
