package com.altatix.process

import java.nio.file.Path

/**
 * A program to run: its [command], the [directory] it runs in (this process's own when null), and
 * the [environment] laid over this process's own.
 */
data class ProcessSpec(
    val command: List<String>,
    val directory: Path? = null,
    val environment: Map<String, String> = emptyMap(),
    /** Standard output is thrown away rather than kept in [ProcessResult.output]. */
    val discardStandardOutput: Boolean = false,
)
