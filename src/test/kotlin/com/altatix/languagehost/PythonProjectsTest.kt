/*
 * Checks PythonProjects discovery, editor settings, per-file lookup and interpreter resolution,
 * and the python adapter's missing-environment message, all on files written under a fresh temp
 * root. The venv helper builds the bin/python layout, marked by a pyvenv.cfg.
 */
package com.altatix.languagehost

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class PythonProjectsTest {

    @TempDir
    lateinit var root: Path

    /** Writes [text] to [path] under the root, making its folders. */
    private fun file(path: String, text: String = ""): Path =
        root.resolve(path).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    /** Fakes a virtualenv at `[dir]/.venv` and returns its interpreter. */
    private fun venv(dir: String): Path {
        // An empty dir gives the root's own .venv, with no leading slash.
        val prefix = if (dir.isEmpty()) "" else "$dir/"
        file("$prefix.venv/pyvenv.cfg", "home = /usr/bin\n")
        return file("$prefix.venv/bin/python").also { it.toFile().setExecutable(true) }
    }

    @Test
    fun `find finds nested projects down to four levels and skips environments and node_modules`() {
        file("pyproject.toml")
        file("a/b/c/d/setup.py")
        // Five levels down, so it is left out, while a/b/c/d, at four levels, is found.
        file("a/b/c/d/e/setup.py")
        // Projects inside an environment folder or node_modules are skipped.
        file(".venv/lib/pkg/pyproject.toml")
        file("node_modules/pkg/setup.py")

        val dirs = PythonProjects.find(root).map { it.dir }

        // The root comes first, then the nested project.
        assertEquals(listOf(root, root.resolve("a/b/c/d")), dirs)
    }

    @Test
    fun `settings give the root interpreter as pythonPath and the other projects as extraPaths`() {
        file("pyproject.toml")
        val python = venv("")
        file("api/pyproject.toml")
        Files.createDirectories(root.resolve("api/src"))
        venv("api")
        // The api environment's site-packages joins extraPaths after api and api/src.
        val sitePackages = Files.createDirectories(root.resolve("api/.venv/lib/python3.12/site-packages"))

        val settings = PythonProjects.settings(root)

        // The root project is not in extraPaths; its interpreter is pythonPath instead.
        val extraPaths = listOf(root.resolve("api"), root.resolve("api/src"), sitePackages).map(Path::toString)
        val expected = mapOf("pythonPath" to python.toString(), "analysis" to mapOf("extraPaths" to extraPaths))
        assertEquals(mapOf("python" to expected), settings)
    }

    @Test
    fun `of picks the deepest project holding the file`() {
        file("pyproject.toml")
        file("a/pyproject.toml")

        // Both the root and a hold a/b/x.py, and the deeper a wins.
        assertEquals(root.resolve("a"), PythonProjects.of(root, "a/b/x.py")?.dir)
        // A file that only the root holds maps to the root.
        assertEquals(root, PythonProjects.of(root, "x.py")?.dir)
    }

    @Test
    fun `notFound names the project without an environment and its setup command`() {
        // requirements.txt alone makes the root a project. With no manager command, the root's
        // message ends with a venv and pip install line.
        file("requirements.txt")
        // The [tool.uv] table makes api a uv project, so its message ends with uv sync.
        file("api/pyproject.toml", "[project]\nname = \"api\"\n\n[tool.uv]\ndev-dependencies = []\n")

        val api = assertNotNull(LanguageAdapters.python.notFound(root, "api/main.py"))
        assertTrue(api.startsWith("api has no Python environment"), api)
        assertTrue(api.endsWith("Make one, in api: uv sync"), api)

        val top = assertNotNull(LanguageAdapters.python.notFound(root, "main.py"))
        assertTrue(top.startsWith("This folder has no Python environment"), top)
        assertTrue(top.endsWith("python3 -m venv .venv && .venv/bin/python -m pip install -e ."), top)
    }

    @Test
    fun `resolve finds the interpreter of a project's venv and none without one`() {
        file("with/pyproject.toml")
        val python = venv("with")
        // A project with no environment resolves to a null interpreter.
        file("without/pyproject.toml")

        val interpreters = PythonProjects.find(root).associate { it.dir to it.interpreter }

        assertEquals(mapOf(root.resolve("with") to python, root.resolve("without") to null), interpreters)
    }
}
