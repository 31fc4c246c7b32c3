package com.altatix.languagehost

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.fileSize
import kotlin.io.path.isDirectory
import kotlin.io.path.isExecutable
import kotlin.io.path.isSameFileAs
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * Locates rust-analyzer: on the PATH unless that is the rustup proxy, otherwise in a rustup
 * toolchain, otherwise in an editor's extensions.
 */
object RustAnalyzer {
  private const val NAME = "rust-analyzer"

  private val EDITORS = listOf(".vscode", ".vscode-insiders", ".cursor", ".windsurf")

  /** The numbers in an extension folder's name. */
  private val NUMBERS = Regex("\\d+")

  fun find(
    executables: ExecutableFinder,
    home: Path = Path.of(System.getProperty("user.home")),
    environment: Map<String, String> = System.getenv(),
  ): Path? {
    // A rustup proxy found on the PATH is passed over, so the search falls through to the
    // toolchains and then the editors.
    executables.find(NAME)?.let { if (!proxy(it)) return it }
    // RUSTUP_HOME, when set, replaces ~/.rustup as the rustup root.
    val rustup = environment["RUSTUP_HOME"]?.let(Path::of) ?: home.resolve(".rustup")
    return component(rustup) ?: editor(home)
  }

  /**
   * True when [path] is the rustup proxy: it resolves to a file named rustup*, or it is the same
   * file as, or the same size as, the rustup beside it.
   */
  internal fun proxy(path: Path): Boolean {
    // If the path cannot be resolved, its own name is checked instead.
    val real = runCatching { path.toRealPath() }.getOrDefault(path)
    if (real.name.startsWith("rustup")) return true

    val beside = path.resolveSibling("rustup")
    if (!Files.isRegularFile(beside)) return false
    // Any I/O failure while comparing the two files counts as not a proxy.
    return runCatching { path.isSameFileAs(beside) || path.fileSize() == beside.fileSize() }.getOrDefault(false)
  }

  /** The first executable rust-analyzer in the toolchains under [rustup], stable ones first. */
  internal fun component(rustup: Path): Path? {
    val toolchains = rustup.resolve("toolchains").takeIf(Path::isDirectory)
    // A missing toolchains directory gives an empty list and so null. False sorts before true, so
    // names starting with stable come first, then the rest by name.
    return toolchains?.listDirectoryEntries().orEmpty()
      .sortedWith(compareBy<Path> { !it.name.startsWith("stable") }.thenBy { it.name })
      .map { it.resolve("bin").resolve(NAME) }
      .firstOrNull { Files.isRegularFile(it) && it.isExecutable() }
  }

  /** The server bundled with the newest rust-analyzer extension of a known editor. */
  internal fun editor(home: Path): Path? =
    EDITORS.map { home.resolve(it).resolve("extensions") }
      .filter(Path::isDirectory)
      .flatMap { it.listDirectoryEntries("rust-lang.rust-analyzer-*") }
      // Each number padded to one width, so 0.3.1000 sorts after 0.3.999.
      .sortedByDescending { NUMBERS.findAll(it.name).joinToString(".") { n -> n.value.padStart(10, '0') } }
      .map { it.resolve("server").resolve(NAME) }
      .firstOrNull { Files.isRegularFile(it) && it.isExecutable() }
}
