package com.altatix.languagehost

import com.altatix.languagehost.install.ServerInstall
import com.altatix.languageserver.LanguageServerSession
import com.altatix.languageserver.SessionLimits
import java.nio.file.Path
import kotlin.time.Duration
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod

/** Everything needed to run one language server, and where to find it. */
class LanguageAdapter(
    /** Stable registry id. */
    val id: String,
    /** Human-readable title. */
    val title: String,
    /** File extension (no dot, lower case) -> LSP language id. */
    val languages: Map<String, String>,
    val install: String,
    /** Build the launch command (`[executable, args…]`) for a project. */
    val command: (LaunchContext) -> List<String>?,
    /** The `initializationOptions` sent to the server, if it needs any. */
    val initializationOptions: (LaunchContext) -> Any? = { null },
    /** Language-specific settings for the server. */
    val settings: (LaunchContext) -> Map<String, Any?> = { emptyMap() },
    /** Extra JSON-RPC methods this language adds to the session. */
    val extensions: List<JsonRpcMethod> = emptyList(),
    /** Outbound-request caps for the session. */
    val limits: SessionLimits = SessionLimits(),
    /** Maximum number of server processes run at once. */
    val maxServers: Int = 3,
    /** Settle window for a project. */
    val settle: Duration = Duration.ZERO,
    /** Fetches the source of a virtual document through the session; null when unsupported. */
    val virtualSource: (suspend (LanguageServerSession, String) -> String?)? = null,
    /** Maps a folder and a path to the project the server opens; by default the folder itself. */
    val projectOf: (Path, Path) -> Path = { folder, _ -> folder },
    /** A value whose change calls for restarting the server; null when nothing applies. */
    val restartWhen: (LaunchContext) -> Any? = { null },
    /** Explanation for a lookup that found nothing; null when there is none. */
    val notFound: (Path, String) -> String? = { _, _ -> null },
    /** Explanation for a result that came back partial; null when there is none. */
    val partial: (Path) -> String? = { null },
    /** Whether a diagnostic the server reported falls into its blind spot. */
    val blindSpot: (Diagnostic) -> Boolean = { false },
    /** Installs this server for the given data directory. Null when installation is the user's job. */
    val installer: ((dataDir: Path) -> ServerInstall)? = null,
) {

    /** The LSP language id of [path] by extension, or null for a file this server does not serve. */
    fun languageOf(path: String): String? =
        languages[path.substringAfterLast('/').substringAfterLast('.', "").lowercase()]
}
