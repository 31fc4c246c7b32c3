/*
 * Turns a project's Android model into written Eclipse project files for a Java workspace. prepare
 * reads the model into the data directory's android folder, then builds modules and writes
 * projects under its java subfolder; change checks, notes and forgetting pass straight to the
 * models.
 */
package com.altatix.languagehost.android

import com.altatix.languagehost.LaunchContext
import com.altatix.languagehost.ServerWorkspace
import com.altatix.languagehost.WrittenWorkspace
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** Opens an Android project as a Java workspace. */
class JavaAndroidWorkspace(private val models: AndroidModels) : ServerWorkspace {
  override suspend fun prepare(context: LaunchContext, command: List<String>): WrittenWorkspace? {
    val root = context.root
    val into = context.dataDir.resolve(FOLDER)
    val read = models.read(root, into)
      ?: return null
    // The workspace folder is nested inside the folder the model was read into, so both stay under
    // one data-directory subtree.
    val folder = context.dataDir.resolve(FOLDER).resolve(WORKSPACE)
    // Writing the workspace is blocking I/O; keep it off the caller's thread.
    return runInterruptible(Dispatchers.IO) {
      // Library sources are looked up under the model's Gradle user home when it reports one;
      // otherwise a null path is passed.
      val modules = WorkspaceModules.of(
        read.model, read.generated, LibrarySources(read.model.gradleUserHome?.let { Path.of(it) }))
      WrittenWorkspace(folder, EclipseProjects.write(modules, folder))
    }
  }

  override suspend fun changed(root: Path): Boolean =
    models.changed(root)

  override fun note(root: Path): String? = models.note(root)

  override fun forget(root: Path) = models.forget(root)

  private companion object {
    const val FOLDER = "android"
    const val WORKSPACE = "java"
  }
}
