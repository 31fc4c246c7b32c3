package com.altatix.languagehost.android

import java.nio.file.Files
import java.nio.file.Path

/**
 * Splits a Gradle model into IntelliJ modules, one per source set.
 *
 * The rules:
 *  - one module per source set that has folders.
 *  - each folder goes once, to the first component that claims it.
 *  - test components depend on their project's main module.
 */
internal object WorkspaceModules {
    fun of(
        model: GradleModel,
        generated: Map<String, GeneratedCode>,
        sources: LibrarySources,
        exists: (String) -> Boolean = { Files.isDirectory(Path.of(it)) },
    ): WorkspaceLayout {
        val project = model.projects.firstOrNull { it.path == ":" }
        // The root directory's fileName is null for a filesystem root, hence the last fallback.
        val rootName = project?.name ?: Path.of(model.root).fileName?.toString() ?: "root"

        fun name(project: GradleModelProject, component: String): String {
            // ":app:core" becomes "app.core", giving "app.core.main". The root path ":" trims to
            // empty.
            val path = project.path.trim(':').replace(':', '.')
            // root gets the real name, subprojects their path.
            val prefix = path.ifEmpty { rootName }
            return "$prefix.$component"
        }

        // a folder goes to whichever component claims it first. generated code goes to non-test components only.
        val claimed = HashSet<String>()
        // The set is shared across all projects, so the order of model.projects decides who claims
        // a path.
        fun claim(folders: List<WorkspaceFolder>): List<WorkspaceFolder> =
            folders.filter { claimed.add(it.path) }

        val folders =
            model.projects.flatMap { project ->
                project.components.mapNotNull { component ->
                    val own = component.sources.filter(exists).map { WorkspaceFolder(it, generated = false) }
                    val made = if (component.test) emptyList() else
                        generated[project.path]?.sources.orEmpty()
                            .filter(exists)
                            .map { WorkspaceFolder(it, generated = true) }
                    // Own folders are listed before generated ones, so they win a shared path. A
                    // component left with no unclaimed folders maps to null and gets no module.
                    claim(own + made).ifEmpty { null }?.let { project to component to it }
                }
            }.toMap()

        val names = folders.keys.map { (project, component) -> name(project, component.name) }.toSet()
        val byPath = model.projects.associateBy { it.path }

        val libraries = Libraries(sources)
        val modules =
            folders.map { (key, folders) ->
                val (project, component) = key

                val own = name(project, component.name)

                val uses = LinkedHashSet<String>()
                // tests call main, so they need it while the build does not.
                if (component.test) uses += name(project, GradleModelComponent.MAIN)

                val jars = LinkedHashSet<String>()

                // projects on the classpath become dependencies on their main module.
                component.classpath?.modules.orEmpty().forEach { module ->
                    byPath[module]?.let { uses += name(it, GradleModelComponent.MAIN) }
                }

                // Platform jars come first, then generated jars, then the classpath. The set keeps
                // that order and drops repeats.
                project.bootClasspath.forEach { jars += libraries.platform(it) }

                generated[project.path]?.jars.orEmpty().forEach { jars += libraries.local(it) }

                component.classpath?.libraries.orEmpty().forEach { jars += libraries.of(it) }

                WorkspaceModule(
                    name = own,
                    test = component.test,
                    android = project.android,
                    folders = folders,
                    modules = uses.filter { it in names && it != own },
                    libraries = jars.toList(),
                )
            }

        return WorkspaceLayout(modules, libraries.all())
    }

    /**
     * Gives each jar a unique name.
     *
     * The same file always maps to one library; names that collide get a numbered suffix.
     */
    private class Libraries(private val sources: LibrarySources) {
        private val byFile = LinkedHashMap<String, WorkspaceLibrary>()
        private val names = HashSet<String>()

        /** Named by its coordinate. */
        fun of(library: GradleModelLibrary): String =
            entry(library.file, library.coordinate) { sources.of(library) }

        fun platform(jar: String): String =
            entry(jar, coordinate = null) { sources.ofPlatform(jar) }

        /** no coordinate and no sources: named after its folder and file. */
        fun local(jar: String): String =
            entry(jar, coordinate = null) { null }

        fun all(): List<WorkspaceLibrary> = byFile.values.toList()

        private fun entry(
            file: String,
            coordinate: String?,
            source: () -> String?,
        ): String {
            // The same file keeps the name from its first call, and later coordinates are ignored.
            // Sources are looked up only once per file.
            byFile[file]?.let { return it.name }

            // "/x/libs/a.jar" is named "libs/a.jar".
            val plain =
                coordinate
                    ?: Path.of(file).let { jar ->
                        listOfNotNull(jar.parent?.fileName?.toString(), jar.fileName?.toString()).joinToString("/")
                    }

            // The first clash gets " (2)", so a second "libs/a.jar" from another file becomes
            // "libs/a.jar (2)".
            val name = generateSequence(1) { it + 1 }
                .map { if (it == 1) plain else "$plain ($it)" }
                .first { it !in names && names.add(it) }

            byFile[file] = WorkspaceLibrary(name, file, source())
            return name
        }
    }
}
