package com.cleversolutions.ads.mediation

interface MediationCallbacks {

    /**
     * A single-method interface, so a lambda can receive the sender and its load status code.
     */
    fun interface LoadListener {
        /**
         * Called when an ad has finished loading with a status code.
         *
         * @param agent reference to the sender.
         * @param code Status code of the result.
         */
        fun onLoadResult(agent: MediationAgent, code: Int)
    }

}
