package com.altatix.languagehost

/** Whether a server for a request is running. */
sealed interface ServerStart {
  /**
   * Holds the running server that can answer the request.
   */
  class Running(val server: RunningServer) : ServerStart

  /** Not running; [reason] says why. */
  class Unavailable(val reason: String) : ServerStart
}
