package com.altatix.languagehost.android

import java.io.IOException
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/** The cheap structural check that says whether a project is an Android
 *  one — a Gradle build file at the root, an `AndroidManifest.xml` in
 *  a `src/main/` somewhere below. Nothing here runs Gradle. Walked to a
 *  bounded [DEPTH]. */
internal object AndroidBuilds {

    fun android(root: Path): Boolean {
        // Without a Gradle file at the root, no walk is made.
        if (GRADLE.none { Files.isRegularFile(root.resolve(it)) }) return false
        var found = false
        try {
            // A manifest six levels down, as in `a/b/c/src/main/AndroidManifest.xml`, is still
            // seen, but directories at that depth are not entered.
            Files.walkFileTree(
                root,
                emptySet<FileVisitOption>(),
                DEPTH,
                object : SimpleFileVisitor<Path>() {
                    override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                        val name = dir.fileName?.toString().orEmpty()
                        // The root itself is always walked, even when its own name is hidden or
                        // listed in [SKIPPED].
                        return if (dir != root && (name.startsWith(".") || name in SKIPPED)) {
                            FileVisitResult.SKIP_SUBTREE
                        } else {
                            FileVisitResult.CONTINUE
                        }
                    }

                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        if (file.fileName.toString() == MANIFEST) {
                            val parent = file.parent
                            // Whole path elements are compared, so `app/src/main` matches but
                            // `src/debug` and `src/mainx` do not.
                            if (parent != null && parent.endsWith(MAIN)) {
                                found = true
                                return FileVisitResult.TERMINATE
                            }
                        }
                        return FileVisitResult.CONTINUE
                    }

                    // An unreadable entry is passed over rather than ending the walk.
                    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
                        FileVisitResult.CONTINUE
                },
            )
        } catch (_: IOException) {
            // Whatever was found before the failure stands.
        }
        return found
    }

    /** How many directory levels below the root are walked. */
    const val DEPTH = 6

    /** The directory chain a manifest must sit directly in. */
    private val MAIN = Path.of("src", "main")

    /** Gradle build files for Groovy and Kotlin DSL. */
    private val GRADLE = listOf("settings.gradle", "settings.gradle.kts", "build.gradle", "build.gradle.kts")

    /** Build output and tool caches are not project source. */
    val SKIPPED = setOf("build", "node_modules", "out", "target", "buildSrc")

    private const val MANIFEST = "AndroidManifest.xml"
}
