package com.altatix.languagehost

import com.altatix.languageserver.Readiness
import kotlin.time.Duration
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.takeWhile

/**
 * Times the synchronize spans of a server from the readiness it reports: a span
 * opens on a busy report and closes on the next ready one, and each closed span is
 * handed to [record]. The first closed span is a "start", every later one a
 * "reload". The first task a span reports labels it.
 *
 * [opened] is told when a span opens (with its start time) and when it closes
 * (with null).
 *
 * [settle] bounds the wait on the first report that is busy or null.
 */
class SyncTimer(
    private val settle: Duration,
    private val clock: () -> Long,
    private val opened: (Long?) -> Unit,
    private val record: suspend (kind: String, beganMs: Long, finishedMs: Long, task: String?, outcome: String) -> Unit,
) {
    /**
     * Watches [states] until it ends or reports null, then records a span still open
     * as stopped. When the first awaited report is busy, the first span opens at
     * [began]; when none arrives within [settle], the launch is recorded as ready
     * from [began] to [launched].
     */
    suspend fun time(states: Flow<Readiness?>, began: Long, launched: Long) {
        // Wrapping the match in a list tells a timeout (null) apart from a null report (a list
        // holding null).
        val seen = withTimeoutOrNull(settle) { listOf(states.first { it == null || it.busy }) }
        val first = seen?.single()
        var since: Long? = null
        var task: String? = null
        var launch = true
        if (seen == null) {
            // No busy report within the window: the launch is recorded as ready,
            // so every span from here on is a reload.
            record(ServerSyncTiming.START, began, launched, null, ServerSyncTiming.READY)
            launch = false
        } else if (first == null) {
            // A null report within the window: the server stopped before it synchronized.
            opened(null)
            record(ServerSyncTiming.START, began, clock(), null, ServerSyncTiming.STOPPED)
            return
        } else {
            since = began
            task = first.task
        }
        opened(since)
        // This collects [states] again from its start. A busy report while a span is already open
        // keeps that span's start, and collection stops at the first null.
        states.takeWhile { it != null }.collect { state ->
            if (state == null) return@collect
            if (state.busy) {
                if (since == null) {
                    since = clock()
                    task = state.task
                    opened(since)
                } else if (task == null) {
                    task = state.task
                }
            } else {
                since?.let { open ->
                    val finished = clock()
                    since = null
                    opened(null)
                    record(if (launch) ServerSyncTiming.START else ServerSyncTiming.RELOAD, open, finished, task, ServerSyncTiming.READY)
                    task = null
                    launch = false
                }
            }
        }
        opened(null)
        // A span still open when the reports end is recorded as stopped. It counts as a start if
        // no span has closed yet.
        since?.let { record(if (launch) ServerSyncTiming.START else ServerSyncTiming.RELOAD, it, clock(), task, ServerSyncTiming.STOPPED) }
    }
}
