package com.altatix.languagehost

import java.nio.file.Path

/** One measured event in a server's startup or shutdown. */
data class ServerSyncTiming(
  val folder: Path,
  val project: Path,
  val adapterId: String,
  val kind: String,
  val startedAt: Long,
  val endedAt: Long,
  /** The background task, if any. */
  val task: String?,
  val outcome: String,
) {
  /**
   * Clamped at zero, so an end time earlier than the start time gives 0 rather than a negative
   * duration.
   */
  val millis: Long get() = (endedAt - startedAt).coerceAtLeast(0)

  companion object {
    const val START = "start"
    const val RELOAD = "reload"
    const val READY = "ready"
    const val STOPPED = "stopped"
    const val FAILED = "failed"
  }
}
