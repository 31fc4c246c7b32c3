package com.altatix.languagehost

import com.altatix.projectmodel.ProjectFiles
import com.altatix.projectmodel.python.PythonInterpreter
import com.altatix.projectmodel.python.manager.PythonMachine
import com.altatix.projectmodel.python.manager.PythonProjectView
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Discovers the Python projects under a folder and the environment each one
 * runs in. The interpreter is resolved per project, in each project's own
 * directory.
 */
object PythonProjects {

    val MARKERS = listOf(
        "pyproject.toml", "setup.py", "setup.cfg", "Pipfile",
        "requirements.txt", "requirements.in",
        "environment.yml", "pixi.toml", "hatch.toml",
    )

    // Directories never searched for projects.
    private val SKIP = setOf(
        "node_modules", ".git", ".venv", "venv", "env", "__pycache__", "build",
        "dist", "target", ".idea", ".gradle", ".tox", ".mypy_cache", ".pixi",
        "site-packages",
    )

    private const val DEPTH = 4

    /** Every Python project found from [root], each with its environment. */
    fun find(root: Path): List<PythonProject> {
        val found = mutableListOf<PythonProject>()
        fun visit(dir: Path, depth: Int) {
            // A project directory is still descended into, so nested projects are each found.
            // Several markers in one directory still give one project.
            if (MARKERS.any { Files.isRegularFile(dir.resolve(it)) }) found += project(root, dir)
            // The root is depth 0, so directories down to four levels below the root are checked,
            // but their children are not.
            if (depth == DEPTH) return
            // An unreadable directory contributes no children instead of failing the whole search.
            // Skipping symlinks keeps links to ancestors from looping, and sorting makes the order
            // repeatable.
            runCatching { Files.list(dir).use { it.toList() } }.getOrDefault(emptyList())
                .filter { Files.isDirectory(it) && !Files.isSymbolicLink(it) && it.name !in SKIP && !it.name.startsWith(".") }
                .sorted()
                .forEach { visit(it, depth + 1) }
        }
        visit(root, 0)
        return found
    }

    /**
     * The language server settings for [root].
     *
     * The primary project (the one at [root] with an interpreter, else the
     * first with one) sets `python.pythonPath`. The other projects'
     * directories, their `src` folders and their site-packages become
     * `python.analysis.extraPaths`.
     */
    fun settings(root: Path, projects: List<PythonProject> = find(root)): Map<String, Any> {
        val primary = projects.firstOrNull { it.dir == root && it.interpreter != null }
            ?: projects.firstOrNull { it.interpreter != null }
        // The primary's own site-packages are left out because its interpreter already provides
        // them. `distinct` drops repeats when projects share an environment.
        val analysis = (
            projects.filter { it.dir != root }.flatMap { listOfNotNull(it.dir, it.dir.resolve("src").takeIf(Files::isDirectory)) }
            + projects.filter { it != primary }.flatMap { it.sitePackages }
        ).map(Path::toString).distinct()

        val python = buildMap {
            primary?.interpreter?.let { put("pythonPath", it.toString()) }
            if (analysis.isNotEmpty()) put("analysis", mapOf("extraPaths" to analysis))
        }
        return if (python.isEmpty()) emptyMap() else mapOf("python" to python)
    }

    /** The project that owns [file], relative to the folder root. */
    fun of(root: Path, file: String, projects: List<PythonProject> = find(root)): PythonProject? {
        // The deepest containing project wins. With projects at the root and at `a`, the file
        // `a/b/x.py` belongs to `a`. Returns null when no project contains the file.
        val path = root.resolve(file).normalize()
        return projects
            .filter { path.startsWith(it.dir) }
            .maxByOrNull { it.dir.nameCount }
    }

    /** The interpreters the projects found from [root] resolve to. */
    fun fingerprint(root: Path): List<String> =
        find(root).mapNotNull { it.interpreter?.toString() }

    private fun project(root: Path, dir: Path): PythonProject {
        val machine = PythonMachine.current()
        val view = PythonProjectView(root.relativize(dir).toString().replace('\\', '/'), ProjectFiles(root, emptyList()), root, machine)
        val resolved = PythonInterpreter.resolve(view)

        val sitePackages = resolved.environment?.let { env ->
            val unix = runCatching { Files.list(env.resolve("lib")).use { it.toList() } }
                .getOrDefault(emptyList())
                .filter { it.name.startsWith("python") }
                .map { it.resolve("site-packages") }
            // Windows environments keep packages under `Lib/site-packages`. Only candidates that
            // exist are kept.
            val windows = env.resolve("Lib/site-packages")
            (unix + windows).filter(Files::isDirectory)
        }.orEmpty()

        return PythonProject(dir, resolved.python, sitePackages, resolved.manager.id, resolved.sync?.text)
    }
}
