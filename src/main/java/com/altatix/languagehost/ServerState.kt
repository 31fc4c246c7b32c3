package com.altatix.languagehost

/** Whether a server is usable right now. */
sealed interface ServerState {
  /**
   * This is the only state that carries a server.
   */
  class Running(val server: RunningServer) : ServerState

  /** Fetching the server. [total] is null when it is not known. */
  class Installing(val done: Long, val total: Long?) : ServerState

  /** Not running; [reason] says why. */
  class Unavailable(val reason: String, val installable: Boolean = false) : ServerState

  /** Launched but still initializing. */
  data object Starting : ServerState

  /** Stopped. */
  data object Stopped : ServerState
}
