package com.altatix.languagehost.android

import com.altatix.client.Json
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.streams.asSequence
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds one read [AndroidRead] per Android workspace folder and answers the
 * folder's notes and variants from it.
 *
 * A read is written down under the folder together with a stamp of the files it
 * came from, and it is taken back up again as long as the stamp has not moved
 * since. Folders the build has still to generate are awaited instead of stamped,
 * and a failure that did not end in a model is kept next to the read.
 */
class AndroidModels(
    private val gradle: GradleModels,
    private val notifier: Notifier = Notifier.NONE,
    /** The Android variant asked for in the folder, or null for the one the build picks. */
    private val chosenVariant: suspend (Path) -> String? = { null },
    /** Gives the platform for a folder whose model has to be made without Gradle. */
    private val sdk: AndroidSdk = AndroidSdk(),
) {
    private val locks = ConcurrentHashMap<Path, Mutex>()
    private val reads = ConcurrentHashMap<Path, AndroidRead>()
    private val folders = ConcurrentHashMap<Path, Path>()

    /**
     * Reads the folder's model, or takes a kept one back up again. A failed read
     * is written down like any other.
     *
     * Returns null when the folder is not an Android build at all.
     *
     * Only one read per folder is ever in flight: the first caller builds, the rest
     * take what it left behind.
     */
    suspend fun read(root: Path, folder: Path): AndroidRead? {
        // One mutex per root, never removed. A second caller waits here and then finds the stamp
        // the first one wrote, so it takes that read back instead of asking Gradle again.
        val lock = locks.computeIfAbsent(root) { Mutex() }
        return lock.withLock {
            // Recorded before the Android check, so forget can find the stamp folder even for a
            // root that turned out not to be Android.
            folders[root] = folder
            // Not an Android build: nothing to read.
            if (!runInterruptible(Dispatchers.IO) { AndroidBuilds.android(root) }) {
                // Forgotten too, so a stamp check after this finds no answer.
                reads.remove(root)
                return@withLock null
            }
            val variant = chosenVariant(root)
            val read = runInterruptible(Dispatchers.IO) { kept(root, folder, variant) }
                ?: fresh(root, folder, variant)
            // A model with no Android project in it is not an Android folder.
            if (read.model.projects.none { it.android }) {
                reads.remove(root)
                return@withLock null
            }
            reads[root] = read
            read
        }
    }

    /**
     * Whether the answer has fallen behind since it was read: one of the files it
     * came from has moved, or a file it was waiting for has arrived. Only ever
     * asked of a read that is already here.
     */
    suspend fun changed(root: Path): Boolean {
        // A root that was never read, or was forgotten, never reports a change.
        val read = reads[root] ?: return false
        return runInterruptible(Dispatchers.IO) {
            // An awaited marker showing up means generated code was written since, even though no
            // stamped input moved.
            stamp(read.stamp.keys) != read.stamp || read.awaited.any { Files.exists(it) }
        }
    }

    /**
     * Drops what the folder knows: its read and the stamp it left behind.
     */
    fun forget(root: Path) {
        reads.remove(root)
        // The folder entry is kept. model.json stays on disk, but without the stamp it is never
        // taken back, so the next read asks Gradle.
        folders[root]?.let { runCatching { Files.deleteIfExists(it.resolve(STAMP)) } }
    }

    /**
     * The hint for the failure of the read, or for the first app whose generated
     * code the build has not written yet. Null for an answer that has everything.
     */
    fun note(root: Path): String? {
        val read = reads[root] ?: return null
        read.failure?.let { return "$it Until then, only the build's own code and the Android SDK can be followed, not its libraries." }
        // An app with no generated code known, or none written yet.
        val app = apps(read.model).filter { it.variant != null }.firstOrNull { read.generated[it.path]?.none != false }
            ?: return null
        // Safe: only apps with a variant pass the filter above.
        val name = app.variant!!.name
        val task = "assemble${name.replaceFirstChar { it.uppercase() }}"
        // For variant "debug": "assembleDebug" for the root project ":", ":app:assembleDebug" for
        // ":app".
        return "BuildConfig, R and view bindings are made by the build: build $name once " +
            "(${if (app.path == ":") task else "${app.path}:$task"}) to follow them."
    }

    /**
     * The variants to choose from, or null when there is no read, the read failed,
     * or the apps have no variants. The one in use is the requested one if an app
     * has it, the first app's own otherwise.
     */
    fun variants(root: Path): AndroidVariants? {
        val read = reads[root] ?: return null
        // No model, none to choose from.
        if (read.failure != null) return null
        val apps = apps(read.model)
        val names = apps.flatMap { it.variants }.distinct()
        // No variants, nothing to choose.
        if (names.isEmpty()) return null
        // The requested name still goes out as the third value even when no app has it and another
        // is active.
        val active = read.model.requested?.takeIf { req -> apps.any { it.variant?.name == req } }
            ?: apps.firstNotNullOfOrNull { it.variant?.name }
        return AndroidVariants(names, active, read.model.requested)
    }

    /** The Android application projects, or all Android projects when there is none; most variants first. */
    private fun apps(model: GradleModel): List<GradleModelProject> {
        val android = model.projects.filter { it.android }
        // The sort is stable and by descending variant count, so the first app is the one with the
        // most variants.
        return android.filter { it.application }.ifEmpty { android }.sortedByDescending { it.variants.size }
    }

    private suspend fun fresh(root: Path, folder: Path, variant: String?): AndroidRead {
        // Where the model job writes the model.
        val saved = folder.resolve(MODEL)
        var failed: GradleModelResult.Failed? = null
        val result = try {
            val task = notifier.begin(Work("android-model", "Android build model", root.toString()))
            try {
                val done = gradle.read(root, saved, variant)
                if (done is GradleModelResult.Failed) {
                    failed = done
                    // A failed result is thrown so the catches below mark the task failed. The
                    // outer catch then turns it back into a result, and failed keeps its reason.
                    throw IllegalStateException(done.reason.toString())
                }
                task.done("Read with Gradle")
                done
            } catch (e: CancellationException) {
                task.cancelled()
                throw e
            } catch (e: InterruptedException) {
                task.cancelled()
                throw e
            } catch (e: Throwable) {
                task.failed(FailureReason.of(e))
                throw e
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            // failed is null only when some other IllegalStateException got here. Any other
            // throwable is not caught and leaves the read.
            failed ?: GradleModelResult.Failed(GradleFailure.sentence(""))
        }
        return runInterruptible(Dispatchers.IO) {
            val (model, failure) = when (result) {
                is GradleModelResult.Read -> result.model to null
                is GradleModelResult.Failed -> FolderModel.of(root, sdk.platform(root), result.javaHome) to result.reason
            }
            // Without a model from Gradle, the inputs are guessed.
            val inputs = if (failure != null) guessedInputs(root, model) else model.inputs
            val stamp = stamp(inputs)
            Files.createDirectories(folder)
            // The stamp is written even for a failure. A later read then rebuilds the folder model
            // from it without asking Gradle until an input moves.
            Files.writeString(folder.resolve(STAMP), Json.write(Kept(failure, variant, stamp, model.javaHome)))
            complete(model, failure, stamp)
        }
    }

    /**
     * Takes back what a previous read decided and wrote down; returns null when
     * there is none, or when one of the files it came from has changed since.
     */
    private fun kept(root: Path, folder: Path, variant: String?): AndroidRead? {
        val stamp = folder.resolve(STAMP)
        if (!Files.isRegularFile(stamp)) return null
        val kept = runCatching { Json.mapper.readValue(Files.readString(stamp), Kept::class.java) }.getOrNull()
            ?: return null
        // Kept for another variant, another format or changed inputs: not taken back.
        if (kept.format != 2 || kept.variant != variant || stamp(kept.stamp.keys) != kept.stamp) return null
        kept.failure?.let { return complete(FolderModel.of(root, sdk.platform(root), kept.javaHome), it, kept.stamp) }
        val at = folder.resolve(MODEL)
        if (!Files.isRegularFile(at)) return null
        val model = runCatching { Json.mapper.readValue(Files.readString(at), GradleModel::class.java) }.getOrNull()
            ?: return null
        // Both roots are resolved to real paths, so a symlinked or relative root still matches,
        // but a model written for another root does not.
        if (model.format != GradleModel.FORMAT || real(Path.of(model.root)) != real(root)) return null
        // A model whose classpath files are gone is not taken back.
        val files = model.projects.asSequence().flatMap { project ->
            project.bootClasspath.asSequence() +
                project.components.asSequence().flatMap { it.classpath?.libraries.orEmpty().asSequence().map { library -> library.file } }
        }.distinct()
        if (!files.all { Files.exists(Path.of(it)) }) return null
        return complete(model, null, kept.stamp)
    }

    /** The answer a read leaves behind: its model, and what it is still short of. */
    private fun complete(model: GradleModel, failure: String?, stamp: Map<String, String>): AndroidRead {
        val android = model.projects.filter { it.android }
        val generated = android.associate { it.path to AndroidGenerated.of(it) }
        // After a failure nothing is awaited; otherwise the markers of projects
        // whose generated code is not there yet.
        val awaited = when {
            // With nothing awaited, a failed read only ever changes through its stamp.
            failure != null -> emptyList()
            else -> android
                .filter { generated[it.path]?.none == true }
                .flatMap { AndroidGenerated.markers(it) }
        }
        return AndroidRead(model, failure, generated, awaited, stamp)
    }

    /** Each input's modification time and size, or [GONE] when it cannot be read. */
    private fun stamp(inputs: Collection<String>): Map<String, String> = inputs.associateWith { file ->
        val input = Path.of(file)
        // For example "1000:512". An input stamped GONE that later appears changes the stamp, and
        // so does one that disappears.
        runCatching { "${Files.getLastModifiedTime(input).toMillis()}:${Files.size(input)}" }.getOrDefault(GONE)
    }

    /** Whether [path] is a Gradle script or a version catalog. */
    private fun isBuildScript(path: Path): Boolean = Files.isRegularFile(path) &&
        path.fileName.toString().let { name -> name.endsWith(".gradle") || name.endsWith(".kts") || name.endsWith(".toml") }

    /**
     * The files to stamp when there was no model to ask: where the build would
     * have read them.
     */
    private fun guessedInputs(root: Path, model: GradleModel): List<String> {
        // Only list it: Files.walk holds the directory open until it is closed.
        val catalog = root.resolve("gradle").let { dir ->
            if (!Files.isDirectory(dir)) return@let emptyList<String>()
            // Depth 0 is gradle/ itself, so files up to three levels below it count.
            // libs.versions.toml may also be in the fixed list; distinct drops the repeat.
            Files.walk(dir, 3).use { it.asSequence().filter(::isBuildScript).map(Path::toString).toList() }
        }
        return (
            listOf(
                "settings.gradle", "settings.gradle.kts", "build.gradle", "build.gradle.kts",
                "gradle.properties", "local.properties", "gradle/libs.versions.toml",
                "gradle/wrapper/gradle-wrapper.properties",
            ).map { root.resolve(it).toString() } + catalog +
                model.projects.flatMap { FolderModel.SCRIPTS.map { p -> Path.of(it.dir).resolve(p).toString() } }
            ).distinct()
    }

    // A path that does not exist cannot be resolved and is compared absolute and normalized.
    private fun real(path: Path): Path = runCatching { path.toRealPath() }.getOrDefault(path.toAbsolutePath().normalize())

    /**
     * What a read left behind; only [format] two is taken back up.
     */
    private data class Kept(
        val failure: String? = null,
        val variant: String? = null,
        val stamp: Map<String, String> = emptyMap(),
        val javaHome: String? = null,
        val format: Int = 2,
    )

    private companion object {
        const val STAMP = "read.json"
        const val MODEL = "model.json"

        /** The stamp of a file that cannot be read. */
        const val GONE = "gone"
    }
}
