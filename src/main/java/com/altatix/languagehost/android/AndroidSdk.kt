package com.altatix.languagehost.android

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.streams.asSequence

/**
 * Finds an Android SDK on this machine: the one a `local.properties` file names, then
 * `ANDROID_HOME` / `ANDROID_SDK_ROOT`, then the usual install locations. Read-only.
 */
class AndroidSdk(
    private val environment: Map<String, String> = System.getenv(),
    private val home: Path = Path.of(System.getProperty("user.home")),
) {
    /** Return the SDK folder, or null when no SDK with a `platforms/` directory exists. */
    fun folder(root: Path): Path? = candidates(root).firstOrNull { it.resolve("platforms").isDirectory() }

    /** Return the newest installed `android.jar`, or null when no SDK has one. */
    fun platform(root: Path): Path? {
        val sdk = folder(root) ?: return null
        val platforms = sdk.resolve("platforms")
        // Only the first SDK found is searched. The directory stream is closed by use.
        return Files
            .list(platforms)
            .use { levels ->
                levels
                    .asSequence()
                    .map { it.resolve("android.jar") }
                    .filter { it.isRegularFile() }
                    .maxByOrNull { level(it.parent.fileName.toString()) }
            }
    }

    /**
     * Order is priority: the first entry with a platforms/ directory wins, so local.properties
     * overrides the environment.
     */
    private fun candidates(root: Path): List<Path> =
        listOfNotNull(
            local(root),
            environment["ANDROID_HOME"]?.let(Path::of),
            environment["ANDROID_SDK_ROOT"]?.let(Path::of),
            home.resolve("Library/Android/sdk"),
            home.resolve("Android/Sdk"),
        )

    private fun local(root: Path): Path? {
        val properties = root.resolve("local.properties")
        if (!properties.isRegularFile()) return null
        val loaded = Properties()
        // A file that cannot be read or parsed counts as absent, so the lookup falls through
        // instead of throwing.
        runCatching { Files.newBufferedReader(properties).use { loaded.load(it) } }
            .getOrNull() ?: return null
        return loaded
            .getProperty("sdk.dir")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let(Path::of)
    }

    private companion object {
        /**
         * "android-34" ranks as 34.0. A name with no numeric suffix ranks as -1.0, below every
         * numbered level.
         */
        fun level(name: String): Double = name.removePrefix("android-").toDoubleOrNull() ?: -1.0
    }
}
