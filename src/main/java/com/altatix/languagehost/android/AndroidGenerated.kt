package com.altatix.languagehost.android

import java.nio.file.Files
import java.nio.file.Path
import kotlin.streams.asSequence

/** What a module's build produces that the source alone cannot show:
 *  generated sources and the compiled `R.jar`, both under the build
 *  directory. */
internal object AndroidGenerated {

    /** Intermediate folders that may hold the `R.jar`, searched in order. */
    private val R_JARS = listOf(
        "compile_and_runtime_not_namespaced_r_class_jar",
        "compile_r_class_jar",
        "compile_only_not_namespaced_r_class_jar",
    )

    /** The existing generated source folders of the project's variant,
     *  and the first `R.jar` found. */
    fun of(project: GradleModelProject): GeneratedCode {
        val variant = project.variant ?: return GeneratedCode()
        val build = Path.of(project.buildDir)
        val generated = build.resolve("generated")

        // The `source/` folders are keyed by `variant.folder`, the rest by `variant.name`.
        val source = listOf(
            "source/buildConfig/${variant.folder}",
            "source/navigation-args/${variant.folder}",
            "source/aidl/${variant.folder}",
            "source/r/${variant.folder}",
            "aidl_source_output_dir/${variant.name}/out",
            "data_binding_base_class_source_out/${variant.name}/out",
            "ap_generated_sources/${variant.name}/out",
            "ksp/${variant.name}/java",
            "ksp/${variant.name}/kotlin",
            "source/kapt/${variant.name}",
            "source/kaptKotlin/${variant.name}",
        ).map { generated.resolve(it) }

        // Missing folders are dropped, and the listed order is kept.
        val dirs = source.filter { Files.isDirectory(it) }.map(Path::toString)

        val intermediates = build.resolve("intermediates")
        // [R_JARS] order decides which jar wins. The first existing folder holding an `R.jar`
        // within three levels ends the search, later folders are never opened, and each walk's
        // stream is closed by `use`.
        val jar = R_JARS.asSequence()
            .map { intermediates.resolve(it).resolve(variant.name) }
            .filter { Files.isDirectory(it) }
            .firstNotNullOfOrNull { folder ->
                Files.walk(folder, 3).use { walk ->
                    walk.asSequence()
                        .firstOrNull { it.fileName.toString() == "R.jar" && Files.isRegularFile(it) }
                }
            }

        return GeneratedCode(dirs, listOfNotNull(jar?.toString()))
    }

    // ---- stamp --------------------------------------------------------

    /** The build outputs a refresh waits on: the variant's `buildConfig`
     *  source folder and its `R` jar folders. */
    fun markers(project: GradleModelProject): List<Path> {
        // Unlike [of], these paths are listed whether or not they exist yet.
        val variant = project.variant ?: return emptyList()
        val build = Path.of(project.buildDir)
        return buildList {
            add(build.resolve("generated/source/buildConfig/${variant.folder}"))
            for (name in R_JARS) {
                // These are the same folders [of] searches for the `R.jar`.
                add(build.resolve("intermediates").resolve(name).resolve(variant.name))
            }
        }
    }
}
