package com.cleversolutions.internal.services

import com.cleversolutions.ads.mediation.ContextProvider

/**
 * A [ContextProvider] that follows the activity events.
 */
interface ContextAwareProvider : ContextProvider, LifecycleListener
