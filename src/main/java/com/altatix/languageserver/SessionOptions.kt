package com.altatix.languageserver

import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod

/** Everything a session needs to start its server and talk to it. */
data class SessionOptions(
    val command: ServerCommand,
    /** Sent with `initialize`. */
    val initializationOptions: Any? = null,
    /** Sent after `initialized`, and answered to `workspace/configuration` by section. */
    val settings: Map<String, Any?> = emptyMap(),
    /** Methods beyond LSP the server offers, so their answers decode to their declared types. */
    val extensions: List<JsonRpcMethod> = emptyList(),
    val limits: SessionLimits = SessionLimits(),
)
