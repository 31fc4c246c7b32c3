package com.altatix.languagehost.install

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.Duration
import java.util.Comparator
import java.util.concurrent.atomic.AtomicLong

import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream

/**
 * Brings up and launches the Eclipse JDT language server: fetches the Eclipse distribution once,
 * checks it against the pinned digest, unpacks it, and thereafter starts the server from that
 * local drop.
 *
 * The distribution unpacks once under [home], in a folder named for its version.
 */
class JdtlsInstall(
    /** The folder the language servers live in. */
    private val home: Path,
    /** The release to install. Pinned by default. */
    private val release: JdtlsRelease = JdtlsRelease.pinned(),
    /** The java executable the language server runs on; this process's own by default. */
    private val java: () -> String = { ProcessHandle.current().info().command().orElse("java") },
    private val os: String = System.getProperty("os.name").orEmpty(),
    private val arch: String = System.getProperty("os.arch").orEmpty(),
    private val http: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(20))
        .build(),
) : ServerInstall {

    /** Calls to install queue on this rather than race two installs. */
    private val lock = Mutex()

    /** Where this release is unpacked. */
    val distribution: Path get() = home.resolve(release.version)

    override val label: String get() = "Java language server (Eclipse JDT LS ${release.version})"

    override fun installed(): Boolean = launcher(distribution) != null

    /** Fetches and unpacks the distribution, unless it is already installed. */
    override suspend fun install(onProgress: suspend (InstallProgress) -> Unit) {
        // Checked once without the lock so an installed release costs no waiting; a caller that
        // finds it missing then queues on the lock.
        if (runInterruptible(Dispatchers.IO) { installed() }) return
        lock.withLock {
            // Checked again under the lock: a caller that waited while another install finished
            // must not download a second time.
            if (!runInterruptible(Dispatchers.IO) { installed() }) download(onProgress)
        }
    }

    /**
     * The launch for the distribution as it stands, or null before it is fetched -- installing it
     * is a separate step this line does not take.
     *
     * The distribution is only ever read; the server's own configuration and workspace live
     * under [data].
     */
    override fun command(data: Path): List<String>? {
        // Null means install() has yet to run or did not finish.
        val jar = launcher(distribution) ?: return null
        return listOf(
            java(),
            "-Declipse.application=org.eclipse.jdt.ls.core.id1",
            "-Dosgi.bundles.defaultStartLevel=4",
            "-Declipse.product=org.eclipse.jdt.ls.core.product",
            "-Dosgi.checkConfiguration=true",
            // The shared configuration is the drop itself, read-only.
            "-Dosgi.sharedConfiguration.area=" + distribution.resolve(configuration()),
            "-Dosgi.sharedConfiguration.area.readOnly=true",
            "-Dosgi.configuration.cascaded=true",
            "-Xms256m",
            "-Xmx2G",
            "--add-modules=ALL-SYSTEM",
            "--add-opens", "java.base/java.util=ALL-UNNAMED",
            "--add-opens", "java.base/java.lang=ALL-UNNAMED",
            "-jar", jar.toString(),
            // The server's own configuration area and workspace, both under data.
            "-configuration", data.resolve("jdtls-configuration").toString(),
            "-data", data.resolve("jdtls").toString(),
        )
    }

    /** The configuration folder for the platform this JVM runs on. */
    private fun configuration(): String {
        val arm = "aarch64" in arch || "arm64" in arch
        return when {
            os.startsWith("Mac", ignoreCase = true) -> if (arm) "config_mac_arm" else "config_mac"
            os.startsWith("Windows", ignoreCase = true) -> "config_win"
            else -> if (arm) "config_linux_arm" else "config_linux"
        }
    }

    private fun launcher(folder: Path): Path? {
        val plugins = folder.resolve("plugins")
        // Without the configuration folder for this OS and architecture, the drop counts as not
        // installed.
        if (!plugins.isDirectory() || !folder.resolve(configuration()).isDirectory()) return null
        return Files.list(plugins).use { files ->
            files.filter { LAUNCHER.matches(it.name) }.findFirst().orElse(null)
        }
    }

    /**
     * Unpacks into a scratch folder beside the install and only then moves it into place -- so a
     * half-unpacked folder is never taken for an install.
     */
    private suspend fun download(onProgress: suspend (InstallProgress) -> Unit) = coroutineScope {
        runInterruptible(Dispatchers.IO) { Files.createDirectories(home) }
        // Caps the whole download at 30 minutes, apart from the 20-second connect timeout.
        val request = HttpRequest.newBuilder(release.url).timeout(Duration.ofMinutes(30)).GET().build()
        val response = try {
            http.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream()).await()
        } catch (failure: IOException) {
            throw ServerInstallException(503, "The $label could not be downloaded: this machine could not reach download.eclipse.org. Check the network and try again.")
        }

        // Null when the response has no content-length, so progress then carries no total.
        val total = response.headers().firstValueAsLong("content-length").takeIf { it.isPresent }?.asLong
        val received = AtomicLong()
        // Tells progress every TICK until cancelled, reading the count that Counted advances on
        // the I/O thread.
        val telling = launch {
            while (true) {
                onProgress(InstallProgress(received.get(), total))
                delay(TICK)
            }
        }

        // The scratch folder sits under home, so the move in place() stays on one file system, and
        // its leading dot keeps place() from deleting it as an old release while an install runs.
        val work = runInterruptible(Dispatchers.IO) { Files.createTempDirectory(home, ".download-") }
        try {
            runInterruptible(Dispatchers.IO) {
                interruptibly {
                    // The status is checked inside use so the body is closed on a non-200 answer
                    // too.
                    response.body().use { body ->
                        if (response.statusCode() != 200) {
                            throw ServerInstallException(502, "The $label could not be downloaded (download.eclipse.org answered ${response.statusCode()}).")
                        }
                        val archive = work.resolve("jdtls.tar.gz")
                        val digest = MessageDigest.getInstance("SHA-256")
                        try {
                            Files.copy(DigestInputStream(Counted(body, received), digest), archive)
                        } catch (failure: IOException) {
                            // An interrupt that surfaces as an I/O failure is rethrown unchanged
                            // so interruptibly reports it as cancellation, not as a broken
                            // download.
                            if (givenUp(failure)) throw failure
                            throw ServerInstallException(503, "The $label stopped arriving part way through its download. Try again.")
                        }

                        // Catches a bad connection as well as a bad mirror: a partial file never
                        // hashes to what we pinned.
                        if (digest.digest().joinToString("") { "%02x".format(it) } != release.sha256) {
                            throw ServerInstallException(502, "The $label that arrived is not the one expected (its checksum differs), so it was not kept.")
                        }

                        place(unpack(archive, Files.createDirectories(work.resolve("unpacked"))))
                    }
                }
            }
            // Stops the ticker before the final report so no earlier tick is told after the full
            // count.
            telling.cancel()
            onProgress(InstallProgress(received.get(), total))
        } finally {
            telling.cancel()
            // NonCancellable so the scratch folder and its partial archive are removed even when
            // the install was cancelled or failed.
            withContext(NonCancellable + Dispatchers.IO) { deleteTree(work) }
        }
    }

    private fun unpack(archive: Path, into: Path): Path {
        TarArchiveInputStream(GzipCompressorInputStream(Files.newInputStream(archive).buffered())).use { tar ->
            while (true) {
                // Lets a cancellation stop the unpacking between entries.
                if (Thread.currentThread().isInterrupted) throw InterruptedException()
                val entry = tar.nextEntry ?: break
                val path = into.resolve(entry.name).normalize()
                // Entries whose names resolve outside the target, such as ones using "..", and all
                // links are skipped rather than written.
                if (!path.startsWith(into) || entry.isSymbolicLink || entry.isLink) continue
                when {
                    entry.isDirectory -> Files.createDirectories(path)
                    entry.isFile -> {
                        Files.createDirectories(path.parent)
                        // Without REPLACE_EXISTING this throws FileAlreadyExistsException if the
                        // archive lists the same file twice.
                        Files.copy(tar, path)
                    }
                }
            }
        }
        // Rejects the archive before it is moved unless it holds plugins, this platform's
        // configuration folder and a launcher jar.
        launcher(into) ?: throw ServerInstallException(502, "The $label that arrived has no server in it, so it was not kept.")
        return into
    }

    private fun place(unpacked: Path) {
        try {
            // The folder appears under its version name whole or not at all; an existing target
            // raises a FileSystemException, of a kind that depends on the platform (on Linux a
            // plain one).
            Files.move(unpacked, distribution, StandardCopyOption.ATOMIC_MOVE)
        } catch (failure: FileSystemException) {
            // Something is already there. An install another process finished first counts as
            // success; anything incomplete in the way is left for the user to remove.
            if (!installed()) throw ServerInstallException(409, "The Java language server's folder holds something else. Remove $distribution and try again.")
        }
        // Only once this release is in place do the older ones go.
        Files.list(home).use { folders -> folders.toList() }
            .filter { it != distribution && !it.name.startsWith(".") && it.isDirectory() }
            .forEach { deleteTree(it) }
    }

    // An interrupt can show up either as the cause of the IOException or only as the thread's
    // interrupt flag.
    private fun givenUp(failure: IOException): Boolean =
        failure.cause is InterruptedException || Thread.currentThread().isInterrupted

    /** Runs [work], turning an I/O failure caused by an interrupt into an [InterruptedException]. */
    private inline fun <T> interruptibly(work: () -> T): T =
        try {
            work()
        } catch (failure: IOException) {
            if (givenUp(failure)) throw InterruptedException()
            throw failure
        }

    /** Counts the bytes read through it into [count], so progress can be told while the copy runs. */
    private class Counted(input: InputStream, private val count: AtomicLong) : FilterInputStream(input) {
        override fun read(): Int = super.read().also { if (it >= 0) count.incrementAndGet() }
        /**
         * A count of -1 at the end of the stream, or 0 for an empty read, adds nothing.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int =
            super.read(b, off, len).also { if (it > 0) count.addAndGet(it.toLong()) }
    }

    private companion object {
        val LAUNCHER = Regex("""org\.eclipse\.equinox\.launcher_[\w.\-]+\.jar""")
        val TICK = 250.milliseconds

        /**
         * Reverse order deletes each child before its parent folder; a missing path is left alone.
         */
        fun deleteTree(path: Path) {
            if (!path.exists()) return
            Files.walk(path).use { walk ->
                walk.sorted(Comparator.reverseOrder()).forEach { it.deleteIfExists() }
            }
        }
    }
}
