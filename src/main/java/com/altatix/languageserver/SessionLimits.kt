package com.altatix.languageserver

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * How long a request may wait for its answer: the first request of a session, and `initialize`,
 * get [firstUseAllowance], since the server may still be loading; later ones [warmLimit].
 */
data class SessionLimits(
    val warmLimit: Duration = 30.seconds,
    val firstUseAllowance: Duration = 30.seconds,
)
