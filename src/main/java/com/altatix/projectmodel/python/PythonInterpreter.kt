/*
 * Finds a Python project's environment. The manager comes from PythonManager.of; then a pixi
 * environment, or the first folder that really is a virtualenv, is looked up through the view, and
 * the names found are resolved against the project's directory. A folder can be found while its
 * interpreter is not, which leaves python null with environment set.
 */
package com.altatix.projectmodel.python

import com.altatix.projectmodel.python.manager.PythonCommand
import com.altatix.projectmodel.python.manager.PythonManager
import com.altatix.projectmodel.python.manager.PythonProjectView
import java.nio.file.Path

/**
 * The environment a Python project runs in: its [manager], the [environment]
 * folder it uses and that folder's [python], and the command that sets it up
 * ([sync], null when the manager has none). [environment] and [python] are null
 * when the project has no environment of its own.
 */
data class PythonInterpreter(
    val manager: PythonManager,
    val environment: Path?,
    val python: Path?,
    val sync: PythonCommand?,
) {
    companion object {
        /** Environment folders looked for in a project, first found wins. */
        private val VENVS = listOf(".venv", "venv", "env")

        /**
         * Looked for only when the manager is pixi; the VENVS folders are not tried then.
         */
        private const val PIXI = ".pixi/envs/default"

        /** Resolves the manager and environment of the project [view] shows. */
        fun resolve(view: PythonProjectView): PythonInterpreter {
            val manager = PythonManager.of(view)
            val windows = view.machine.windows
            // A virtualenv keeps its interpreter in bin/ or Scripts/. A pixi (conda-style)
            // environment on Windows keeps python.exe at its top.
            fun interpreter(env: String, conda: Boolean): String =
                if (!windows) "$env/bin/python" else if (conda) "$env/python.exe" else "$env/Scripts/python.exe"

            // A folder only counts as an environment when it holds pyvenv.cfg or an interpreter,
            // so a source package named `env` is not mistaken for one.
            val env = if (manager == PythonManager.PIXI) PIXI.takeIf(view::has)
                else VENVS.firstOrNull { view.has("$it/pyvenv.cfg") || view.has(interpreter(it, false)) }
            // For example, pixi on Windows gives ".pixi/envs/default/python.exe", which is kept
            // only when the view has it.
            val python = env?.let { interpreter(it, manager == PythonManager.PIXI) }?.takeIf(view::has)
            // Both paths are absolute, under view.path, or null.
            return PythonInterpreter(
                manager,
                env?.let(view.path::resolve),
                python?.let(view.path::resolve),
                manager.sync,
            )
        }
    }
}
