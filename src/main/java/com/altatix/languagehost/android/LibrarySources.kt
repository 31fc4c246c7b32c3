package com.altatix.languagehost.android

import java.nio.file.Files
import java.nio.file.Path

// Resolves Gradle module-cache source jars.
class LibrarySources(private val gradleUserHome: Path?) {
    /**
     * Null when the Gradle home, any coordinate, the version directory or the jar is missing; name
     * foo, version 1.2 looks for foo-1.2-sources.jar.
     */
    fun of(library: GradleModelLibrary): String? {
        val home = gradleUserHome ?: return null
        val group = library.group ?: return null
        val name = library.name ?: return null
        val version = library.version ?: return null
        // Each cached file sits under its own hash directory, so look for the
        // source jar in every sibling under the version.
        val module = home.resolve("caches").resolve("modules-2")
            .resolve("files-2.1").resolve(group).resolve(name).resolve(version)
        if (!Files.isDirectory(module)) return null
        val sources = "$name-$version-sources.jar"
        val jar =
            Files.list(module).use { siblings ->
                siblings.map { it.resolve(sources) }.filter(Files::isRegularFile).findFirst().orElse(null)
            }
        return jar?.toString()
    }

    // Looks for android-stubs-src.jar beside android.jar; null when absent.
    fun ofPlatform(jar: String): String? {
        if (Path.of(jar).fileName?.toString() != "android.jar") return null
        val sources = Path.of(jar).resolveSibling("android-stubs-src.jar")
        return sources.takeIf(Files::isRegularFile)?.toString()
    }
}
