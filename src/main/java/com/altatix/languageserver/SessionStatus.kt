/*
 * Wraps the phase a language server session is in.
 */
package com.altatix.languageserver

/** Where a session stands. */
data class SessionStatus(val phase: Phase) {
    enum class Phase { STARTING, READY, STOPPED }
}
