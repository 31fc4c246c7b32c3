package com.altatix.languagehost

import com.altatix.languageserver.LanguageServerSession
import com.altatix.languageserver.SessionStatus
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicLong

/** A language server session started for a root. */
class RunningServer(
    val adapter: LanguageAdapter,
    val root: Path,
    val session: LanguageServerSession,
    /** What the server was started against. */
    val startedFor: Any? = null,
    val workspace: Path? = null,
) {
    /**
     * Any phase other than READY, including starting, counts as not alive.
     */
    val alive: Boolean get() = session.status.value.phase == SessionStatus.Phase.READY

    /**
     * Starts at construction time, so a new server counts as just used.
     */
    private val used = AtomicLong(System.nanoTime())

    /** System.nanoTime of the last activity. */
    val lastUsed: Long get() = used.get()

    fun used() { used.set(System.nanoTime()) }
}
