package com.altatix.process

import kotlin.time.Duration

/** Runs programs. */
interface Processes {
    /**
     * Runs [spec] to its end. Throws [ProcessFailure] when it cannot start, and
     * [ProcessFailure.TimedOut] when it is still running after [timeout]; a cancelled run ends the
     * process.
     */
    suspend fun run(spec: ProcessSpec, timeout: Duration): ProcessResult
}
