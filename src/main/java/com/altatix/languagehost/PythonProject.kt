package com.altatix.languagehost

import java.nio.file.Path

/**
 * A Python project found for a folder: its directory, interpreter, site-packages,
 * package manager and the command that sets it up.
 */
data class PythonProject(
    val dir: Path,
    val interpreter: Path?,
    val sitePackages: List<Path>,
    val manager: String,
    private val sync: String? = null,
) {
    /**
     * Without a sync command, creates .venv in the project and installs the project editable.
     */
    val setup: String get() =
        sync ?: "python3 -m venv .venv && .venv/bin/python -m pip install -e ."
}
