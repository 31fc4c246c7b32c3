package com.altatix.languagehost

import com.altatix.languagehost.install.CommandInstall
import com.altatix.languagehost.install.JdtlsInstall
import com.altatix.languageserver.SessionLimits
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.div
import kotlin.io.path.exists
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.json.JsonRpcMethod

/**
 * The languages the host can serve: how each server is found, launched and
 * rooted in a project ([LaunchContext]).
 */
object LanguageAdapters {
    /** Where a project's own TypeScript keeps its tsserver. */
    private const val TSSERVER = "node_modules/typescript/lib/tsserver.js"

    /**
     * The keys are file extensions, and the values are the language names they map to; tsx and jsx
     * map to the react variants. command returns null when no usable tsc or bridge is found.
     */
    val typescript = LanguageAdapter(
        id = "typescript",
        title = "TypeScript",
        languages = mapOf(
            "ts" to "typescript", "mts" to "typescript", "cts" to "typescript", "tsx" to "typescriptreact",
            "js" to "javascript", "mjs" to "javascript", "cjs" to "javascript", "jsx" to "javascriptreact",
        ),
        install = "npm install -g typescript (7 or later has its own language server), or " +
            "typescript-language-server for TypeScript 6 and earlier",
        // TypeScript 7 and later serve LSP from tsc itself; earlier ones need
        // typescript-language-server. The project's own tsc wins when it is 7 or
        // later; a project with its own older typescript prefers the bridge, and
        // anything else prefers a global tsc 7.
        command = { c ->
            val pkg = c.root / "node_modules/typescript"
            val projectTsc = c.root / "node_modules/.bin/tsc"
            val bridge = c.executables.find("typescript-language-server", bins = bin(c))
                ?.let { listOf(it.toString(), "--stdio") }
            val global = c.executables.find("tsc")
                ?.takeIf { (major(packageOf(it)) ?: 0) >= 7 }
                ?.let { listOf(it.toString(), "--lsp", "--stdio") }
            val version = major(pkg) ?: 0
            when {
                // A missing package.json or unreadable version counts as 0, so this branch needs a
                // parsed major of 7 or more and an executable node_modules/.bin/tsc. A project
                // with typescript 7 but no .bin/tsc falls to the next branch.
                version >= 7 && Files.isExecutable(projectTsc) -> listOf(projectTsc.toString(), "--lsp", "--stdio")
                // Reached when the project has its own node_modules/typescript. The result is null
                // when neither the bridge nor a global tsc 7 is found.
                Files.isDirectory(pkg) -> bridge ?: global
                else -> global ?: bridge
            }
        },
        // Without a tsserver in the project, the bridge is pointed at one found
        // beside it or beside a global tsc.
        initializationOptions = { c ->
            if (Files.isRegularFile(c.root / TSSERVER)) null else tsserver(c)?.let { mapOf("tsserver" to mapOf("path" to it.toString())) }
        },
        projectOf = { folder, file -> ProjectRoots.nearest(folder, file, listOf("tsconfig.json", "jsconfig.json", "package.json")) },
    )

    /** jdtls' request for the source of a class inside a jar. It is not a
     *  standard LSP method, so it is declared here. */
    private val classFileContents: JsonRpcMethod =
        JsonRpcMethod.request("java/classFileContents", String::class.java, TextDocumentIdentifier::class.java)

    /**
     * Java and Kotlin share the same session limits, a cap of two sessions and a three-second
     * first-use settle, and both take their root from jvmProject. The result is null when there is
     * neither a jdtls on PATH nor an installation.
     */
    val java = LanguageAdapter(
        id = "java",
        title = "Java",
        languages = mapOf("java" to "java", "class" to "java"),
        install = "brew install jdtls (or Eclipse JDT LS from github.com/eclipse-jdtls/eclipse.jdt.ls)",
        // A jdtls on PATH gets a data directory of ours; otherwise our own
        // install is launched.
        command = { c ->
            c.executables.find("jdtls")
                ?.let { listOf(it.toString(), "-data", (c.dataDir / "jdtls").toString()) }
                ?: c.installed?.command(c.dataDir)
        },
        // Announces that this client can ask for class file contents.
        initializationOptions = { mapOf("extendedClientCapabilities" to mapOf("classFileContentsSupport" to true)) },
        extensions = listOf(classFileContents),
        limits = SessionLimits(warmLimit = 3.minutes, firstUseAllowance = 2.minutes),
        maxServers = 2,
        settle = 3.seconds,
        projectOf = { folder, file -> jvmProject(folder, file) },
        // A jdt: URI names a class without a file on disk; its source comes
        // from the server.
        virtualSource = { session, uri ->
            if (uri.startsWith("jdt:")) session.request(classFileContents, TextDocumentIdentifier(uri)) else null
        },
        installer = { tools -> JdtlsInstall(tools / "jdtls") },
    )

    /**
     * kotlin-language-server is launched with no arguments. The command is null when neither
     * server is found, and this adapter has no installation of its own.
     */
    val kotlin = LanguageAdapter(
        id = "kotlin",
        title = "Kotlin",
        languages = mapOf("kt" to "kotlin", "kts" to "kotlin"),
        install = "brew install JetBrains/utils/kotlin-lsp (github.com/Kotlin/kotlin-lsp)",
        // JetBrains' kotlin-lsp first, else kotlin-language-server.
        // --system-path keeps kotlin-lsp's indexes inside our data directory.
        command = { c ->
            c.executables.find("kotlin-lsp")
                ?.let { listOf(it.toString(), "--stdio", "--system-path=${c.dataDir / "kotlin-lsp"}") }
                ?: c.executables.find("kotlin-language-server")?.let { listOf(it.toString()) }
        },
        limits = SessionLimits(warmLimit = 3.minutes, firstUseAllowance = 2.minutes),
        maxServers = 2,
        settle = 3.seconds,
        projectOf = { folder, file -> jvmProject(folder, file) },
    )

    /** Rooted at the outermost go.work, else at the nearest go.mod. */
    val go = LanguageAdapter(
        id = "go",
        title = "Go",
        languages = mapOf("go" to "go"),
        install = "go install golang.org/x/tools/gopls@latest",
        command = { c -> c.executables.find("gopls")?.let { listOf(it.toString()) } },
        limits = SessionLimits(firstUseAllowance = 60.seconds),
        projectOf = { folder, file ->
            ProjectRoots.farthest(folder, file, listOf("go.work")) ?: ProjectRoots.nearest(folder, file, listOf("go.mod"))
        },
        installer = { CommandInstall("Go language server (gopls)", "go", listOf("install", "golang.org/x/tools/gopls@latest"), "Go", { ExecutableFinder().find("gopls") }) },
    )

    /**
     * notFound relativizes the project folder against the root. When they are the same folder
     * the path is empty and is shown as "This folder". For a root /w and a project in /w/api, the
     * banner begins "api has no Python environment".
     */
    val python = LanguageAdapter(
        id = "python",
        title = "Python",
        languages = mapOf("py" to "python", "pyi" to "python"),
        install = "npm install -g pyright (or pip install basedpyright)",
        command = { c ->
            c.executables.find("pyright-langserver", "basedpyright-langserver", bins = bin(c))
                ?.let { listOf(it.toString(), "--stdio") }
        },
        // Point pyright at the project's own environment so imports resolve.
        settings = { c -> PythonProjects.settings(c.root) },
        settle = 2.seconds,
        projectOf = { folder, file -> ProjectRoots.nearest(folder, file, PythonProjects.MARKERS) },
        // A fingerprint of the project's Python setup.
        restartWhen = { c -> PythonProjects.fingerprint(c.root) },
        // When the file's project has no interpreter, says where to make an
        // environment and how.
        notFound = { root, file ->
            PythonProjects.of(root, file)
                ?.takeIf { it.interpreter == null }
                ?.let { project ->
                    val where = root.relativize(project.dir).toString().ifEmpty { "This folder" }
                    "$where has no Python environment, so the packages it imports cannot be read. " +
                        "Make one, in $where: ${project.setup}"
                }
        },
    )

    /** Build scripts and proc macros stay off: both run code from the
     *  project's crates. */
    private val rustConfig: Map<String, Map<String, Any>> = mapOf(
        "cargo" to mapOf("buildScripts" to mapOf("enable" to false)),
        "procMacro" to mapOf("enable" to false)
    )

    /**
     * The same rustConfig object is sent twice: bare as initialization options and under
     * "rust-analyzer" in the settings, so a change to it reaches both. RustAnalyzer.find serves
     * both the launch and the installation check.
     */
    val rust = LanguageAdapter(
        id = "rust",
        title = "Rust",
        languages = mapOf("rs" to "rust"),
        install = "rustup component add rust-analyzer",
        // The initialization options carry the object; the settings carry it
        // namespaced under rust-analyzer.
        initializationOptions = { _ -> rustConfig },
        settings = { _ -> mapOf("rust-analyzer" to rustConfig) },
        command = { c -> RustAnalyzer.find(c.executables)?.let { listOf(it.toString()) } },
        limits = SessionLimits(warmLimit = 60.seconds, firstUseAllowance = 60.seconds),
        // The outermost Cargo.toml that declares a workspace, else the nearest
        // crate.
        projectOf = { folder, file ->
            ProjectRoots.farthest(folder, file, listOf("Cargo.toml")) { ProjectRoots.says(it, "[workspace]") }
                ?: ProjectRoots.nearest(folder, file, listOf("Cargo.toml"))
        },
        installer = { CommandInstall("Rust language server (rust-analyzer)", "rustup", listOf("component", "add", "rust-analyzer"), "rustup", { RustAnalyzer.find(ExecutableFinder()) }) },
    )

    /** The files that tell sourcekit-lsp which files build together: a
     *  Package.swift, or the buildServer.json an Xcode build server writes. */
    private val SWIFT_PROJECT = listOf("Package.swift", "buildServer.json")

    /** The diagnostics sourcekit-lsp gives for a name declared in a file it has
     *  not seen. */
    private val SWIFT_UNSEEN = Regex(
        """^(Cannot find (type )?'[^']+' in scope|No such module '[^']+'|""" +
            """(Type|Value of type) '[^']+' has no member '[^']+'|""" +
            """Cannot infer contextual base in reference to member '[^']+')$""",
    )

    /**
     * ProjectRoots.nearest returns a folder that is never null here, so notFound and
     * partial check the markers again to tell whether one was actually found.
     */
    val swift = LanguageAdapter(
        id = "swift",
        title = "Swift",
        languages = mapOf("swift" to "swift"),
        install = "xcode-select --install (Xcode, its Command Line Tools and the " +
            "toolchains from swift.org each carry sourcekit-lsp)",
        // Publish diagnostics a tenth of a second after an edit.
        initializationOptions = { _ -> mapOf("swiftPublishDiagnosticsDebounceDuration" to 0.1) },
        command = { c -> c.executables.find("sourcekit-lsp")?.let { listOf(it.toString()) } },
        limits = SessionLimits(warmLimit = 60.seconds, firstUseAllowance = 60.seconds),
        settle = 3.seconds,
        // The nearest folder holding a Package.swift or buildServer.json.
        projectOf = { folder, file -> ProjectRoots.nearest(folder, file, SWIFT_PROJECT) },
        notFound = { root, file ->
            val project = ProjectRoots.nearest(root, root.resolve(file), SWIFT_PROJECT)
            val named = SWIFT_PROJECT.any { Files.exists(project.resolve(it)) }
            if (named) null
            else "This is not a Swift package (no Package.swift), so the Swift server does not " +
                "know which files build together: it follows references inside a file and into " +
                "the SDK only. For an Xcode project, install xcode-build-server (Settings › " +
                "Languages › Swift), run xcode-build-server config -project <App>.xcodeproj " +
                "-scheme <Scheme> in its folder to write a buildServer.json, and build once."
        },
        partial = { project ->
            val named = SWIFT_PROJECT.any { Files.exists(project.resolve(it)) }
            if (named) null
            else "It reads each file alone: no Package.swift or buildServer.json says " +
                "which files build together, so names from other files are not checked. " +
                "For an Xcode project, install xcode-build-server (Settings › Languages › " +
                "Swift) and run xcode-build-server config in its folder."
        },
        // True for a diagnostic about a name the server may simply not have seen.
        blindSpot = { diagnostic ->
            diagnostic.message?.let { m ->
                val text = if (m.isLeft) m.left else m.right?.value
                // The message is either a plain string or markup content, and a null message or
                // null content gives false. The regex must match the whole text: "Cannot find
                // 'Foo' in scope" matches, but the same text with anything appended does not.
                text?.let { SWIFT_UNSEEN.matches(it) }
            } ?: false
        },
    )

    /** The files that tell clangd how a project's files compile. */
    private val C_FLAGS = listOf(
        "compile_commands.json", "build/compile_commands.json",
        "compile_flags.txt", ".clangd",
    )

    /** Where Homebrew's llvm keeps clangd; the keg is not on PATH. */
    private val LLVM_KEG = listOf(
        Path.of("/opt/homebrew/opt/llvm/bin"),
        Path.of("/usr/local/opt/llvm/bin"),
    )

    /**
     * clangd on PATH is tried before the Homebrew llvm keg folders. notFound checks every
     * folder from the root down to the file for a C_FLAGS file but not for CMakeLists.txt, so a
     * CMake project without a compile database still shows the banner.
     */
    val cpp = LanguageAdapter(
        id = "cpp",
        title = "C and C++",
        languages = mapOf(
            "c" to "c", "h" to "c",
            "cc" to "cpp", "cpp" to "cpp", "cxx" to "cpp", "c++" to "cpp",
            "hpp" to "cpp", "hh" to "cpp", "hxx" to "cpp", "h++" to "cpp",
            "ipp" to "cpp", "tpp" to "cpp", "inl" to "cpp",
            // Objective-C and Objective-C++ go to clangd too.
            "m" to "objective-c", "mm" to "objective-cpp",
        ),
        install = "xcode-select --install (Xcode's Command Line Tools carry clangd), or brew install llvm",
        command = { c ->
            (c.executables.find("clangd") ?: c.executables.find("clangd", bins = LLVM_KEG))
                // --header-insertion=never keeps clangd from adding includes.
                ?.let { listOf(it.toString(), "--background-index", "--header-insertion=never") }
        },
        limits = SessionLimits(warmLimit = 60.seconds, firstUseAllowance = 60.seconds),
        // The nearest folder with a compile database or clangd config, else the
        // outermost CMake project, else the folder itself.
        projectOf = { folder, file ->
            ProjectRoots.ancestors(folder, file).firstOrNull { dir -> C_FLAGS.any { (dir / it).exists() } }
                ?: ProjectRoots.farthest(folder, file, listOf("CMakeLists.txt"))
                ?: folder
        },
        settle = 2.seconds,
        notFound = { root, file ->
            val known = ProjectRoots.ancestors(root, root.resolve(file))
                .any { dir -> C_FLAGS.any { (dir / it).exists() } }
            if (known) null
            else "This project has no compile_commands.json, so clangd guesses how " +
                "its files compile and may not find the project's own headers. With " +
                "CMake, configure it with -DCMAKE_EXPORT_COMPILE_COMMANDS=ON; with " +
                "make, run it under bear (bear -- make; Settings › Languages › " +
                "C and C++ installs it)."
        },
    )

    /**
     * No extension appears in more than one adapter's map.
     */
    val all = listOf(typescript, java, kotlin, go, python, rust, swift, cpp)

    /** The workspace's own node_modules/.bin. */
    private fun bin(context: LaunchContext) = listOf(context.root / "node_modules/.bin")

    /** The package a binary was installed from, found by starting at the file it
     *  execs and walking up to the first package.json. */
    private fun packageOf(executable: Path?): Path? {
        // toRealPath follows links, so a .bin shim leads into the package that holds the real
        // file. A null executable, a missing file or an I/O failure all give null instead of
        // throwing.
        val real = runCatching { executable?.toRealPath() }.getOrNull() ?: return null
        // The walk starts at the real file's folder and climbs until a parent is null. It yields
        // null when no package.json lies above. For example, a tsc link resolving to
        // .../node_modules/typescript/bin/tsc gives .../node_modules/typescript.
        return generateSequence(real.parent) { it.parent }
            .firstOrNull { Files.isRegularFile(it / "package.json") }
    }

    /** The major version in a package's package.json. */
    private fun major(pkg: Path?): Int? {
        // A null package, or a folder without a regular package.json, gives null, which callers
        // treat as major 0.
        val json = pkg?.let { it / "package.json" }?.takeIf { Files.isRegularFile(it) } ?: return null
        // The version is read with a regex over the raw text, not by parsing JSON, and only the
        // leading digits of the first "version" value count. "7.0.1" gives 7, "5.4.2" gives 5 and
        // "7.0.0-dev" gives 7.
        return Regex("\"version\"\\s*:\\s*\"(\\d+)").find(Files.readString(json))?.groupValues?.get(1)?.toIntOrNull()
    }

    /** A tsserver.js beside the bridge's package, else inside a global tsc's
     *  package. */
    private fun tsserver(c: LaunchContext) = listOfNotNull(
        packageOf(c.executables.find("typescript-language-server", bins = bin(c)))?.parent?.let { it / "typescript/lib/tsserver.js" },
        packageOf(c.executables.find("tsc"))?.let { it / "lib/tsserver.js" },
    ).firstOrNull { Files.isRegularFile(it) }

    /** The outermost Gradle settings file, else the outermost pom.xml that
     *  declares modules, else the nearest build file. */
    private fun jvmProject(folder: Path, file: Path) =
        ProjectRoots.farthest(folder, file, listOf("settings.gradle.kts", "settings.gradle"))
            ?: ProjectRoots.farthest(folder, file, listOf("pom.xml")) { ProjectRoots.says(it, "<modules>") }
            ?: ProjectRoots.nearest(folder, file, listOf("build.gradle.kts", "build.gradle", "pom.xml"))
}
