/*
 * Converts a Gradle project model into nested maps and lists that describe a workspace: its
 * modules, project-level libraries, an optional JDK SDK and empty Kotlin and Java settings lists.
 * The first `of` builds a WorkspaceLayout through WorkspaceModules.of and passes it to the second,
 * which maps each module and library into an entry. The SDK name is derived once from the JDK.
 * That same name is used in module dependencies and in the single "sdks" entry, so the two always
 * match.
 */
package com.altatix.languagehost.android

import java.nio.file.Files
import java.nio.file.Path

object KotlinWorkspaceJson {
    const val FILE = "workspace.json"

    /**
     * The `exists` predicate defaults to a real directory check on disk and is handed unchanged to
     * WorkspaceModules.of, so callers can supply their own check instead.
     */
    fun of(
        model: GradleModel,
        generated: Map<String, GeneratedCode>,
        sources: LibrarySources,
        jdk: JavaHome?,
        exists: (String) -> Boolean = { Files.isDirectory(Path.of(it)) },
    ): Map<String, Any> =
        of(WorkspaceModules.of(model, generated, sources, exists), jdk)

    fun of(layout: WorkspaceLayout, jdk: JavaHome?): Map<String, Any> {
        // The SDK name is null when no JDK is given; for a JDK version "17.0.2" it is
        // "jdk-17.0.2".
        val sdk = jdk?.let {
            // An empty version is written as "unknown".
            "jdk-${it.version.ifEmpty { "unknown" }}"
        }
        return mapOf(
            "modules" to
                layout.modules.map { m ->
                    mapOf(
                        "name" to m.name,
                        "type" to "JAVA_MODULE",
                        // Android modules carry no JDK SDK dependency.
                        "dependencies" to
                            buildList {
                                if (sdk != null && !m.android) {
                                    add(mapOf("type" to "sdk", "name" to sdk, "kind" to JAVA_SDK))
                                }
                                // Dependency order is fixed: the SDK entry when present, then the
                                // module's own sources, then module dependencies, then libraries,
                                // each in layout order with compile scope.
                                add(mapOf("type" to "moduleSource"))
                                m.modules.forEach { name ->
                                    add(mapOf("type" to "module", "name" to name, "scope" to "compile"))
                                }
                                m.libraries.forEach { name ->
                                    add(mapOf("type" to "library", "name" to name, "scope" to "compile"))
                                }
                            },
                        "contentRoots" to
                            m.folders.map { f ->
                                mapOf(
                                    "path" to f.path,
                                    "sourceRoots" to
                                        listOf(
                                            mapOf(
                                                "path" to f.path,
                                                "type" to if (m.test) "java-test" else "java-source",
                                                "generated" to f.generated,
                                            ),
                                        ),
                                )
                            },
                    )
                },
            "libraries" to
                layout.libraries.map { lib ->
                    mapOf(
                        "name" to lib.name,
                        "level" to "project",
                        "type" to "java-imported",
                        "roots" to
                            listOf(mapOf("path" to lib.file, "type" to "CLASSES")) +
                                listOfNotNull(lib.sources?.let { mapOf("path" to it, "type" to "SOURCES") }),
                    )
                },
            "sdks" to
                (
                    if (jdk != null && sdk != null) {
                        // This entry carries the same name that the module dependencies reference,
                        // so no module points at an SDK that is not listed.
                        listOf(sdk(sdk, jdk))
                    } else {
                        emptyList<Any>()
                    }
                ),
            "kotlinSettings" to emptyList<Any>(),
            "javaSettings" to emptyList<Any>(),
        )
    }

    // Describes the JDK as an SDK entry with its module class roots and, when
    // a source zip is known, the matching source roots.
    private fun sdk(name: String, jdk: JavaHome): Map<String, Any> =
        mapOf(
            "name" to name,
            "type" to JAVA_SDK,
            "version" to jdk.version,
            "homePath" to jdk.home,
            "roots" to
                jdk.modules.map { mapOf("url" to "jrt://${jdk.home}!/$it", "type" to "classPath") } +
                    jdk.sources?.let { zip ->
                        jdk.modules.map { mapOf("url" to "jar://$zip!/$it", "type" to "sourcePath") }
                    }.orEmpty(),
            "additionalData" to "",
        )

    /**
     * The same constant fills both the dependency "kind" and the SDK entry "type", which keeps the
     * two consistent.
     */
    private const val JAVA_SDK = "JavaSDK"
}
