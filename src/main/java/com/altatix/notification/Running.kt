/*
 * Receives how one begun piece of work ended.
 */
package com.altatix.notification

/** Work under way, told once how it ended. */
interface Running {
    fun done(summary: String)

    fun cancelled()

    fun failed(reason: FailureReason)
}
