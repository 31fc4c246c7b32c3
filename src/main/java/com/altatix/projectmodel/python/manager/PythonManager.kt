/*
 * Names the Python package managers with their setup commands, and picks a project's manager from
 * its files by a fixed order of checks, falling back to pip.
 */
package com.altatix.projectmodel.python.manager

/** A command run in a project's directory, as the user would type it. */
data class PythonCommand(val text: String)

/**
 * The package manager a Python project uses, and the command that sets up its
 * environment (null for plain pip, which has none of its own).
 */
enum class PythonManager(val id: String, val sync: PythonCommand?) {
    /**
     * CONDA's command always names environment.yml, the same file that selects it.
     */
    UV("uv", PythonCommand("uv sync")),
    POETRY("poetry", PythonCommand("poetry install")),
    PIPENV("pipenv", PythonCommand("pipenv install")),
    PIXI("pixi", PythonCommand("pixi install")),
    CONDA("conda", PythonCommand("conda env create -f environment.yml")),
    PIP("pip", null);

    companion object {
        /**
         * The manager [view]'s files name: a lock file or a `[tool.…]` table in pyproject.toml
         * for uv and poetry, then Pipfile, pixi.toml and environment.yml; pip when none match.
         */
        fun of(view: PythonProjectView): PythonManager {
            // A missing or unreadable pyproject.toml becomes "", so then only uv.lock or
            // poetry.lock can pick uv or poetry.
            val pyproject = view.read("pyproject.toml").orEmpty()
            // The first match wins. A project with both poetry.lock and a Pipfile is POETRY, and
            // one with a `[tool.uv]` table and poetry.lock is UV.
            return when {
                view.has("uv.lock") || table(pyproject, "uv") -> UV
                view.has("poetry.lock") || table(pyproject, "poetry") -> POETRY
                view.has("Pipfile") -> PIPENV
                view.has("pixi.toml") -> PIXI
                view.has("environment.yml") -> CONDA
                else -> PIP
            }
        }

        // Matches `[tool.uv]` and its subtables such as `[tool.uv.sources]`, but not `[tool.uvx]`.
        private fun table(toml: String, tool: String): Boolean =
            Regex("""^\s*\[tool\.$tool[.\]]""", RegexOption.MULTILINE).containsMatchIn(toml)
    }
}
