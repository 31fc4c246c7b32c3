/*
 * Holds the two facts about the host that environment lookups depend on, and current() reads both
 * from JVM system properties.
 */
package com.altatix.projectmodel.python.manager

import java.nio.file.Path

/** What resolving a Python environment needs to know of the machine it runs on. */
data class PythonMachine(
    /** Whether environments use the Windows layout (`Scripts/python.exe`). */
    val windows: Boolean,
    /** The user's home folder. */
    val home: Path,
) {
    /**
     * A missing os.name counts as not Windows.
     */
    companion object {
        /** The machine this process runs on. */
        fun current(): PythonMachine = PythonMachine(
            windows = (System.getProperty("os.name") ?: "").startsWith("Windows"),
            home = Path.of(System.getProperty("user.home")),
        )
    }
}
