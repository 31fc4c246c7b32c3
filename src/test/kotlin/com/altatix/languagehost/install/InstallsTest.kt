/*
 * Tests the server installers and LanguageHost's install flow. CommandInstall runs a helper tool
 * that it finds through one ExecutableFinder and then looks for the server through another; the
 * tests check that its failures carry a 409 or 502 status. A ServerInstall held open by two
 * CompletableDeferreds lets the test catch the host mid-install and read its Installing state.
 * JdtlsInstall is fed a tar.gz from a local HttpServer and checked for download, checksum,
 * unpacking and its launch command. It must also refuse bad cases and leave what is already on
 * disk untouched.
 */
package com.altatix.languagehost.install

import com.altatix.languagehost.ExecutableFinder
import com.altatix.languagehost.LanguageAdapter
import com.altatix.languagehost.LanguageHost
import com.altatix.languagehost.ServerStart
import com.altatix.languagehost.ServerState
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.junit.jupiter.api.io.TempDir

class InstallsTest {
    @TempDir
    lateinit var dir: Path

    /** A CommandInstall whose tool `maker`, when [script] is given, is a shell script with that body. */
    private fun commandInstall(name: String, script: String?): Pair<CommandInstall, Path> {
        // tools and bin are kept apart: the install runs maker from tools, while found looks for
        // server only in bin, so installed depends on what the tool really wrote.
        val tools = Files.createDirectories(dir.resolve("$name/tools"))
        val bin = Files.createDirectories(dir.resolve("$name/bin"))
        script?.let { Files.writeString(tools.resolve("maker"), "#!/bin/sh\n$it\n").toFile().setExecutable(true) }
        val server = bin.resolve("server")
        val install = CommandInstall(
            "test server", "maker", listOf(server.toString()), "maker",
            found = { ExecutableFinder(listOf(bin)).find("server") },
            executables = ExecutableFinder(listOf(tools)),
        )
        return install to server
    }

    @Test
    fun `CommandInstall installs through its tool and refuses when the tool is missing, fails or installs nowhere`() = runBlocking {
        // The tool writes an executable script to its first argument, which must therefore be the
        // server path from the command list.
        val writes = """echo '#!/bin/sh' > "$1" && /bin/chmod +x "$1""""
        val (good, server) = commandInstall("good", writes)
        assertFalse(good.installed())
        good.install()
        assertTrue(good.installed())
        assertEquals(listOf(server.toString()), good.command(dir))

        // The failing tool writes the server too, so only its exit status can make it fail.
        for ((name, script, status) in listOf(Triple("missing", null, 409), Triple("failing", "$writes; exit 1", 502), Triple("nowhere", "exit 0", 502))) {
            val (install, _) = commandInstall(name, script)
            assertEquals(status, assertFailsWith<ServerInstallException>(name) { install.install() }.status, name)
        }
    }

    @Test
    fun `LanguageHost install reports progress through state and clears the missing note`() {
        // reported tells the test that progress was sent; gate keeps the install running until the
        // test has read the state.
        val reported = CompletableDeferred<Unit>()
        val gate = CompletableDeferred<Unit>()
        var done = false
        val install = object : ServerInstall {
            override val label = "x server"
            // done turns true only after the gate opens, so the host sees the server as missing
            // until then.
            override fun installed() = done
            override suspend fun install(onProgress: suspend (InstallProgress) -> Unit) {
                onProgress(InstallProgress(1, 2))
                reported.complete(Unit)
                gate.await()
                done = true
            }
            // With no command, start can never run the server in this test.
            override fun command(data: Path): List<String>? = null
        }
        val adapter = LanguageAdapter("x", "X", mapOf("x" to "x"), "install x", command = { null }, installer = { install })
        val host = LanguageHost(root = { dir }, dataDir = { it.resolve(".data") }, adapters = listOf(adapter), tools = Files.createDirectories(dir.resolve("tools")))
        try {
            runBlocking {
                // The server is neither found nor runnable, so start gives Unavailable and the
                // state offers installing it.
                assertIs<ServerStart.Unavailable>(host.start(adapter, dir))
                assertTrue(assertIs<ServerState.Unavailable>(host.state(adapter, dir)).installable)

                // install runs in a child coroutine of runBlocking, so it goes on while the test
                // waits on reported.
                val job = launch { host.install(adapter) }
                reported.await()
                val progress = assertIs<ServerState.Installing>(host.state(adapter, dir))
                // The state carries the last progress sent, 1 of 2, as Long values.
                assertEquals(1L to 2L, progress.done to progress.total)

                gate.complete(Unit)
                job.join()
                // Once install returns, installed is true and the state falls back to Stopped.
                assertEquals(ServerState.Stopped, host.state(adapter, dir))
            }
        } finally {
            host.close()
        }
    }

    /** A tar.gz holding a launcher jar and the Linux configuration folder. */
    private fun distribution(): ByteArray {
        val bytes = ByteArrayOutputStream()
        TarArchiveOutputStream(GzipCompressorOutputStream(bytes)).use { tar ->
            val jar = "jar".toByteArray()
            // A tar entry's size must be set before its bytes are written; this jar is what the
            // launch command later names after -jar.
            tar.putArchiveEntry(TarArchiveEntry("plugins/org.eclipse.equinox.launcher_1.0.0.jar").apply { size = jar.size.toLong() })
            tar.write(jar)
            tar.closeArchiveEntry()
            // The trailing slash makes this a directory entry.
            tar.putArchiveEntry(TarArchiveEntry("config_linux/"))
            tar.closeArchiveEntry()
        }
        return bytes.toByteArray()
    }

    /** Serves [body] on 127.0.0.1 for the length of [block]: at /x.tar.gz with 200, elsewhere with 404. */
    private fun <T> serving(body: ByteArray, block: (Int) -> T): T {
        // Port 0 lets the system pick a free port, which is handed to block.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.use {
                // The 404 answer still carries the whole archive, so only the status can make that
                // download fail.
                it.sendResponseHeaders(if (it.requestURI.path == "/x.tar.gz") 200 else 404, body.size.toLong())
                it.responseBody.write(body)
            }
        }
        server.start()
        try {
            return block(server.address.port)
        } finally {
            server.stop(0)
        }
    }

    /**
     * Lower-case hex, two digits per byte, as JdtlsRelease is given it.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * os and arch are fixed, so the result does not depend on the machine that runs the test.
     */
    private fun jdtls(home: String, sha256: String, url: String) =
        JdtlsInstall(dir.resolve(home), JdtlsRelease("1.0", "b", sha256, URI(url)), os = "Linux", arch = "amd64")

    @Test
    fun `JdtlsInstall downloads, checks and unpacks a release, then launches its jar`() {
        val archive = distribution()
        serving(archive) { port ->
            val install = jdtls("servers", sha256(archive), "http://127.0.0.1:$port/x.tar.gz")
            runBlocking { install.install() }
            assertTrue(install.installed())
            val command = install.command(dir.resolve("data"))!!
            val jar = install.distribution.resolve("plugins/org.eclipse.equinox.launcher_1.0.0.jar")
            // The argument after -jar is the launcher jar inside the unpacked distribution.
            assertEquals(jar.toString(), command[command.indexOf("-jar") + 1])
        }
    }

    @Test
    fun `JdtlsInstall refuses a download with another checksum or a 404, and a version folder that holds something else`() {
        // Every answer carries a whole release, so only the checksum, the status or the folder can
        // refuse it.
        val archive = distribution()
        // Version folder c/1.0 already holds a file before the install, so that case must be
        // refused with 409.
        val stray = Files.createDirectories(dir.resolve("c/1.0")).resolve("stray")
        Files.writeString(stray, "left over")
        serving(archive) { port ->
            val cases = mapOf(
                "checksum" to (jdtls("a", "0".repeat(64), "http://127.0.0.1:$port/x.tar.gz") to 502),
                "404" to (jdtls("b", sha256(archive), "http://127.0.0.1:$port/gone.tar.gz") to 502),
                "stray" to (jdtls("c", sha256(archive), "http://127.0.0.1:$port/x.tar.gz") to 409),
            )
            for ((name, case) in cases) {
                val (install, status) = case
                val failure = assertFailsWith<ServerInstallException>(name) { runBlocking { install.install() } }
                assertEquals(status, failure.status, name)
                // No refused install may leave the server counted as installed.
                assertFalse(install.installed(), name)
            }
        }
        // The refusal left the stray file as it was.
        assertEquals("left over", Files.readString(stray))
    }
}
