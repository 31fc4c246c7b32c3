package com.altatix.languagehost.install

import com.altatix.languagehost.ExecutableFinder
import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes

/**
 * Installed by running `program args` against a tool that exists on this machine.
 *
 * It cannot install that tool, only use it, so it refuses when the tool is absent.
 */
class CommandInstall(
    override val label: String,
    private val program: String,
    private val args: List<String>,
    private val programName: String,
    private val found: () -> Path?,
    private val executables: ExecutableFinder = ExecutableFinder(),
    private val processes: Processes = LocalProcesses(),
) : ServerInstall {
    /**
     * Decided by found() alone, not by program: the tool that installs and the binary it installs
     * are different files.
     */
    override fun installed(): Boolean = found() != null

    override suspend fun install(onProgress: suspend (InstallProgress) -> Unit) {
        // An existing server returns before the tool is looked up, so a repeat call never fails
        // for a missing tool.
        if (installed()) return

        val tool = executables.find(program)
            ?: throw ServerInstallException(
                409,
                "$programName is not on this machine, so the $label cannot be installed with " +
                    "it. Install $programName first.",
            )
        // The tool runs with PATH set to the finder's path, the same folders it was found in.
        val spec = ProcessSpec(
            command = listOf(tool.toString()) + args,
            environment = mapOf("PATH" to executables.path),
        )
        val result = processes.run(spec, timeout = 10.minutes)

        if (!result.ok) {
            // Print the tool's own errors, or its output when it wrote no errors.
            System.err.println("Language host: `$program ${args.joinToString(" ")}` ended with " +
                "${result.exitCode}: ${result.errors.ifBlank { result.output }}")
            // The full tool output goes only to the console; the thrown message names just the
            // command.
            throw ServerInstallException(
                502,
                "The $label could not be installed: `$program ${args.joinToString(" ")}` did " +
                    "not finish. Run it in a terminal to see why.",
            )
        }

        // The tool reported success and still nothing is found, so the binary most likely
        // landed in a folder that is not on PATH.
        if (!installed()) {
            throw ServerInstallException(
                502,
                "The $label was installed, but not where the app looks for it. Check that " +
                    "its folder is on your PATH.",
            )
        }
    }

    /**
     * The command is only the found binary's path, with no arguments, and is null until found()
     * finds one.
     */
    override fun command(data: Path): List<String>? = found()?.let { listOf(it.toString()) }
}
