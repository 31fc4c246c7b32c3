package com.altatix.languagehost

import com.altatix.process.ProgramFolders
import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/** Finds server executables on the host: env `PATH` + well-known install folders. */
class ExecutableFinder(
    private val directories: List<Path> = searched(),
    private val windows: Boolean = (System.getProperty("os.name") ?: "").startsWith("Windows"),
) {

    /** The search locations as a single `PATH`-style string. */
    val path: String get() = directories.joinToString(File.pathSeparator)

    /** First of [names] that exists, is a file and is executable — in the given [bins]
     * directories, then in this finder's own. Tries every spelling on Windows (`name.exe`, `name.cmd`, …). */
    fun find(vararg names: String, bins: List<Path> = emptyList()): Path? =
        (bins + directories).asSequence()
            .flatMap { dir -> names.asSequence().flatMap { name -> spellings(name).map { dir.resolve(it) } } }
            .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }

    /**
     * Order matters because find returns the first hit: on Windows "npm" tries npm.exe, npm.cmd,
     * npm.bat, then bare npm.
     */
    private fun spellings(name: String): Sequence<String> =
        if (windows) sequenceOf("$name.exe", "$name.cmd", "$name.bat", name)
        else sequenceOf(name)

    companion object {
        /** Where to look: the env `PATH`, then the well-known per-user/system install locations. */
        fun searched(
            environment: Map<String, String> = System.getenv(),
            home: Path = Path.of(System.getProperty("user.home")),
        ): List<Path> {
            // A missing PATH or empty segments like "a::b" would yield blank entries, and
            // Path.of("") would search the working directory.
            val fromPath = environment["PATH"].orEmpty()
                .split(File.pathSeparatorChar).filter { it.isNotBlank() }.map { Path.of(it) }
            // distinct keeps first occurrences, so PATH order outranks install folders.
            return (fromPath + ProgramFolders.installed(home, environment)).distinct()
        }
    }
}
