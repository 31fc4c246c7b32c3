package com.altatix.languagehost

import java.nio.file.Files
import java.nio.file.Path

/**
 * Pure path logic for finding project folders between a file and an enclosing root.
 * Everything here is driven by file *markers* passed in by the caller, so the
 * rules of each build system stay with that system and nothing here names one.
 */
object ProjectRoots {

    /**
     * The ancestor nearest the file that holds any of the markers, or `folder` if none of them do.
     */
    fun nearest(folder: Path, file: Path, markers: List<String>): Path =
        ancestors(folder, file).firstOrNull { dir -> markers.any { Files.exists(dir.resolve(it)) } }
            ?: folder

    /**
     * The farthest ancestor holding a marker for which `holds` is true.
     */
    fun farthest(
        folder: Path,
        file: Path,
        markers: List<String>,
        holds: (Path) -> Boolean = { true },
    ): Path? = ancestors(folder, file)
        .asReversed()
        .firstOrNull { dir -> markers.any { marker -> dir.resolve(marker).let { Files.exists(it) && holds(it) } } }

    /**
     * Ancestors of the file (or the file itself if it is a directory), nearest first,
     * up to and including `folder`; empty if the file lies outside `folder`.
     */
    fun ancestors(folder: Path, file: Path): List<Path> {
        // Normalizing both sides strips "." and ".." so they cannot defeat the startsWith checks.
        val top = folder.normalize()
        val anchor = file.normalize()
        val start = if (Files.isDirectory(anchor)) anchor else anchor.parent ?: return emptyList()
        // Path.startsWith compares whole name elements, so /w/ab is not inside /w/a.
        if (!start.startsWith(top)) return emptyList()
        // Stops once top is yielded. Example: folder /w, file /w/a/b/x.py gives [/w/a/b, /w/a,
        // /w].
        return generateSequence(start) { dir ->
            dir.parent?.takeIf { dir != top && it.startsWith(top) }
        }.toList()
    }

    /**
     * True if the marker file contains the text; false if it cannot be read.
     */
    fun says(marker: Path, text: String): Boolean =
        runCatching { Files.readString(marker).contains(text) }.getOrDefault(false)
}
