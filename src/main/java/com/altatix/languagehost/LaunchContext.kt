package com.altatix.languagehost

import com.altatix.languagehost.install.ServerInstall
import java.nio.file.Path

/** What an adapter needs to build its launch command for one project. */
class LaunchContext(
    val root: Path,
    /** Per-language data directory. */
    val dataDir: Path,
    val executables: ExecutableFinder,
    /** Where the adapter's own installer put the server, when it has one. */
    val installed: ServerInstall? = null,
)
