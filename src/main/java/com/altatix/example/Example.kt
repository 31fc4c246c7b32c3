/*
 * Runs the library end to end from the command line over one folder. It builds a LanguageHost with
 * Android Gradle models and console reporting, and optionally installs the server for the file's
 * language while printing byte progress. It then starts that server, asks it for a hover at the
 * file's first identifier, and waits up to a minute for a sync record. The host is closed in the
 * finally block on every path, the early returns included.
 */
package com.altatix.example

import com.altatix.languagehost.LanguageHost
import com.altatix.languagehost.ServerStart
import com.altatix.languagehost.ServerState
import com.altatix.languagehost.ServerSyncTiming
import com.altatix.languagehost.ServerSyncs
import com.altatix.languagehost.android.AndroidModels
import com.altatix.languagehost.android.JavaAndroidWorkspace
import com.altatix.languagehost.android.KotlinAndroidWorkspace
import com.altatix.languagehost.android.ProcessGradleModels
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Running
import com.altatix.notification.Work
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod

/** Opens FOLDER as an editor would, and asks the server of FILE for a hover: `FOLDER FILE [install]`. */
fun main(args: Array<String>) = runBlocking {
    // Made absolute and normalized, so folder.resolve(file) below gives an absolute path whose URI
    // the server can match.
    val folder = Path.of(args[0]).toAbsolutePath().normalize()
    val file = args[1]
    // Data and downloaded tools both live under this one folder in the user's home.
    val home = Path.of(System.getProperty("user.home"), ".languagehost-example")
    // Prints each work's start and then whichever one of its three outcomes it is told.
    val notifier = object : Notifier {
        override fun begin(work: Work): Running {
            println("Begun: ${work.label} (${work.subject})")
            return object : Running {
                override fun done(summary: String) = println("Done: ${work.label} $summary")
                override fun cancelled() = println("Cancelled: ${work.label}")
                override fun failed(reason: FailureReason) = println("Failed: ${work.label}: ${reason.message}")
            }
        }
    }
    val models = AndroidModels(ProcessGradleModels(), notifier)
    // Each project gets its own data folder named after its path: a project printing as
    // "/app/core" is trimmed to "app/core" and stored in data/app_core.
    val host = LanguageHost(
        root = { folder },
        dataDir = { project -> home.resolve("data").resolve(project.toString().trim('/').replace('/', '_')) },
        notifier = notifier,
        tools = home.resolve("tools"),
        syncs = object : ServerSyncs {
            override suspend fun record(timing: ServerSyncTiming) = println("Load: ${timing.kind} ${timing.outcome} in ${timing.millis} ms")
        },
        workspaces = mapOf("java" to JavaAndroidWorkspace(models), "kotlin" to KotlinAndroidWorkspace(models)),
    )
    try {
        host.folder()
        // With no adapter for the file the run prints a message and returns; the finally block
        // still closes the host.
        val adapter = host.adapterFor(file) ?: return@runBlocking println("No language server serves $file")
        val project = adapter.projectOf(folder, folder.resolve(file).normalize())
        println("Adapter: ${adapter.title}\nProject: $project")
        // Installation happens only when the third argument is exactly "install".
        if (args.getOrNull(2) == "install") {
            // A child coroutine prints byte counts whenever the host changes while the server is
            // installing; an unknown total shows as "?".
            val progress = launch {
                host.changes.collect { (host.state(adapter, project) as? ServerState.Installing)?.let { println("Installing: ${it.done} of ${it.total ?: "?"} bytes") } }
            }
            host.install(adapter)
            // Stopped once install returns, so only installation progress is printed.
            progress.cancel()
        }
        val start = host.start(adapter, project)
        // The Android note exists only once the start has read the build's model.
        host.partial(adapter, project)?.let { println("Partial: $it") }
        host.notFound(adapter, project, folder, file)?.let { println("Not found: $it") }
        // Unavailable ends the run with its reason; Running yields the server, and the workspace
        // falls back to the root when it is null.
        val server = when (start) {
            is ServerStart.Unavailable -> return@runBlocking println("Unavailable: ${start.reason}")
            is ServerStart.Running -> start.server.also { println("Running: ${it.adapter.title} for ${it.root} in ${it.workspace ?: it.root}") }
        }
        host.filesChanged(listOf(file), hold = true)
        val path = folder.resolve(file)
        val lines = Files.readAllLines(path)
        // The first line holding an identifier; with none, indexOfFirst gives -1 and coerceAtLeast
        // makes it 0.
        val line = lines.indexOfFirst { WORD.containsMatchIn(it) }.coerceAtLeast(0)
        // Column of that identifier: for "  // x" the match is "x" at 5, so the hover is printed
        // at 2:6 when that is the second line.
        val column = lines.getOrNull(line)?.let { WORD.find(it)?.range?.first } ?: 0
        val hover = server.session.request<Hover?>(HOVER, HoverParams(TextDocumentIdentifier(path.toUri().toString()), Position(line, column)))
        // Hover contents are either markup, whose value is taken, or a list of plain strings and
        // marked strings joined by newlines.
        val contents = hover?.contents?.let { if (it.isRight) it.right.value else it.left.joinToString("\n") { part -> part.left ?: part.right.value } }
        // Line and column are zero-based in LSP, so one is added for display.
        println("Hover at ${line + 1}:${column + 1}: $contents")
        // Polls every 100 ms; after 60 seconds without a record it gives up and the line below
        // prints null.
        withTimeoutOrNull(60.seconds) { while (host.lastSync(adapter.id, project) == null) delay(100) }
        println("Last sync: ${host.lastSync(adapter.id, project)}")
    } finally {
        host.close()
    }
}

/**
 * An identifier: a letter or underscore, then word characters.
 */
private val WORD = Regex("""[A-Za-z_]\w*""")

/**
 * Describes the hover request so its answer is decoded as a Hover.
 */
private val HOVER = JsonRpcMethod.request("textDocument/hover", Hover::class.java, HoverParams::class.java)
