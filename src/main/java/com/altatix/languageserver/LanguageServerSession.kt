/*
 * Owns one language server process and speaks LSP with it over the process's standard streams
 * through an lsp4j Launcher. launch starts the process, drains its standard error and starts
 * listening. It then sends initialize, waiting for the answer but failing at once if the process
 * exits first, marks the session READY and watches for the process ending. Callers then call
 * notifyReady, and only then sync, closeDocument, filesChanged and request. Outgoing notifications
 * pass through send, which drops them once STOPPED. The inner Client answers the server's own
 * requests and turns progress begin and end into readiness. close asks for shutdown and exit, then
 * always runs end, which kills the process and marks the session stopped.
 */
package com.altatix.languageserver

import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.DidChangeConfigurationParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.SynchronizationCapabilities
import org.eclipse.lsp4j.TextDocumentClientCapabilities
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WindowClientCapabilities
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkspaceClientCapabilities
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/**
 * One language server process and the LSP conversation with it: started by [launch], made ready
 * by [notifyReady], kept in step with the documents it holds, and ended by [close].
 */
class LanguageServerSession private constructor(
    private val options: SessionOptions,
    private val process: Process,
    private val executor: ExecutorService,
) {
    /**
     * Set to READY only by launch once initialize is answered, and to STOPPED only by ended.
     */
    private val _status = MutableStateFlow(SessionStatus(SessionStatus.Phase.STARTING))
    /**
     * Not busy from the start, until the server begins some progress.
     */
    private val _readiness = MutableStateFlow<Readiness?>(Readiness(busy = false, task = null))

    /** Where the session stands; READY from the answer to `initialize` until the process ends. */
    val status: StateFlow<SessionStatus> = _status.asStateFlow()

    /**
     * Busy while any progress the server began has not ended, with that progress's title; null
     * once the process has ended.
     */
    val readiness: StateFlow<Readiness?> = _readiness.asStateFlow()

    /** The progress the server has begun and not ended, by token, oldest first. */
    private val progress = LinkedHashMap<String, String?>()

    /** The documents held open on the server: their text and version. */
    private val documents = HashMap<String, Pair<String, Int>>()

    /** Whether the next request is the session's first, which gets the first-use allowance. */
    private val first = AtomicBoolean(true)

    /**
     * Makes close run its body once; any later or concurrent call returns at once.
     */
    private val closing = AtomicBoolean(false)

    /**
     * Declared before launcher because properties initialize in order, and the launcher's
     * initializer reads it.
     */
    private val client = Client()

    /**
     * Built in the constructor, but nothing is read from the server until launch calls
     * startListening.
     */
    private val launcher: Launcher<LanguageServer> =
        object : Launcher.Builder<LanguageServer>() {
            // The extensions join the supported methods, so their answers decode to their types.
            override fun getSupportedMethods(): Map<String, JsonRpcMethod> =
                super.getSupportedMethods() + options.extensions.associateBy { it.methodName }
        }
            .setLocalService(client)
            .setRemoteInterface(LanguageServer::class.java)
            .setInput(process.inputStream)
            .setOutput(process.outputStream)
            .setExecutorService(executor)
            .create()

    private val server: LanguageServer = launcher.remoteProxy

    /** The text held open for [uri], or null when the server does not hold it. */
    fun heldText(uri: String): String? = synchronized(documents) { documents[uri]?.first }

    /**
     * Gives the server [text] as the content of [uri]: opens a document it does not hold, else
     * changes the whole text under the next version.
     */
    fun sync(uri: String, language: String, text: String) = send {
        // The lock is held across the send as well, so two syncs of one document go out in the
        // order of their versions.
        synchronized(documents) {
            val held = documents[uri]
            // The first sync of a URI opens it at version 1; each later one bumps the version, so
            // the third sync sends version 3 with the whole text as one change without a range.
            if (held == null) {
                documents[uri] = text to 1
                server.textDocumentService.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri, language, 1, text)))
            } else {
                val version = held.second + 1
                documents[uri] = text to version
                server.textDocumentService.didChange(
                    DidChangeTextDocumentParams(VersionedTextDocumentIdentifier(uri, version), listOf(TextDocumentContentChangeEvent(text))),
                )
            }
        }
    }

    /** Closes [uri] on the server; it is held no more. */
    fun closeDocument(uri: String) = send {
        // The notice goes only for a URI that was held, so a second close of the same URI sends
        // nothing.
        if (synchronized(documents) { documents.remove(uri) } != null) {
            server.textDocumentService.didClose(DidCloseTextDocumentParams(TextDocumentIdentifier(uri)))
        }
    }

    /** Tells the server of changed files in one `workspace/didChangeWatchedFiles`. */
    fun filesChanged(events: Map<String, FileChangeType>) = send {
        // An empty map sends nothing at all.
        if (events.isNotEmpty()) {
            server.workspaceService.didChangeWatchedFiles(DidChangeWatchedFilesParams(events.map { (uri, type) -> FileEvent(uri, type) }))
        }
    }

    /** Sends `initialized`, then the settings. */
    suspend fun notifyReady() = send {
        // initialized must follow the answer to initialize, which launch has already awaited; the
        // settings come after it.
        server.initialized(InitializedParams())
        server.workspaceService.didChangeConfiguration(DidChangeConfigurationParams(options.settings))
    }

    /**
     * Asks [method] with [params] and waits, under the session's limits, for the answer. Throws
     * [LanguageServerFailure] when the server answers with an error or not in time.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun <T> request(method: JsonRpcMethod, params: Any?): T {
        // getAndSet lets exactly one request, the first, get the first-use allowance. initialize
        // waits under that allowance too, but does not use up this flag.
        val limit = if (first.getAndSet(false)) options.limits.firstUseAllowance else options.limits.warmLimit
        // The cast is unchecked: a T that does not match the decoded answer fails with
        // ClassCastException where the caller uses the result.
        return answer(launcher.remoteEndpoint.request(method.methodName, params), limit, method.methodName) as T
    }

    /**
     * Asks the server to shut down and exit, waiting a bounded time for each, then ends the
     * process if it lingers.
     */
    suspend fun close() {
        // Only the first caller goes on; the others return even while that close is still running.
        if (!closing.compareAndSet(false, true)) return
        try {
            if (process.isAlive) {
                // Waits at most 3 seconds; an error or a time-out in shutdown is ignored and exit
                // is sent anyway.
                withTimeoutOrNull(SHUTDOWN) { runCatching { server.shutdown().await() } }
                // Goes through send, so nothing is sent when the session has already stopped.
                send { server.exit() }
                // Gives the process one second to leave on its own before end kills it.
                withTimeoutOrNull(EXIT) { process.onExit().await() }
            }
        } finally {
            // Also when the close is cancelled: the process never outlives it.
            withContext(NonCancellable) { end() }
        }
    }

    /** Ends the process, and with it the session. */
    private fun end() {
        if (process.isAlive) {
            process.destroy()
            // A polite end first; after one more second the process is killed forcibly.
            if (!process.waitFor(1, TimeUnit.SECONDS)) process.destroyForcibly()
        }
        // Also reached when the process had already ended. ended may then run twice, with the
        // watcher in launch, which sets the same values and shuts the executor down once more to
        // no further effect.
        ended()
    }

    /** The process has ended: the session is stopped and reports no readiness. */
    private fun ended() {
        _status.value = SessionStatus(SessionStatus.Phase.STOPPED)
        _readiness.value = null
        // The executor runs lsp4j's message handling, so nothing more is processed after this.
        executor.shutdown()
    }

    /** Sends to the server unless the session has stopped; a pipe that closed under it is told, not thrown. */
    private inline fun send(block: () -> Unit) {
        // Sends during STARTING still go through; only STOPPED blocks them.
        if (_status.value.phase == SessionStatus.Phase.STOPPED) return
        try {
            block()
        } catch (e: RuntimeException) {
            System.err.println("Language server session: could not send to ${options.command.command.firstOrNull()}: $e")
        }
    }

    /** Waits [limit] for [future], turning an error answer or no answer into a failure. */
    private suspend fun answer(future: CompletableFuture<*>, limit: Duration, what: String): Any? {
        val result = try {
            // Wrapping the answer in a list tells a server's null answer apart from the null
            // withTimeoutOrNull gives on a time-out.
            withTimeoutOrNull(limit) { listOf(future.await()) }
        } catch (e: Exception) {
            // Cancellation is rethrown as it is, so a cancelled caller is not reported as a server
            // failure.
            if (e is kotlinx.coroutines.CancellationException) throw e
            throw LanguageServerFailure("$what failed: ${e.message}", e)
        }
        if (result == null) {
            // Cancelling the future on a time-out lets go of the request's pending answer.
            future.cancel(true)
            throw LanguageServerFailure("$what got no answer within $limit")
        }
        return result.single()
    }

    private fun progressed() {
        // The oldest unfinished progress names the task: begin A, begin B, end A leaves the
        // session busy with B's title.
        _readiness.value = synchronized(progress) {
            if (progress.isEmpty()) Readiness(busy = false, task = null) else Readiness(busy = true, task = progress.values.first())
        }
    }

    /** The client side of the conversation: what the server asks of us and tells us. */
    private inner class Client : LanguageClient {
        override fun notifyProgress(params: ProgressParams) {
            // The token is keyed by its text, so a numeric token and its string form are the same
            // progress.
            val token = params.token.get().toString()
            // Only work-done progress is read; partial-result values are ignored.
            val value = params.value.left ?: return
            synchronized(progress) {
                // Reports inside a progress return before readiness is recomputed, leaving it as
                // it was.
                when (value) {
                    is WorkDoneProgressBegin -> progress[token] = value.title
                    is WorkDoneProgressEnd -> progress.remove(token)
                    else -> return
                }
            }
            progressed()
        }

        /**
         * Accepting each progress creation lets the server go on to send begin and end for it.
         */
        override fun createProgress(params: WorkDoneProgressCreateParams): CompletableFuture<Void> =
            CompletableFuture.completedFuture(null)

        /**
         * Registrations are accepted with nothing done for them.
         */
        override fun registerCapability(params: RegistrationParams): CompletableFuture<Void> =
            CompletableFuture.completedFuture(null)

        override fun unregisterCapability(params: UnregistrationParams): CompletableFuture<Void> =
            CompletableFuture.completedFuture(null)

        /** Each item's section read from the settings by its dotted path; no section gives them all. */
        override fun configuration(params: ConfigurationParams): CompletableFuture<List<Any?>> =
            CompletableFuture.completedFuture(
                params.items.map { item ->
                    item.section?.split('.')?.fold<String, Any?>(options.settings) { at, part -> (at as? Map<*, *>)?.get(part) }
                        ?: if (item.section == null) options.settings else null
                },
            )

        /**
         * The server is told of a single folder, the one the command runs in.
         */
        override fun workspaceFolders(): CompletableFuture<List<WorkspaceFolder>> =
            CompletableFuture.completedFuture(listOf(folder(options)))

        override fun telemetryEvent(`object`: Any?) = Unit

        /**
         * Diagnostics and messages from the server are dropped.
         */
        override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams) = Unit

        override fun showMessage(messageParams: MessageParams) = Unit

        /**
         * Answered with no choice, as though the user picked none.
         */
        override fun showMessageRequest(requestParams: ShowMessageRequestParams): CompletableFuture<MessageActionItem?> =
            CompletableFuture.completedFuture(null)

        override fun logMessage(message: MessageParams) = Unit
    }

    companion object {
        /**
         * The longest wait for the shutdown answer, before exit is sent anyway.
         */
        private val SHUTDOWN = 3.seconds
        /**
         * How long the process gets to leave after exit before it is killed.
         */
        private val EXIT = 1.seconds

        /**
         * The folder's last segment names it; a folder with no file name, such as a file system
         * root, is named "/".
         */
        private fun folder(options: SessionOptions) =
            WorkspaceFolder(options.command.folder.toUri().toString(), options.command.folder.fileName?.toString() ?: "/")

        /**
         * Starts the server [options] name and returns once it has answered `initialize`. Throws
         * [LanguageServerFailure], with the process ended, when it cannot start, ends first,
         * answers with an error or does not answer within the first-use allowance.
         */
        suspend fun launch(scope: CoroutineScope, options: SessionOptions): LanguageServerSession {
            val command = options.command
            // The server runs in the folder it serves.
            val builder = ProcessBuilder(command.command).directory(command.folder.toFile())
            // The command's variables are laid over the inherited environment, replacing any with
            // the same name.
            builder.environment().putAll(command.environment)
            val process = try {
                withContext(Dispatchers.IO) { builder.start() }
            } catch (e: IOException) {
                throw LanguageServerFailure("${command.command.firstOrNull()} could not be started: ${e.message}", e)
            }
            // Standard error is read and dropped, so a chatty server never blocks on it.
            thread(isDaemon = true, name = "language server stderr") {
                // Errors while draining are swallowed; the thread ends with the stream.
                runCatching { process.errorStream.use { it.transferTo(java.io.OutputStream.nullOutputStream()) } }
            }
            // Daemon threads, so the message-handling threads never keep the JVM alive.
            val session = LanguageServerSession(options, process, Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } })
            try {
                // Listening must start before initialize is sent, or its answer would never be
                // read.
                session.launcher.startListening()
                val initialize = session.server.initialize(initializeParams(options))
                // A process that ends before it answers fails the wait at once.
                process.onExit().thenRun {
                    initialize.completeExceptionally(LanguageServerFailure("${command.command.firstOrNull()} ended with ${process.exitValue()} before it answered"))
                }
                // Waits the first-use allowance and throws LanguageServerFailure on an error
                // answer, no answer or early exit.
                session.answer(initialize, options.limits.firstUseAllowance, "initialize")
                session._status.value = SessionStatus(SessionStatus.Phase.READY)
                // A process that ends by itself leaves the session stopped.
                scope.launch(Dispatchers.IO) { process.onExit().await(); session.ended() }
                return session
            } catch (e: Throwable) {
                // Any failure, cancellation included, ends the process in a non-cancellable block
                // before it is rethrown.
                withContext(NonCancellable) { session.end() }
                throw e
            }
        }

        private fun initializeParams(options: SessionOptions) = InitializeParams().apply {
            // The server is given this JVM's pid.
            processId = ProcessHandle.current().pid().toInt()
            val folder = folder(options)
            @Suppress("DEPRECATION")
            rootUri = folder.uri
            workspaceFolders = listOf(folder)
            initializationOptions = options.initializationOptions
            capabilities = ClientCapabilities(
                WorkspaceClientCapabilities().apply {
                    // Lets the server ask for settings, answered by Client.configuration.
                    configuration = true
                    workspaceFolders = true
                    // Declares dynamic registration of watched files; the registrations are
                    // accepted with nothing done for them.
                    didChangeWatchedFiles = DidChangeWatchedFilesCapabilities(true)
                },
                TextDocumentClientCapabilities().apply { synchronization = SynchronizationCapabilities(false, false, false) },
                WindowClientCapabilities().apply { workDoneProgress = true },
                null,
            )
        }
    }
}
