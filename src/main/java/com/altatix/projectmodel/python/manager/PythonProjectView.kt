/*
 * Scopes ProjectFiles lookups to one project by prefixing project-relative names with dir, while
 * path gives the directory on disk to resolve the names found against.
 */
package com.altatix.projectmodel.python.manager

import com.altatix.projectmodel.ProjectFiles
import java.nio.file.Path

/**
 * One Python project as seen from the folder at [root]: [dir] is its directory
 * relative to [root] with `/`, and "" for the root itself.
 */
class PythonProjectView(
    val dir: String,
    val files: ProjectFiles,
    val root: Path,
    val machine: PythonMachine,
) {
    /** The project's directory on disk. */
    val path: Path get() = if (dir.isEmpty()) root else root.resolve(dir)

    /** Whether [name] (relative to the project, with `/`) exists. */
    fun has(name: String): Boolean = files.exists(relative(name))

    /** The text of [name] (relative to the project), or null when it is missing or unreadable. */
    fun read(name: String): String? = files.read(relative(name))

    /**
     * With dir "api", "pyproject.toml" becomes "api/pyproject.toml". With "" the name is left as
     * is, with no leading slash.
     */
    private fun relative(name: String): String = if (dir.isEmpty()) name else "$dir/$name"
}
