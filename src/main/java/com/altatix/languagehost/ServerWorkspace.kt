package com.altatix.languagehost

import java.nio.file.Path

/**
 * What a project looks like to a particular language server.
 */
interface ServerWorkspace {
  /**
   * Whatever has to happen before the server is started with [command].
   */
  suspend fun prepare(context: LaunchContext, command: List<String>): WrittenWorkspace?

  /**
   * Whether anything in the project at [root] has changed. Nothing has, by default.
   */
  suspend fun changed(root: Path): Boolean = false

  /**
   * A note about the project at [root]. None by default.
   */
  fun note(root: Path): String? = null

  /**
   * Drops whatever is held for [root]. Does nothing by default.
   */
  fun forget(root: Path) {}
}
