/*
 * Builds a GradleModel from the folder tree alone, without running Gradle. FolderVisitor walks the
 * tree from the root and collects module folders, and each folder becomes one project. A project
 * is marked Android when src/main/AndroidManifest.xml exists, and its components come from the
 * existing main, test and androidTest sets with their java and kotlin folders. Module links come
 * from project(...) references in its build script, and the application flag from its plugin
 * lines. Libraries never appear, and every component of a module shares the same module list.
 */
package com.altatix.languagehost.android

import java.nio.file.Files
import java.nio.file.Path

/**
 * The model of a build made from its folders alone, for when Gradle failed or
 * is not there: its modules, their source folders, the modules each build
 * script names and, for Android modules, the platform jar. It knows no
 * libraries.
 */
internal object FolderModel {

    /** Build output and tool caches, never walked: the folders the Android check skips. */
    val SKIPPED = AndroidBuilds.SKIPPED

    /** The names of a module's Gradle build script. */
    val SCRIPTS = listOf("build.gradle", "build.gradle.kts")

    /** The source sets looked for under a module's `src`. */
    private val SETS = listOf(GradleModelComponent.MAIN, "test", "androidTest")

    /** The source folders looked for in a source set. */
    private val LANGUAGES = listOf("java", "kotlin")

    /**
     * Matched as plain text anywhere in a line of the build script.
     */
    private const val APPLICATION = "com.android.application"

    /** `alias(libs.plugins.android.application)` in a plugins block, whatever the catalog is called. */
    private val ALIAS = Regex("""alias\s*\(\s*\w+\.plugins\.android\.?[aA]pplication\s*\)""")

    /** `project(":lib")`, `project(':lib')`, `project(path: ':lib')` or `project(path = ":lib")`. */
    private val PROJECT = Regex("""project\s*\(\s*(?:path\s*[:=]\s*)?["'](:[^"']*)["']""")

    /**
     * The modules found below [root], with [platform], the `android.jar`, as the
     * boot classpath of the Android ones, and [javaHome] as given.
     */
    fun of(root: Path, platform: Path?, javaHome: String?): GradleModel {
        // Filled by the visitor during the walk below.
        val found = ArrayList<Path>()
        Files.walkFileTree(root, FolderVisitor(root, found))
        // The walk follows the order the file system lists folders in; sorted, the model is the
        // same every time, with the root first.
        val projects = found.sortedBy { root.relativize(it).toString() }.map { project(root, it, platform) }
        // The root string is as given, and each project's dir is built from it by resolve.
        return GradleModel(
            format = GradleModel.FORMAT,
            root = root.toString(),
            javaHome = javaHome,
            projects = projects,
        )
    }

    /**
     * For example, root/app/core gives path ":app:core" and name "core"; the root gives ":" and,
     * when it has no file name, an empty name.
     */
    private fun project(root: Path, dir: Path, platform: Path?): GradleModelProject {
        // "app/core" becomes ":app:core"; the root itself is ":".
        val path = ":" + root.relativize(dir).joinToString(":").trim(':')
        // Only the manifest decides whether a module is Android; the plugins are not consulted for
        // this.
        val android = Files.isRegularFile(dir.resolve("src/main/AndroidManifest.xml"))
        // The variant a build without flavors makes first, so generated code from an earlier
        // build is found.
        val variant = if (android) AndroidVariant(name = "debug", buildType = "debug") else null
        // With no script, or one that cannot be read, the text is empty, so the module names no
        // modules and is no application.
        val script = script(dir)
        // The modules the build script names, so the workspaces link this module to their code.
        val modules = PROJECT.findAll(script).map { it.groupValues[1] }.distinct().toList()
        // Non-Android modules have no kind, no variant, an empty variants list and no boot
        // classpath; the boot classpath is empty as well when the platform jar is unknown.
        return GradleModelProject(
            path = path,
            name = dir.fileName?.toString().orEmpty(),
            dir = dir.toString(),
            buildDir = dir.resolve("build").toString(),
            kind = if (android) GradleModelProject.ANDROID else null,
            variant = variant,
            variants = listOfNotNull(variant?.name),
            application = android && application(script),
            bootClasspath = if (android) listOfNotNull(platform?.toString()) else emptyList(),
            components = SETS.map { dir.resolve("src").resolve(it) }.filter { Files.isDirectory(it) }.map { set ->
                GradleModelComponent(
                    name = set.fileName.toString(),
                    sources = LANGUAGES.map { set.resolve(it) }.filter { Files.isDirectory(it) }.map(Path::toString),
                    classpath = GradleModelClasspath(modules = modules),
                )
            },
        )
    }

    /** The text of the module's build script, empty when it has none. */
    private fun script(dir: Path): String {
        // build.gradle wins over build.gradle.kts when both exist, since it comes first in
        // SCRIPTS.
        val script = SCRIPTS.map { dir.resolve(it) }.firstOrNull { Files.isRegularFile(it) } ?: return ""
        // A script that cannot be read as text says nothing that can be seen.
        return runCatching { Files.readString(script) }.getOrDefault("")
    }

    /** Whether the module's build script, [script], applies the Android application plugin. */
    private fun application(script: String): Boolean {
        // A line that only declares the plugin ("apply false") does not apply it.
        return script.lines().any { line ->
            (APPLICATION in line || ALIAS.containsMatchIn(line)) && !line.contains("apply false")
        }
    }
}
