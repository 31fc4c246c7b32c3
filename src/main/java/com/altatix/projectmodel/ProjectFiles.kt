/*
 * Answers whether a path exists and what it holds, checking the given listing or, when that is
 * empty, the disk. read goes through exists, so with a listing a file absent from it reads as null
 * even when it is on disk.
 */
package com.altatix.projectmodel

import java.nio.file.Files
import java.nio.file.Path

/**
 * The files of an open folder at [root], as far as they are listed. [files] are
 * paths relative to [root] with `/`; when it is empty nothing is listed and the
 * disk is read instead.
 */
class ProjectFiles(val root: Path, val files: List<String>) {

    /**
     * Only exact paths use this set; folder checks still scan the whole list.
     */
    private val listed = files.toSet()

    /**
     * Whether [path] (relative to [root], with `/`) is a file or folder of the project. With a
     * listing, a folder exists when some listed file lies under it.
     */
    fun exists(path: String): Boolean =
        if (files.isEmpty()) Files.exists(root.resolve(path))
        else path in listed || files.any { it.startsWith("$path/") }

    /** The text of the file at [path], or null when it does not exist or cannot be read. */
    fun read(path: String): String? =
        if (!exists(path)) null
        else runCatching { Files.readString(root.resolve(path)) }.getOrNull()
}
