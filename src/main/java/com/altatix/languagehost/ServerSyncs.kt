package com.altatix.languagehost

/** Where startup and shutdown timings are reported. */
interface ServerSyncs {
  suspend fun record(timing: ServerSyncTiming)

  companion object {
    /** Discards every timing. */
    val NONE: ServerSyncs = object : ServerSyncs {
      // Returns at once, so callers can always record timings without checking for a sink.
      override suspend fun record(timing: ServerSyncTiming) = Unit
    }
  }
}
