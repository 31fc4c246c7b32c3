package com.altatix.languageserver

import java.nio.file.Path

/**
 * How a language server is started: the program and its arguments, the [folder] it runs in and
 * serves, and the variables laid over this process's environment.
 */
data class ServerCommand(
    val command: List<String>,
    val folder: Path,
    val environment: Map<String, String> = emptyMap(),
)
