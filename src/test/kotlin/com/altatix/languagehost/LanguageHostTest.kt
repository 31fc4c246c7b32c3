/*
 * Drives LanguageHost end to end. It starts real processes from the script in
 * stubs/language-server, either through the shipped adapters or through stub adapters for .txt
 * files. Each test builds its hosts with host(), which also calls folder(), and every host is
 * closed afterward so no server outlives its test. Checks that depend on a process stopping are
 * polled with eventually. The last test runs SyncTimer alone against a counting clock.
 */
package com.altatix.languagehost

import com.altatix.languageserver.Readiness
import com.altatix.languageserver.SessionStatus
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod
import org.junit.jupiter.api.io.TempDir

/** The host's jobs, run against the stand-in server in stubs/ through the real adapters. */
class LanguageHostTest {
    @TempDir lateinit var dir: Path

    /**
     * Resolved against the working directory, so the tests must run where stubs/ sits.
     */
    private val stubs: Path = Path.of("stubs/language-server").toAbsolutePath()
    private val hosts = mutableListOf<LanguageHost>()

    /**
     * Every host uses dir/data as its data folder, which the Kotlin test relies on.
     */
    private fun host(
        root: () -> Path? = { dir },
        adapters: List<LanguageAdapter> = LanguageAdapters.all,
        // The servers run with the finder's folders as their PATH, so the stand-in finds python3.
        bins: List<Path> = listOf(stubs) + ExecutableFinder.searched(),
        tools: Path? = null,
    ) = LanguageHost(root, { dir.resolve("data") }, adapters = adapters, executables = ExecutableFinder(bins), tools = tools)
        .also { hosts += it; it.folder() }

    @AfterTest fun close() = hosts.forEach { it.close() }

    /**
     * Serves .txt as plaintext, with the script as its command unless another is given. By default
     * restartWhen returns null, so its value never changes.
     */
    private fun stub(id: String, restartWhen: (LaunchContext) -> Any? = { null }, command: List<String> = listOf(stubs.resolve("language-server").toString())) =
        LanguageAdapter(id, id, mapOf("txt" to "plaintext"), "install $id", { command }, restartWhen = restartWhen)

    /**
     * Fails the test unless start gives Running, and yields its server.
     */
    private suspend fun started(host: LanguageHost, adapter: LanguageAdapter, root: Path = dir) =
        assertIs<ServerStart.Running>(host.start(adapter, root)).server

    /**
     * Polls every 20 ms and gives up after 10 seconds by throwing from withTimeout.
     */
    private suspend fun eventually(what: String, check: () -> Boolean) =
        withTimeout(10.seconds) { while (!check()) delay(20) }.also { assertTrue(check(), what) }

    private val hover = JsonRpcMethod.request("textDocument/hover", Hover::class.java, HoverParams::class.java)

    private suspend fun hoverAt(server: RunningServer, file: Path): String? =
        server.session.request<Hover?>(hover, HoverParams(TextDocumentIdentifier(file.toUri().toString()), Position(0, 1)))?.contents?.right?.value

    @Test fun `start gives a running server and a second start reuses it`() = runBlocking {
        val host = host()
        val first = started(host, LanguageAdapters.rust)
        assertTrue(first.alive)
        assertSame(first, started(host, LanguageAdapters.rust))
    }

    @Test fun `a changed restartWhen value restarts the server`() = runBlocking {
        var value = 1
        val adapter = stub("stub", restartWhen = { value })
        val host = host(adapters = listOf(adapter))
        val first = started(host, adapter)
        // Changed between the two starts, so the second start sees a different value and launches
        // a new server.
        value = 2
        val second = started(host, adapter)
        assertTrue(first !== second)
        eventually("the old server stops") { first.session.status.value.phase == SessionStatus.Phase.STOPPED }
    }

    @Test fun `the adapter's cap stops its least recently used server`() = runBlocking {
        val host = host()
        val (a, b, c) = listOf("a", "b", "c").map { Files.createDirectories(dir.resolve(it)) }
        val first = started(host, LanguageAdapters.java, a)
        val second = started(host, LanguageAdapters.java, b)
        // Java's cap allows two servers here: after a, b and a again, starting c stops b rather
        // than a.
        started(host, LanguageAdapters.java, a) // a is used again, so b is now the least recently used
        started(host, LanguageAdapters.java, c)
        assertNull(host.running("java", b))
        assertSame(first, host.running("java", a))
        eventually("b's server stops") { second.session.status.value.phase == SessionStatus.Phase.STOPPED }
    }

    @Test fun `a missing command is unavailable with the install line, and installable when an installer is offered`() = runBlocking {
        // With no bins, no server is found; only the tools folder is given.
        val host = host(bins = emptyList(), tools = dir.resolve("tools"))
        val swift = assertIs<ServerStart.Unavailable>(host.start(LanguageAdapters.swift, dir))
        assertTrue(LanguageAdapters.swift.install in swift.reason)
        assertEquals(false, assertIs<ServerState.Unavailable>(host.state(LanguageAdapters.swift, dir)).installable)
        assertIs<ServerStart.Unavailable>(host.start(LanguageAdapters.java, dir))
        // With that tools folder Java counts as installable, while Swift does not.
        assertEquals(true, assertIs<ServerState.Unavailable>(host.state(LanguageAdapters.java, dir)).installable)
    }

    @Test fun `a server that fails to start is not relaunched within the retry window and its failure is kept`() = runBlocking {
        val count = dir.resolve("launches")
        // Each launch appends a line to count and exits 3, so the file's line count is the number
        // of launches.
        val adapter = stub("broken", command = listOf("sh", "-c", "echo x >> '$count'; exit 3"))
        val host = host(adapters = listOf(adapter))
        assertIs<ServerStart.Unavailable>(host.start(adapter, dir))
        assertIs<ServerStart.Unavailable>(host.start(adapter, dir))
        assertIs<ServerState.Unavailable>(host.state(adapter, dir))
        // Only one line: the second start came within the retry window and launched nothing.
        assertEquals(1, Files.readAllLines(count).size)
        eventually("the failure is kept") { host.lastSync("broken", dir)?.outcome == "failed" }
    }

    @Test fun `a change of folder stops every server`() = runBlocking {
        var open: Path = dir
        val host = host(root = { open })
        val server = started(host, LanguageAdapters.swift)
        // The root lambda reads open, so this changes the folder that the next folder() call sees.
        open = dir.resolve("other")
        host.folder()
        assertNull(host.running("swift", dir))
        eventually("the server stops") { server.session.status.value.phase == SessionStatus.Phase.STOPPED }
    }

    @Test fun `filesChanged syncs held documents, opens only with hold, closes deleted ones and drops outside paths`() = runBlocking {
        val host = host()
        val server = started(host, LanguageAdapters.rust)
        val file = dir.resolve("a.rs").also { it.writeText("alpha") }
        val uri = file.toUri().toString()
        // Without hold, a document the server does not already hold stays unopened.
        host.filesChanged(listOf("a.rs"))
        assertNull(server.session.heldText(uri))
        // hold opens a.rs, and "../outside.rs" lies outside the root and is dropped.
        host.filesChanged(listOf("a.rs", "../outside.rs"), hold = true)
        assertEquals("alpha", server.session.heldText(uri))
        // The hover comes back as the text the server holds.
        assertEquals("alpha", hoverAt(server, file))
        file.writeText("beta")
        // A later change to a held document is sent even without hold.
        host.filesChanged(listOf("a.rs"))
        assertEquals("beta", hoverAt(server, file))
        Files.delete(file)
        // The deleted file's document is closed, and a hover then gives nothing.
        host.filesChanged(listOf("a.rs"))
        assertNull(server.session.heldText(uri))
        assertNull(hoverAt(server, file))
    }

    @Test fun `syncingSince and lastSync follow a load, then a reload after a change`() = runBlocking {
        val host = host()
        started(host, LanguageAdapters.rust)
        // The first span opens at launch and is named start.
        eventually("the start is timed") { host.lastSync("rust", dir)?.kind == "start" }
        assertEquals("Indexing", host.lastSync("rust", dir)?.task)
        assertEquals("ready", host.lastSync("rust", dir)?.outcome)
        // Null once the load has finished.
        assertNull(host.syncingSince("rust", dir))
        dir.resolve("b.rs").writeText("fn")
        // Passing b.rs as created makes the next load a reload.
        host.filesChanged(listOf("b.rs"), created = listOf("b.rs"))
        eventually("the reload is timed") { host.lastSync("rust", dir)?.kind == "reload" }
    }

    @Test fun `state goes from stopped through running, and a recent failure outranks a missing command`() = runBlocking {
        val host = host()
        assertEquals(ServerState.Stopped, host.state(LanguageAdapters.rust, dir))
        started(host, LanguageAdapters.rust)
        assertIs<ServerState.Running>(host.state(LanguageAdapters.rust, dir))
        // false exits non-zero at once, so this start fails.
        val broken = stub("broken", command = listOf("false"))
        val other = host(adapters = listOf(broken))
        other.start(broken, dir)
        // The reason names the failed start.
        assertTrue("could not start" in assertIs<ServerState.Unavailable>(other.state(broken, dir)).reason)
    }

    @Test fun `the warmer starts the two biggest languages' servers for their most common project`() = runBlocking {
        val host = host()
        val crate = Files.createDirectories(dir.resolve("crate"))
        crate.resolve("Cargo.toml").writeText("[package]")
        // Seven Swift, six Rust, five Java and one Go file, so Swift and Rust are the two biggest.
        val files = List(6) { "crate/src/$it.rs" } + List(7) { "app/$it.swift" } + List(5) { "j/$it.java" } + "x.go"
        val warmed = ServerWarmer(host, CoroutineScope(Dispatchers.Default)).warm(dir, files)
        // Swift roots at dir, with no Package.swift anywhere, and Rust at crate, from its
        // Cargo.toml; Java, third by count, is not warmed.
        assertEquals(mapOf("swift" to dir, "rust" to crate), warmed)
        eventually("both servers run") { host.running("rust", crate) != null && host.running("swift", dir) != null }
    }

    @Test fun `close ends every server process`() = runBlocking {
        val host = host()
        val servers = listOf(LanguageAdapters.rust, LanguageAdapters.swift).map { started(host, it) }
        host.close()
        // Checked right after close, so close has already stopped each session.
        assertTrue(servers.all { it.session.status.value.phase == SessionStatus.Phase.STOPPED })
        // No child process of this JVM is left alive.
        assertTrue(ProcessHandle.current().children().noneMatch { it.isAlive })
    }

    @Test fun `the java adapter reads a jdt class's source through its server, and no file's`() = runBlocking {
        val session = started(host(), LanguageAdapters.java).session
        val source = LanguageAdapters.java.virtualSource!!
        val uri = "jdt://contents/rt.jar/java.lang/String.class"
        // The text is what the server sends back for the jdt URI.
        assertEquals("// Source of $uri\nclass String {}\n", source(session, uri))
        // A file URI gets no source at all.
        assertNull(source(session, dir.resolve("A.java").toUri().toString()))
    }

    @Test fun `starting the kotlin server ends a leftover holding its system path and leaves other processes`() = runBlocking {
        fun sleeper(argument: String) = ProcessBuilder("python3", "-c", "import time; time.sleep(60)", argument).start()
        // Its path, dir/data/kotlin-lsp, is the Kotlin server's system path under this host's data
        // folder, so this process is ended.
        val leftover = sleeper("--system-path=${dir.resolve("data/kotlin-lsp")}")
        // The same flag with another path, so this process must survive.
        val other = sleeper("--system-path=${dir.resolve("elsewhere")}")
        try {
            started(host(), LanguageAdapters.kotlin)
            // Waited on, as this JVM's own record of its child's exit may lag the ending.
            assertTrue(leftover.waitFor(5, TimeUnit.SECONDS) && other.isAlive)
        } finally {
            // Both are killed and waited for, whether the test passed or not.
            listOf(leftover, other).forEach { it.destroyForcibly().waitFor() }
        }
    }

    @Test fun `the sync timer's rules`() = runBlocking {
        // Each clock read returns now and then adds one.
        var now = 100L
        fun timed(vararg states: Readiness?, settle: Boolean = true): List<String> {
            val spans = mutableListOf<String>()
            // settle is how long to wait for a first busy report, and the clock is { now++ }. Each
            // closed span is recorded as "kind began-ended task outcome".
            val timer = SyncTimer(if (settle) 1.seconds else 0.seconds, { now++ }, {}) { kind, began, ended, task, outcome ->
                spans += "$kind $began-$ended $task $outcome"
            }
            // The flow emits the given states in order. The launch span uses 10 as its start, and
            // uses 20 as its end when no busy report comes.
            runBlocking { timer.time(flow { states.forEach { emit(it) } }, 10, 20) }
            return spans
        }
        val busy = Readiness(true, "Indexing")
        // In the first case the launch span starts at 10. The idle reads 100 to close it, the next
        // busy reads 101 and the last idle reads 102, leaving now at 103 for the reset.
        val idle = Readiness(false, null)
        // Busy at once: the first span opens at the launch and closes on the next idle report.
        assertEquals(listOf("start 10-100 Indexing ready", "reload 101-102 Indexing ready"), timed(busy, idle, busy, idle))
        // No busy report within the settle time: the launch itself counts as the start.
        now = 100
        assertEquals(listOf("start 10-20 null ready"), timed(idle, settle = false))
        // The process ends before the first span closes.
        assertEquals(listOf("start 10-100 null stopped"), timed(null))
        // A span still open when the reports end is recorded as stopped.
        now = 100
        assertEquals(listOf("start 10-100 Indexing stopped"), timed(busy))
    }
}
