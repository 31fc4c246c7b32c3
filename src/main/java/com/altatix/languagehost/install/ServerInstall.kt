package com.altatix.languagehost.install

import java.nio.file.Path

/**
 * Gives the language host a language server it can run, installing it through [install] when
 * none is there yet.
 */
interface ServerInstall {
    /** Name of this server, used in the messages about it. */
    val label: String

    /** Whether there is now something this host can run. */
    fun installed(): Boolean

    /** Makes the server runnable, calling [onProgress] as it goes. Throws if it cannot. */
    suspend fun install(onProgress: suspend (InstallProgress) -> Unit = {})

    /** The command that runs this server, against [data], or `null` while none is installed. */
    fun command(data: Path): List<String>?
}
