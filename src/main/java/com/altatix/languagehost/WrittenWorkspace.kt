package com.altatix.languagehost

import java.nio.file.Path

/**
 * A workspace folder together with the paths that changed in it.
 */
public data class WrittenWorkspace(
    val folder: Path,
    val changed: List<Path> = emptyList(),
)
