package com.altatix.languagehost

import com.altatix.languagehost.install.InstallProgress
import com.altatix.languagehost.install.ServerInstall
import com.altatix.languagehost.install.ServerInstallException
import com.altatix.languageserver.LanguageServerFailure
import com.altatix.languageserver.LanguageServerSession
import com.altatix.languageserver.ServerCommand
import com.altatix.languageserver.SessionOptions
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Running
import com.altatix.notification.Work
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.FileChangeType

/**
 * Starts the language servers the [adapters] name, one per (adapter, project), reuses them while
 * their project stays open, and stops them when another project is opened.
 *
 * The least recently used servers of an adapter give way when more than its maximum would run.
 * Changes to project files are pushed in while a server runs, so its diagnostics and completions
 * track the editor. How much a server sees turns on the [workspaces] written for it, each a
 * strategy for building the workspace its server reads and watches.
 */
public class LanguageHost(
    private val root: () -> Path?,
    private val dataDir: (Path) -> Path,
    private val notifier: Notifier = Notifier.NONE,
    internal val adapters: List<LanguageAdapter> = LanguageAdapters.all,
    private val executables: ExecutableFinder = ExecutableFinder(),
    private val tools: Path? = null,
    private val syncs: ServerSyncs = ServerSyncs.NONE,
    private val clock: () -> Long = System::currentTimeMillis,
    private val workspaces: Map<String, ServerWorkspace> = emptyMap(),
) {
    private companion object {
        val RETRY_AFTER = 30.seconds
        val RECHECK = 5.seconds
        val SETTLE = 5.seconds
    }

    /**
     * SupervisorJob keeps one failing child, such as a timer or a close, from cancelling the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** One running server per (adapter, project), the project it was started for. */
    internal val running = ConcurrentHashMap<String, RunningServer>()

    /** The start in progress per (adapter, project), so concurrent requests share one launch. */
    private val starts = ConcurrentHashMap<String, Deferred<ServerStart>>()

    /** Serialises starts per adapter. */
    private val starting = adapters.associate { it.id to Mutex() }

    /** When a start failed, and why, so a broken server is not relaunched on every request. */
    private val failures = ConcurrentHashMap<String, Pair<String, TimeMark>>()

    /** Why each adapter's server cannot run for a project; cleared once its command is found again. */
    private val missing = ConcurrentHashMap<String, String>()

    /** The folder servers were last running for, so the servers of one no longer open are stopped. */
    private val currentFolder = AtomicReference<Path?>(null)

    /** Each adapter's self-install, built once against the tools home. */
    private val installs = ConcurrentHashMap<String, ServerInstall>()

    /** Adapters whose server is being installed right now, with where it stands. */
    private val installing = ConcurrentHashMap<String, InstallProgress>()

    /** Fires when a server's transient state moves, so watchers of [state] recheck it. */
    private val moved = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** The instant each live server's current load began, read by [syncingSince]. */
    private val since = ConcurrentHashMap<String, Long>()

    /** Each server's most recent completed load, read by [lastSync]. */
    private val last = ConcurrentHashMap<String, ServerSyncTiming>()

    /** What each running server was started against, so its workspace can be written again. */
    private val launches = ConcurrentHashMap<String, Pair<LaunchContext, List<String>>>()

    /** When each server's project was last checked against what the server holds. */
    private val checked = ConcurrentHashMap<String, TimeMark>()

    /** Servers whose workspace is being rewritten, and those wanted again once it finishes. */
    private val rewriting = ConcurrentHashMap.newKeySet<String>()

    private val again = ConcurrentHashMap.newKeySet<String>()

    /**
     * Changes whenever anything a server is waiting on changes: its starting, its loading, its
     * failing, its being installed, its being stopped. Watchers of [state] re-read the state on
     * each change.
     */
    public val changes: SharedFlow<Unit> = moved.asSharedFlow()

    private fun key(adapterId: String, root: Path) = "$adapterId@$root"

    /** The adapter that understands [file], the project-relative path of a file in an open project. */
    public fun adapterFor(file: String): LanguageAdapter? = adapters.firstOrNull { it.languageOf(file) != null }

    /** The adapter registered under [id]. */
    public fun adapter(id: String): LanguageAdapter? = adapters.firstOrNull { it.id == id }

    /**
     * The project open now; every server is stopped first when it is not the one that was being
     * served.
     */
    public fun folder(): Path? {
        val now = root()
        // Any change of folder, including the first call after start, stops every server and
        // clears failures and missing notes so the new folder starts fresh.
        if (currentFolder.getAndSet(now) != now) stopAll()
        return now
    }

    /**
     * The [adapter]'s server's self-install, built against the tools home. Null when the adapter
     * provides none, or the application's tools are not mounted for it to install into.
     */
    private fun installOf(adapter: LanguageAdapter): ServerInstall? =
        adapter.installer?.let { installs.getOrPut(adapter.id) { it(tools ?: return null) } }

    /**
     * Installs [adapter]'s server into the application's tools, reporting its progress through
     * [state]. Afterwards the adapter's recorded failures and missing notes are cleared, so the
     * next start tries again.
     */
    public suspend fun install(adapter: LanguageAdapter) {
        val install =
            installOf(adapter)
                ?: throw ServerInstallException(
                    404,
                    "There is no ${adapter.title} language server the app installs itself. " +
                        "Install it with: ${adapter.install}",
                )
        // Stays null when notifier.begin throws, so nothing is reported for work that never began.
        var mine: Running? = null
        try {
            val running = notifier.begin(Work("language-server-install", install.label, adapter.title))
            mine = running
            install.install { progress ->
                installing[adapter.id] = progress
                moved.tryEmit(Unit)
            }
            running.done("")
        } catch (e: CancellationException) {
            // Cancellation is not a failure to present.
            mine?.cancelled()
            throw e
        } catch (e: InterruptedException) {
            // An interruption is not a failure either.
            mine?.cancelled()
            throw e
        } catch (e: Throwable) {
            mine?.failed(FailureReason.of(e))
            throw e
        } finally {
            // Runs on success, failure and cancellation alike, so the next start always retries
            // after an install attempt.
            installing.remove(adapter.id)
            // The fresh install supersedes whatever the start could not do without it.
            missing.keys.removeIf { it.startsWith("${adapter.id}@") }
            failures.keys.removeIf { it.startsWith("${adapter.id}@") }
            moved.tryEmit(Unit)
        }
    }

    /** The live server of this adapter and root, or null when none is running. */
    public fun running(
        adapterId: String,
        root: Path,
    ): RunningServer? = running[key(adapterId, root)]?.takeIf { it.alive }

    /** Where this project's server stands, what a viewer shows while it is starting or after it failed. */
    public fun state(
        adapter: LanguageAdapter,
        root: Path,
    ): ServerState {
        val key = key(adapter.id, root)
        // Checked in precedence order: a live server, then an install in progress, then a start in
        // progress, then a recent failure, then a missing command.
        running(adapter.id, root)?.let { return ServerState.Running(it) }
        installing[adapter.id]?.let { return ServerState.Installing(it.done, it.total) }
        if (starts.containsKey(key)) return ServerState.Starting
        failures[key]?.let { (reason, atMark) ->
            if (atMark.elapsedNow() < RETRY_AFTER) return ServerState.Unavailable(reason)
        }
        // The second argument is true only when the adapter has an installer and reports it not
        // yet installed, so an install can be offered.
        missing[key]?.let { return ServerState.Unavailable(it, installOf(adapter)?.installed() == false) }
        return ServerState.Stopped
    }

    /** The instant a running server's current load began, or null once it has settled. */
    public fun syncingSince(
        adapterId: String,
        root: Path,
    ): Long? = since[key(adapterId, root)]

    /** The timing of this project's server's last completed load, or null when none has run. */
    public fun lastSync(
        adapterId: String,
        root: Path,
    ): ServerSyncTiming? = last[key(adapterId, root)]

    /**
     * Starts the server of [adapter] for [root], or reuses the one running for it. Concurrent
     * callers of the same project share one launch.
     */
    public suspend fun start(
        adapter: LanguageAdapter,
        root: Path,
    ): ServerStart {
        val key = key(adapter.id, root)
        // LAZY keeps this launch from running until awaited, so a copy that loses the race below
        // is cancelled before begin ever runs and never launches a second server.
        val mine = scope.async(start = CoroutineStart.LAZY) { begin(adapter, root) }
        // Only the first caller's deferred is stored; later callers of the same key await that one
        // until it completes and is removed.
        val deferred = starts.putIfAbsent(key, mine) ?: mine
        if (deferred === mine) {
            // The two-argument remove drops the entry only while it is still this launch, so a
            // newer start registered under the key is not removed by an older one finishing,
            // failing or being cancelled.
            mine.invokeOnCompletion { starts.remove(key, mine); moved.tryEmit(Unit) }
            moved.tryEmit(Unit)
        } else {
            mine.cancel() // another caller is already starting it; stand down
        }
        return deferred.await()
    }

    private suspend fun begin(
        adapter: LanguageAdapter,
        root: Path,
    ): ServerStart {
        starting.getValue(adapter.id).withLock {
            val key = key(adapter.id, root)
            val context = LaunchContext(root, dataDir(root), executables, installOf(adapter))
            val startedFor = adapter.restartWhen(context)
            // Reused only when alive and started for the same restart value; otherwise the old
            // server is stopped before any failure or cap check.
            running[key]?.let { server ->
                if (server.alive && server.startedFor == startedFor) {
                    recheck(key, server)
                    server.used()
                    return ServerStart.Running(server)
                }
                stop(server)
            }
            // A start that failed within RETRY_AFTER is reported again instead of relaunching a
            // broken server on every request.
            failures[key]?.let { (reason, atMark) ->
                if (atMark.elapsedNow() < RETRY_AFTER) return ServerStart.Unavailable(reason)
            }
            // The least recently used servers of this adapter give way to keep the rest within
            // its cap before the new one starts.
            running.values.filter { it.adapter.id == adapter.id }
                .sortedBy { it.lastUsed }
                .dropLast(maxOf(adapter.maxServers - 1, 0))
                .forEach { stop(it) }
            // The specific explanation when an install is on offer, the generic one when the
            // adapter's server is installed by hand.
            val command =
                adapter.command(context) ?: run {
                    val reason =
                        if (installOf(adapter) != null) {
                            "The ${adapter.title} language server is not installed yet. " +
                                "Install it here with one click."
                        } else {
                            "The ${adapter.title} language server is not installed. Install it with: ${adapter.install}"
                        }
                    missing[key] = reason
                    return ServerStart.Unavailable(reason)
                }
            missing.remove(key)
            // Servers left running for the folder this command owns are ended first.
            StaleServers.ownedFolder(command)?.let { folder ->
                runInterruptible(Dispatchers.IO) { StaleServers.end(folder) }
            }
            val began = clock()
            // Set before the workspace is written and the server launched, so the whole start
            // shows as loading; cleared below with the same instant so a later value is never
            // wiped.
            since[key] = began
            return try {
                val written = workspaces[adapter.id]?.let { workspace(it, context, command) }
                // Launch details are kept only for servers with a written workspace; rewrite stops
                // at once without them.
                written?.let { launches[key] = context to command } ?: launches.remove(key)
                // Without a written workspace the server runs against the project root itself.
                val folder = written?.folder ?: root
                val work = notifier.begin(Work("language-server", "${adapter.title} language server", root.toString()))
                val server =
                    try {
                        LanguageServerSession.launch(
                            scope,
                            SessionOptions(
                                command = ServerCommand(command, folder, mapOf("PATH" to executables.path)),
                                initializationOptions = adapter.initializationOptions(context),
                                settings = adapter.settings(context),
                                extensions = adapter.extensions,
                                limits = adapter.limits,
                            ),
                        ).also { work.done("") }
                    } catch (e: CancellationException) {
                        work.cancelled()
                        throw e
                    } catch (e: InterruptedException) {
                        work.cancelled()
                        throw e
                    } catch (e: Throwable) {
                        work.failed(FailureReason.of(e))
                        throw e
                    }
                // Launched apart so the start returns without waiting for the server to report
                // readiness.
                scope.launch { server.notifyReady() }
                time(adapter, root, server, began, clock())
                RunningServer(adapter, root, server, startedFor, written?.folder).also { running[key] = it }.let { ServerStart.Running(it) }
            } catch (e: CancellationException) {
                since.remove(key, began)
                throw e
            } catch (failure: LanguageServerFailure) {
                System.err.println("Language host: the ${adapter.title} language server could not start: $failure")
                val reason =
                    "The ${adapter.title} language server could not start; it is tried again in a moment. " +
                        "If it keeps failing, repair it: ${adapter.install}"
                // A monotonic mark, so changes to the wall clock neither shorten nor stretch the
                // retry window.
                failures[key] = reason to TimeSource.Monotonic.markNow()
                since.remove(key, began)
                scope.launch {
                    // The host's open folder, not the root parameter; falls back to the root when
                    // no folder is open.
                    keep(ServerSyncTiming(this@LanguageHost.root() ?: root, root, adapter.id, ServerSyncTiming.START, began, clock(), null, ServerSyncTiming.FAILED))
                }
                ServerStart.Unavailable(reason)
            }
        }
    }

    /**
     * The workspace [workspace] writes for this launch, or null when none could be written.
     * Cancellation is passed on rather than turned into a start against the project alone.
     */
    private suspend fun workspace(
        workspace: ServerWorkspace,
        context: LaunchContext,
        command: List<String>,
    ): WrittenWorkspace? =
        try {
            workspace.prepare(context, command)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            System.err.println("Language host: no workspace could be written for ${context.root}: $e")
            // A failed write yields null, so the server starts against the project alone instead
            // of failing.
            null
        }

    /**
     * Times the loads of a launched server, the first from [began], with [SETTLE] as the timer's
     * settle time. Each finished load is kept against the project.
     */
    private fun time(
        adapter: LanguageAdapter,
        root: Path,
        server: LanguageServerSession,
        began: Long,
        launched: Long,
    ) {
        val key = key(adapter.id, root)
        val folder = this.root() ?: root
        // Tracks the instant this timer last wrote into since; the two-argument remove clears only
        // that value, so a newer start's entry under the same key is left alone.
        var mine: Long? = began
        val timer =
            SyncTimer(
                SETTLE,
                clock,
                { at: Long? ->
                    // [since] follows the instant the current load began, and is cleared once it settles.
                    mine?.let { since.remove(key, it) }
                    mine = at
                    at?.let { since[key] = it }
                    moved.tryEmit(Unit)
                },
            ) { kind, startedAt, endedAt, task, outcome ->
                keep(ServerSyncTiming(folder, root, adapter.id, kind, startedAt, endedAt, task, outcome))
            }
        scope.launch { timer.time(server.readiness, began, launched) }
    }

    /** Keeps a timing as its server's last load and records it through [syncs]. */
    private suspend fun keep(timing: ServerSyncTiming) {
        // Stored before recording, so a failing syncs still updates lastSync.
        last[key(timing.adapterId, timing.project)] = timing
        moved.tryEmit(Unit)
        try {
            syncs.record(timing)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            System.err.println("Language host: could not keep the ${timing.adapterId} server's load time: $e")
        }
    }

    /** Why [adapter] understands only part of [root], or null when it understands all of it. */
    public fun partial(
        adapter: LanguageAdapter,
        root: Path,
    ): String? {
        val workspace = workspaces[adapter.id]
        // A workspace's note takes precedence over the adapter's own explanation.
        if (workspace != null) workspace.note(root)?.let { return it }
        return adapter.partial(root)
    }

    /** What to say when [file] is not found in [folder], or null when there is nothing to say. */
    public fun notFound(
        adapter: LanguageAdapter,
        project: Path,
        folder: Path,
        file: String,
    ): String? {
        val workspace = workspaces[adapter.id]
        if (workspace != null) workspace.note(project)?.let { return it }
        return adapter.notFound(folder, file)
    }

    /** Drops what the workspaces keep for [root]. */
    public fun forget(root: Path) {
        workspaces.values.forEach { it.forget(root) }
    }

    /** Writes the workspaces of the live servers of [root] again. */
    public fun refresh(root: Path) {
        running.values
            .filter { it.alive && it.workspace != null && it.root == root }
            .forEach { server -> rewrite(key(server.adapter.id, server.root), server) }
    }

    /** Brings a reused server's workspace up to date with its project, at most once per [RECHECK]. */
    private fun recheck(
        key: String,
        server: RunningServer,
    ) {
        workspaces[server.adapter.id] ?: return
        server.workspace ?: return
        if (checked[key]?.elapsedNow()?.let { it < RECHECK } == true) return
        // Stamped before the rewrite is launched, so reuses within RECHECK do not queue more
        // rewrites.
        checked[key] = TimeSource.Monotonic.markNow()
        scope.launch { rewrite(key, server) }
    }

    /**
     * Writes the workspace [server] runs against again from its project and tells the server
     * what changed; a workspace written to another folder stops the server instead. Rewrites of
     * one server never overlap: a call during one makes it run once more afterwards.
     */
    internal fun rewrite(
        key: String,
        server: RunningServer,
    ) {
        // Only one rewrite per key runs at a time; a call arriving meanwhile marks the key in
        // again, and the running loop goes round once more instead of starting a second loop.
        if (!rewriting.add(key)) {
            again.add(key)
            return
        }
        scope.launch {
            try {
                do {
                    // Cleared before the write, so a request arriving during this pass is seen by
                    // the loop condition and gets its own pass.
                    again.remove(key)
                    val (context, command) = launches[key] ?: break
                    val workspace = workspaces[server.adapter.id] ?: break
                    // In a do-while, continue jumps to the condition, so a failed write is retried
                    // only when another request came in meanwhile.
                    val written = workspace(workspace, context, command) ?: continue
                    // A workspace now written to another folder cannot be followed by the running
                    // server; it is stopped so the next start launches against the new folder.
                    if (written.folder != server.workspace) {
                        stop(server)
                        break
                    }
                    if (written.changed.isNotEmpty() && server.alive) {
                        server.session.filesChanged(written.changed.associate { it.toUri().toString() to FileChangeType.Changed })
                    }
                } while (key in again)
            } finally {
                rewriting.remove(key)
                moved.tryEmit(Unit)
                // A request that came in after the loop's last check runs now instead of being lost.
                if (again.remove(key)) rewrite(key, server)
            }
        }
    }

    /**
     * Pushes project-relative [paths] to every live server whose project covers them, so
     * diagnostics and completions track the editor between saves. A document a server holds
     * takes the file's current text, and is closed when the file is gone; with [hold], a file
     * the server does not hold is sent as well. Each file is reported as deleted, [created] or
     * changed.
     */
    public suspend fun filesChanged(
        paths: Collection<String>,
        created: Collection<String> = emptyList(),
        hold: Boolean = false,
    ) {
        val root = currentFolder.get() ?: return
        val live = running.values.filter { it.alive }
        if (paths.isEmpty() || live.isEmpty()) return
        // Paths are resolved against the open folder and normalised; any that leave it, such as
        // "../x", are dropped.
        val absolute = paths.map { root.resolve(it).normalize() }.filter { it.startsWith(root) }
        val fresh = created.map { root.resolve(it).normalize() }.toSet()
        for (server in live) {
            val files = absolute.filter { it.startsWith(server.root) }
            if (files.isEmpty()) continue
            // Keeps the order of paths; a path given twice yields one event.
            val events = LinkedHashMap<String, FileChangeType>()
            for (file in files) {
                val uri = file.toUri().toString()
                // A file that is not a regular file, or cannot be read as text, counts as gone and
                // is closed and reported deleted.
                val content = runInterruptible(Dispatchers.IO) { if (Files.isRegularFile(file)) runCatching { Files.readString(file) }.getOrNull() else null }
                val text = server.session.heldText(uri)
                val language = server.adapter.languageOf(file.fileName.toString())
                if (text != null && content == null) {
                    server.session.closeDocument(uri)
                } else if (content != null && language != null && content != text && (text != null || hold)) {
                    // A failed sync is swallowed so the remaining files and the change events
                    // still go out.
                    runCatching { server.session.sync(uri, language, content) }
                }
                events[uri] =
                    when {
                        // Deleted wins over created, so a file created and removed before this
                        // push is reported deleted.
                        content == null -> FileChangeType.Deleted
                        file in fresh -> FileChangeType.Created
                        else -> FileChangeType.Changed
                    }
            }
            server.session.filesChanged(events)
        }
    }

    /** Pushes [paths] to the servers in the background. */
    public fun filesChangedLater(paths: Collection<String>) {
        if (paths.isNotEmpty()) {
            scope.launch { filesChanged(paths) }
        }
    }

    /** Stops [server] and removes it from the running set. */
    public fun stop(server: RunningServer) {
        // The two-argument remove leaves a replacement already stored under the key in place.
        running.remove(key(server.adapter.id, server.root), server)
        moved.tryEmit(Unit)
        // Closed in the background, so stop can be called from non-suspending code.
        scope.launch { server.session.close() }
    }

    private fun stopAll() {
        running.values.toList().forEach(::stop)
        failures.clear()
        missing.clear()
    }

    /** Closes every server, waiting at most five seconds, then cancels the host's scope. */
    public fun close() {
        // The five seconds cover all closes together; servers not yet closed when it runs out are
        // left as they are, and cancelling the scope follows either way.
        runBlocking { withTimeoutOrNull(5.seconds) { running.values.toList().forEach { it.session.close() } } }
        scope.cancel()
    }
}
