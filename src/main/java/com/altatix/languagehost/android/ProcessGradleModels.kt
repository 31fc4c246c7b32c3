/*
 * Reads a build's Gradle model by running Gradle's `help` task with a bundled init script, which
 * is given a `.part` path to write the model to. `read` picks the wrapper or an installed
 * `gradle`, writes the script beside the target, and runs the process with a timeout. It then
 * saves Gradle's output to a log beside the model, moves the partial file into place and parses it
 * as JSON. Every failure returns `GradleModelResult.Failed` with a message and the environment's
 * `JAVA_HOME`.
 */
package com.altatix.languagehost.android

import com.altatix.client.Json
import com.altatix.languagehost.ExecutableFinder
import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Reads the Gradle model of a build by running Gradle with an init script. */
class ProcessGradleModels(
    private val executables: ExecutableFinder = ExecutableFinder(),
    /** The environment Gradle runs in; its `JAVA_HOME` is reported with a failure. */
    private val environment: suspend (Path) -> Map<String, String> = { emptyMap() },
    private val processes: Processes = LocalProcesses(),
    private val timeout: Duration = 10.minutes,
) : GradleModels {

    override suspend fun read(root: Path, into: Path, variant: String?): GradleModelResult {
        val environment = environment(root)
        val javaHome = environment["JAVA_HOME"]
        val gradle = gradle(root)
            ?: return GradleModelResult.Failed(
                "The build has no Gradle wrapper and Gradle is not installed: " +
                    "install Gradle, or add the wrapper.",
                javaHome,
            )

        // The model is first written to a sibling such as `model.json.part` for `model.json`, so
        // an interrupted run leaves `into` untouched.
        val partial = into.resolveSibling("${into.fileName}.part")
        val script = into.resolveSibling(SCRIPT)
        val log = into.resolveSibling(LOG)
        runInterruptible(Dispatchers.IO) {
            Files.createDirectories(into.parent)
            // Removing a stale partial ensures the later `isRegularFile` check only sees a file
            // written by this run.
            Files.deleteIfExists(partial)
            // The name has no leading slash, so the resource is looked up relative to this class's
            // package; if it is absent, `error` throws, and nothing here catches it.
            val text = ProcessGradleModels::class.java.getResourceAsStream(SCRIPT)?.use {
                it.readAllBytes()
            } ?: error("The app's $SCRIPT is missing.")
            Files.write(script, text)
        }

        val command = buildList {
            addAll(gradle)
            addAll(
                listOf(
                    "-q", "help", "--init-script", script.toString(),
                    "-P$OUT=$partial", "--console=plain", "--no-daemon",
                    "--no-configuration-cache",
                ),
            )
            // Both property names come from the companion, passed as `-P` project properties.
            if (variant != null) add("-P$VARIANT=$variant")
        }
        val result = try {
            // `executables.path` replaces any `PATH` in `environment`, because the right side of
            // `+` wins.
            processes.run(
                ProcessSpec(
                    command = command,
                    directory = root,
                    environment = environment + ("PATH" to executables.path),
                    discardStandardOutput = true,
                ),
                timeout,
            )
        } catch (failure: ProcessFailure) {
            System.err.println(
                "Android workspace: Gradle could not read the build at $root: $failure",
            )
            // A timeout gets its own message, and every other `ProcessFailure` sends the user to
            // Sync.
            val message = when (failure) {
                is ProcessFailure.TimedOut ->
                    "Gradle took longer than $timeout to configure the build, and was stopped."
                else ->
                    "Gradle could not be started for this build: run Sync in the Gradle panel to see why."
            }
            return GradleModelResult.Failed(message, javaHome)
        }

        return runInterruptible(Dispatchers.IO) {
            // Gradle's output is kept beside the model.
            runCatching { Files.writeString(log, result.output) }
            // Both conditions must hold: a successful exit with no partial file still falls
            // through to the failure below.
            if (result.ok && Files.isRegularFile(partial)) {
                // Source and target share a directory, so readers of `into` see the old model or
                // the whole new one.
                Files.move(partial, into, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                // A parse error is logged and becomes `Failed`, but the moved file stays at
                // `into`.
                val model = runCatching {
                    Json.mapper.readValue(Files.readString(into), GradleModel::class.java)
                }.onFailure {
                    System.err.println("Android workspace: the model of $root could not be read: $it")
                }.getOrNull()
                return@runInterruptible if (model != null) {
                    GradleModelResult.Read(model)
                } else {
                    GradleModelResult.Failed(
                        "The app could not read what Gradle said of the build.",
                        javaHome,
                    )
                }
            }
            System.err.println(
                "Android workspace: Gradle could not read the build at $root " +
                    "(exit ${result.exitCode}); its output is in $log",
            )
            // The user-facing sentence is derived from Gradle's output, and the full output is in
            // the log.
            GradleModelResult.Failed(GradleFailure.sentence(result.output), javaHome)
        }
    }

    private fun gradle(root: Path): List<String>? {
        val wrapper = root.resolve("gradlew")
        if (Files.isRegularFile(wrapper)) {
            // A wrapper without its execute bit is run through `sh` instead.
            return if (Files.isExecutable(wrapper)) listOf(wrapper.toString())
            else listOf("sh", wrapper.toString())
        }
        return executables.find("gradle")?.let { listOf(it.toString()) }
    }

    private companion object {
        /** Written beside the model. */
        const val SCRIPT = "android-model.init.gradle"
        const val LOG = "gradle.log"
        /**
         * These are the project property names passed with `-P`.
         */
        const val OUT = "wtfcodeModelOut"
        const val VARIANT = "wtfcodeVariant"
    }
}
