/*
 * Lists the folders where Go, Rust, npm, pipx or pip, and Homebrew put installed programs, in the
 * order a search should try them. It reads the tool variables from the given environment map, not
 * from this process's own, and it builds paths without checking that any of them exist.
 */
package com.altatix.process

import java.io.File
import java.nio.file.Path

/** Where language servers and their tools get installed, often not on `PATH`. */
object ProgramFolders {
    /** The well-known install folders for the user at [home], as [environment] points them. */
    fun installed(home: Path, environment: Map<String, String>): List<Path> = buildList {
        // go install: GOBIN, else each GOPATH's bin, else ~/go/bin.
        val gopath = environment["GOPATH"].orEmpty().split(File.pathSeparatorChar).filter { it.isNotBlank() }
        // A blank GOBIN counts as unset. For example, with GOBIN "" and GOPATH "/a:/b" on Unix,
        // the list gets /a/bin and then /b/bin.
        val gobin = environment["GOBIN"]?.takeIf { it.isNotBlank() }
        when {
            // A set GOBIN replaces every GOPATH bin; both are never added.
            gobin != null -> add(Path.of(gobin))
            gopath.isEmpty() -> add(home.resolve("go/bin"))
            else -> gopath.forEach { add(Path.of(it, "bin")) }
        }
        // rustup and cargo install.
        add(environment["CARGO_HOME"]?.takeIf { it.isNotBlank() }?.let { Path.of(it, "bin") } ?: home.resolve(".cargo/bin"))
        // npm install -g: a configured prefix, the usual user prefix, and Windows' roaming folder.
        (environment["NPM_CONFIG_PREFIX"] ?: environment["npm_config_prefix"])?.takeIf { it.isNotBlank() }
            ?.let { add(Path.of(it, "bin")) }
        add(home.resolve(".npm-global/bin"))
        environment["APPDATA"]?.takeIf { it.isNotBlank() }?.let { add(Path.of(it, "npm")) }
        // pipx, pip --user and other per-user installs.
        add(home.resolve(".local/bin"))
        // Homebrew on Apple silicon, on Intel, and on Linux.
        add(Path.of("/opt/homebrew/bin"))
        // Added on every platform, Windows included.
        add(Path.of("/usr/local/bin"))
        add(Path.of("/home/linuxbrew/.linuxbrew/bin"))
    }
}
