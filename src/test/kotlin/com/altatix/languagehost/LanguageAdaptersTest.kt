/*
 * Checks, on files written into a fresh temp folder, which adapter serves a file and where each
 * adapter roots its project. It also checks how the TypeScript command chooses among a project
 * tsc, a global tsc and a bridge, which Swift and C++ projects get a note, and how
 * ExecutableFinder and RustAnalyzer search. Helpers write plain files, executable shell scripts
 * and node_modules trees with linked tsc commands. One host per test is built on first use and
 * closed after the test.
 */
package com.altatix.languagehost

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.MarkupContent
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.io.TempDir

class LanguageAdaptersTest {

    @TempDir
    lateinit var dir: Path

    /**
     * Lazy because dir is set only after the class is built. ExecutableFinder gets dir's bin at
     * once, unlike root, which is read through a lambda.
     */
    private val host by lazy {
        LanguageHost(root = { dir }, dataDir = { it.resolve(".data") }, executables = ExecutableFinder(listOf(dir.resolve("bin"))))
    }

    /**
     * Reading host here builds it even in tests that never used it, so every test ends with a
     * close.
     */
    @AfterTest
    fun close() = host.close()

    /** Writes [text] to [path] under the temp folder, making its folders. */
    private fun file(path: String, text: String = ""): Path =
        dir.resolve(path).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    /** An executable shell script at [path]. */
    private fun exe(path: String): Path = file(path, "#!/bin/sh\n").also { it.toFile().setExecutable(true) }

    /** A fake typescript package of [version] under [modules], its tsc linked from [modules]/.bin/tsc. */
    private fun typescript(modules: String, version: String): Path {
        // The version in package.json is what the TypeScript tests vary, so a project's 7.0.1 and
        // its 5.4.2 give different commands.
        file("$modules/typescript/package.json", """{ "name": "typescript", "version": "$version" }""")
        val tsc = exe("$modules/typescript/bin/tsc")
        val link = dir.resolve("$modules/.bin/tsc")
        Files.createDirectories(link.parent)
        // The link is relative, "../typescript/bin/tsc", and the link's own path is returned; that
        // is the path the TypeScript tests expect in the command.
        return Files.createSymbolicLink(link, link.parent.relativize(tsc))
    }

    /** The project root that the adapter [LanguageHost.adapterFor] picks gives for [file] inside [folder]. */
    private fun project(folder: String, file: String): Path =
        host.adapterFor(file)!!.projectOf(dir.resolve(folder), dir.resolve("$folder/$file"))

    /**
     * The project folder is app and the finder searches only global/bin, so a global tsc or bridge
     * can only come from there.
     */
    private fun typescriptCommand(): List<String>? =
        LanguageAdapters.typescript.command(LaunchContext(dir.resolve("app"), dir.resolve(".data"), ExecutableFinder(listOf(dir.resolve("global/bin")))))

    /** A global tsc 7 in global/bin and a bridge beside it. */
    private fun globals(): Pair<Path, Path> {
        // The real script behind the .bin link, so global/bin/tsc links straight to it with an
        // absolute path.
        val real = typescript("global/lib/node_modules", "7.0.0").toRealPath()
        val tsc = Files.createSymbolicLink(Files.createDirectories(dir.resolve("global/bin")).resolve("tsc"), real)
        return tsc to exe("global/bin/typescript-language-server")
    }

    @Test
    fun `adapterFor picks the adapter by extension`() {
        assertEquals("typescript", host.adapterFor("web/App.tsx")?.id)
        assertEquals("java", host.adapterFor("src/Main.java")?.id)
        // The file maps by its final "kts", not by "gradle".
        assertEquals("kotlin", host.adapterFor("build.gradle.kts")?.id)
        assertEquals("go", host.adapterFor("cmd/main.go")?.id)
        assertEquals("python", host.adapterFor("app/stub.pyi")?.id)
        assertEquals("rust", host.adapterFor("src/lib.rs")?.id)
        assertEquals("swift", host.adapterFor("Sources/App.swift")?.id)
        // The upper-case ".HPP" maps to cpp, so extension matching ignores case.
        assertEquals("cpp", host.adapterFor("include/a.HPP")?.id)
    }

    @Test
    fun `go roots at the outermost go work, else at the nearest go mod`() {
        // The outer go.work at w claims the file even though the go.work at w/m/inner is nearer.
        file("w/go.work"); file("w/m/go.mod"); file("w/m/inner/go.work")
        assertEquals(dir.resolve("w"), project("w", "m/inner/x.go"))
        // With no go.work, the nearer go.mod at p/a wins over p's.
        file("p/go.mod"); file("p/a/go.mod")
        assertEquals(dir.resolve("p/a"), project("p", "a/b/x.go"))
    }

    @Test
    fun `rust roots at a Cargo workspace, else at the nearest crate`() {
        // A manifest with a [workspace] table claims the files of its member crate.
        file("w/Cargo.toml", "[workspace]\nmembers = [\"crates/*\"]\n"); file("w/crates/c/Cargo.toml", "[package]\n")
        assertEquals(dir.resolve("w"), project("w", "crates/c/src/lib.rs"))
        // With two plain [package] manifests, the nearer one, at p/sub, wins.
        file("p/Cargo.toml", "[package]\n"); file("p/sub/Cargo.toml", "[package]\n")
        assertEquals(dir.resolve("p/sub"), project("p", "sub/src/main.rs"))
    }

    @Test
    fun `java and kotlin root at Gradle settings, then a modules pom, then the nearest build file`() {
        // Gradle settings at g/app outrank both the modules pom above them and the build file
        // below them.
        file("g/pom.xml", "<modules><module>app</module></modules>"); file("g/app/settings.gradle.kts"); file("g/app/lib/build.gradle.kts")
        // A pom that lists modules roots at m, over the nearer pom in core.
        file("m/pom.xml", "<modules><module>core</module></modules>"); file("m/core/pom.xml", "<project/>")
        // A pom with no modules does not root; the nearest build file, at n/sub, does.
        file("n/pom.xml", "<project/>"); file("n/sub/build.gradle")
        for (ext in listOf("java", "kt")) {
            assertEquals(dir.resolve("g/app"), project("g", "app/lib/src/A.$ext"), ext)
            assertEquals(dir.resolve("m"), project("m", "core/src/A.$ext"), ext)
            assertEquals(dir.resolve("n/sub"), project("n", "sub/src/A.$ext"), ext)
        }
    }

    @Test
    fun `cpp roots at a compile database over CMake, else at the outermost CMakeLists`() {
        // A compile_commands.json at c/lib wins over both the outer CMakeLists at c and the nearer
        // one at c/lib/src.
        file("c/CMakeLists.txt"); file("c/lib/compile_commands.json"); file("c/lib/src/CMakeLists.txt")
        assertEquals(dir.resolve("c/lib"), project("c", "lib/src/a.cpp"))
        // With no database, the outermost CMakeLists, at k, roots the file.
        file("k/CMakeLists.txt"); file("k/sub/CMakeLists.txt")
        assertEquals(dir.resolve("k"), project("k", "sub/a.c"))
    }

    @Test
    fun `typescript runs a project tsc 7 with its own lsp`() {
        // A global tsc 7.0.0 and a bridge are both present, yet the project's own tsc 7.0.1 is
        // chosen, through its .bin link.
        globals()
        val tsc = typescript("app/node_modules", "7.0.1")
        assertEquals(listOf(tsc.toString(), "--lsp", "--stdio"), typescriptCommand())
    }

    @Test
    fun `typescript prefers the bridge for a project with its own older typescript`() {
        val (_, bridge) = globals()
        // A project TypeScript below 7 sends the command to the bridge, run with only --stdio,
        // even though a global tsc 7 exists.
        typescript("app/node_modules", "5.4.2")
        assertEquals(listOf(bridge.toString(), "--stdio"), typescriptCommand())
    }

    @Test
    fun `typescript prefers a global tsc 7 over the bridge when the project has none`() {
        val (tsc, _) = globals()
        Files.createDirectories(dir.resolve("app"))
        assertEquals(listOf(tsc.toString(), "--lsp", "--stdio"), typescriptCommand())
    }

    @Test
    fun `swift notes a folder without Package swift and not one with it`() {
        val swift = host.adapterFor("a.swift")!!
        file("pkg/Package.swift")
        // A Package.swift at the folder's root means neither notFound nor partial gives a note.
        assertNull(host.notFound(swift, dir.resolve("pkg"), dir.resolve("pkg"), "Sources/App/a.swift"))
        assertNull(host.partial(swift, dir.resolve("pkg")))
        Files.createDirectories(dir.resolve("loose"))
        // An empty folder without Package.swift gets a note from both.
        assertNotNull(host.notFound(swift, dir.resolve("loose"), dir.resolve("loose"), "a.swift"))
        assertNotNull(host.partial(swift, dir.resolve("loose")))
    }

    @Test
    fun `cpp notes a project without a compile database in any ancestor`() {
        val cpp = host.adapterFor("a.cpp")!!
        file("db/src/compile_commands.json")
        // The database sits in src, an ancestor of src/lib/a.cpp inside the project, so there is
        // no note.
        assertNull(host.notFound(cpp, dir.resolve("db"), dir.resolve("db"), "src/lib/a.cpp"))
        file("cm/CMakeLists.txt")
        // A CMakeLists.txt alone still gets a note.
        assertNotNull(host.notFound(cpp, dir.resolve("cm"), dir.resolve("cm"), "src/a.cpp"))
    }

    @Test
    fun `swift blindSpot matches exactly an unseen name`() {
        val swift = host.adapterFor("a.swift")!!
        fun diagnostic(message: Either<String, MarkupContent>) = Diagnostic().apply { this.message = message }
        assertTrue(swift.blindSpot(diagnostic(Either.forLeft("Cannot find 'Foo' in scope"))))
        // Both message forms, a plain string and markup, are read.
        assertTrue(swift.blindSpot(diagnostic(Either.forRight(MarkupContent("plaintext", "Cannot find 'Foo' in scope")))))
        // Extra text after the message is rejected, so the whole message must match.
        assertFalse(swift.blindSpot(diagnostic(Either.forLeft("Cannot find 'Foo' in scope; did you mean 'Fo'?"))))
        assertFalse(swift.blindSpot(Diagnostic()))
    }

    @Test
    fun `ExecutableFinder on Windows finds npm cmd, and npm exe before it`() {
        val finder = ExecutableFinder(listOf(dir.resolve("bin")), windows = true)
        val cmd = exe("bin/npm.cmd")
        // With windows = true, the bare name "npm" finds npm.cmd when it is alone.
        assertEquals(cmd, finder.find("npm"))
        val exe = exe("bin/npm.exe")
        // Once npm.exe exists as well, it is preferred.
        assertEquals(exe, finder.find("npm"))
    }

    @Test
    fun `ExecutableFinder searches the bins before its own directories`() {
        exe("own/gopls")
        val local = exe("local/gopls")
        // The bins argument is searched before the finder's own folders, so local/gopls wins over
        // own/gopls.
        assertEquals(local, ExecutableFinder(listOf(dir.resolve("own"))).find("gopls", bins = listOf(dir.resolve("local"))))
    }

    @Test
    fun `RustAnalyzer passes over the rustup proxy to a toolchain's server`() {
        exe("bin/rustup"); exe("bin/rust-analyzer")
        val server = exe("rustup-home/toolchains/stable-x/bin/rust-analyzer")
        // bin/rust-analyzer, next to bin/rustup, is passed over for the server under RUSTUP_HOME's
        // toolchains; the home folder given here is never created.
        val found = RustAnalyzer.find(ExecutableFinder(listOf(dir.resolve("bin"))), dir.resolve("home"), mapOf("RUSTUP_HOME" to dir.resolve("rustup-home").toString()))
        assertEquals(server, found)
    }
}
