package com.altatix.process

/** A process that did not run to its end. */
sealed class ProcessFailure(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The program could not be started. */
    class NotStarted(command: List<String>, cause: Throwable) :
        ProcessFailure("${command.firstOrNull()} could not be started: ${cause.message}", cause)

    /** Still running when its time ran out, so it was ended. */
    class TimedOut(command: List<String>, timeout: kotlin.time.Duration) :
        ProcessFailure("${command.firstOrNull()} did not finish within $timeout and was ended")
}
