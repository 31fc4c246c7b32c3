package com.altatix.languagehost

import java.util.concurrent.TimeUnit

/**
 * Server processes that outlived their owners.
 *
 * A server is recognised as ours by the state folder argument on its command line.
 */
object StaleServers {
  private const val OWNED = "--system-path="

  /**
   * The state folder argument of the command line, if it has one.
   */
  fun ownedFolder(command: List<String>): String? = command.firstOrNull { it.startsWith(OWNED) }

  /**
   * Ends every other process whose arguments include [owned], giving each [graceMs] to exit
   * before forcing it. Returns how many were found.
   */
  fun end(owned: String, graceMs: Long = 3000): Int {
    val self = ProcessHandle.current().pid()
    // A process whose arguments cannot be read is left alone.
    val stale = ProcessHandle.allProcesses()
      .filter { it.pid() != self && it.info().arguments().map { args -> owned in args }.orElse(false) }
      .toList()

    stale.forEach {
      System.err.println(
        "Language host: ending a language server left from before (pid ${it.pid()}) " +
          "that holds ${owned.removePrefix(OWNED)}",
      )
      // Every process is signalled before any is waited on, so they shut down at the same time.
      it.destroy()
    }

    // Wait for each to exit, and force the ones that do not in time.
    stale.forEach { process ->
      try {
        // A timeout or any other failure while waiting leads to forcing.
        process.onExit().get(graceMs, TimeUnit.MILLISECONDS)
      } catch (e: Exception) {
        process.destroyForcibly()
      }
    }
    return stale.size
  }
}
