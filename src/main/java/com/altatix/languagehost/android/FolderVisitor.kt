package com.altatix.languagehost.android

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/** Finds every directory that looks like a module, on the way down. */
internal class FolderVisitor(private val root: Path, private val found: MutableList<Path>) : SimpleFileVisitor<Path>() {

    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        // Getting the name of the root filesystem gives null, and the check has to
        // survive that rather than throw.
        val name = dir.fileName?.toString().orEmpty()
        // The root itself is never skipped.
        if (dir != root && (name.startsWith(".") || name in FolderModel.SKIPPED)) return FileVisitResult.SKIP_SUBTREE

        // A module has a src folder and either a build script or an Android manifest.
        val layout = dir.resolve("src")
        // Nested modules are still found, because the walk continues below a match.
        if (Files.isDirectory(layout) && (FolderModel.SCRIPTS.any { Files.isRegularFile(dir.resolve(it)) } || Files.isRegularFile(dir.resolve("src/main/AndroidManifest.xml")))) {
            found.add(dir)
        }
        // A folder named src can itself be recorded. Only its contents are skipped.
        if (name == "src") {
            return FileVisitResult.SKIP_SUBTREE
        }
        return FileVisitResult.CONTINUE
    }

    // Entries that cannot be read are passed over.
    override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
}
