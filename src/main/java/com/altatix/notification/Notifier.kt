/*
 * Lets the library report work to its caller: begin is called as work starts, and the Running it
 * returns is told how that work ended.
 */
package com.altatix.notification

/** Tells the library's caller of the work the library does. */
interface Notifier {
    /** Work has begun; the [Running] it returns is told how it ends. */
    fun begin(work: Work): Running

    companion object {
        /** Tells nobody. */
        val NONE: Notifier = object : Notifier {
            override fun begin(work: Work): Running = object : Running {
                override fun done(summary: String) = Unit
                override fun cancelled() = Unit
                override fun failed(reason: FailureReason) = Unit
            }
        }
    }
}
