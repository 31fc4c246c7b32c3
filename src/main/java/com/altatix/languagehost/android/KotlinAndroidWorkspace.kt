/*
 * Writes the workspace JSON for kotlin-lsp from Android project models. prepare acts only when the
 * command's program file name is kotlin-lsp and the models can be read; it then builds and writes
 * the JSON on an interruptible IO thread. changed, note and forget pass straight through to the
 * models.
 */
package com.altatix.languagehost.android

import com.altatix.client.Json
import com.altatix.languagehost.LaunchContext
import com.altatix.languagehost.ServerWorkspace
import com.altatix.languagehost.WrittenWorkspace
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Builder for the `kotlin-lsp` workspace projection. */
class KotlinAndroidWorkspace(
    private val models: AndroidModels,
) : ServerWorkspace {

    override suspend fun prepare(
        context: LaunchContext,
        command: List<String>,
    ): WrittenWorkspace? {
        // Compares only the file name, so /opt/bin/kotlin-lsp matches; an empty command or a path
        // with no file name returns null.
        val program = command.firstOrNull()?.let { Path.of(it).fileName?.toString() } ?: return null
        if (program != KOTLIN_LSP) return null
        val project = models.read(context.root, context.dataDir.resolve(FOLDER)) ?: return null
        return runInterruptible(Dispatchers.IO) {
            write(project, context.dataDir.resolve(FOLDER).resolve(WORKSPACE))
        }
    }

    override suspend fun changed(root: Path) = models.changed(root)

    override fun note(root: Path) = models.note(root)

    override fun forget(root: Path) = models.forget(root)

    private fun write(project: AndroidRead, folder: Path): WrittenWorkspace {
        val javaHome = project.model.javaHome
            ?.let { JavaHome.of(Path.of(it)) }
        val gradleUserHome = project.model.gradleUserHome
            ?.let { Path.of(it) }
        val workspace = KotlinWorkspaceJson.of(
            project.model,
            project.generated,
            LibrarySources(gradleUserHome),
            javaHome,
        )
        val text = Json.write(workspace)
        Files.createDirectories(folder)
        val target = folder.resolve(KotlinWorkspaceJson.FILE)
        // Unchanged content: leave the existing file untouched.
        if (Files.isRegularFile(target) && Files.readString(target) == text) {
            return WrittenWorkspace(folder)
        }
        // Writing to a sibling .part file and then moving it with ATOMIC_MOVE means readers see
        // either the old file or the whole new one, never a partial one.
        val partial = folder.resolve("${KotlinWorkspaceJson.FILE}.part")
        Files.writeString(partial, text)
        Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        // Lists the target as written only when its content changed, unlike the unchanged-content
        // return above.
        return WrittenWorkspace(folder, listOf(target))
    }

    private companion object {
        const val FOLDER: String = "android"
        const val KOTLIN_LSP: String = "kotlin-lsp"
        const val WORKSPACE = "kotlin"
    }
}
