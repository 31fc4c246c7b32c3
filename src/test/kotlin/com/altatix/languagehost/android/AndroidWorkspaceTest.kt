/*
 * Unit tests of how a Gradle model becomes workspace modules, and of the disk lookups that step
 * relies on. WorkspaceModules.of is checked on a two-project model built by hand.
 * GradleFailure.sentence is checked on sample Gradle outputs, and AndroidGenerated on a variant's
 * build folder. AndroidSdk, JavaHome and LibrarySources are checked against files that each test
 * writes under the temporary folder first. No process is run.
 */
package com.altatix.languagehost.android

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class AndroidWorkspaceTest {
    @TempDir
    lateinit var dir: Path

    private fun file(path: String, text: String = ""): Path =
        dir.resolve(path).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    @Test
    fun `each folder goes once, tests use main, and library names stay unique`() {
        // app's main lists /a/shared and /a/main, while lib's main also lists /a/shared and lib's
        // test lists /a/main, so both folders are claimed twice.
        val app = GradleModelProject(
            path = ":app", kind = "android", bootClasspath = listOf("/sdk/android.jar"),
            components = listOf(
                GradleModelComponent(
                    "main", listOf("/a/shared", "/a/main"),
                    GradleModelClasspath(
                        modules = listOf(":lib", ":gone"),
                        libraries = listOf(
                            GradleModelLibrary("/x/libs/a.jar"),
                            GradleModelLibrary("/y/libs/a.jar"),
                            GradleModelLibrary("/c/n.jar", "g", "n", "1"),
                        ),
                    ),
                ),
                GradleModelComponent("test", listOf("/a/test"), GradleModelClasspath(libraries = listOf(GradleModelLibrary("/x/libs/a.jar")))),
            ),
        )
        val lib = GradleModelProject(
            path = ":lib",
            components = listOf(GradleModelComponent("main", listOf("/a/shared", "/l/main")), GradleModelComponent("test", listOf("/a/main"))),
        )
        // exists always answers true, so no folder is dropped for being absent from disk.
        val layout = WorkspaceModules.of(
            GradleModel(root = "/r", projects = listOf(app, lib)),
            mapOf(":app" to GeneratedCode(listOf("/a/gen"), listOf("/b/R.jar"))),
            LibrarySources(null),
            exists = { true },
        )
        val modules = layout.modules.associateBy { it.name }
        // lib.test has no folder left of its own, so it is no module.
        assertEquals(setOf("app.main", "app.test", "lib.main"), modules.keys)
        // A folder stays with the first module that claims it, in model order. The generated
        // folder follows the source folders and is the only one flagged true.
        assertEquals(
            listOf(WorkspaceFolder("/a/shared", false), WorkspaceFolder("/a/main", false), WorkspaceFolder("/a/gen", true)),
            modules.getValue("app.main").folders,
        )
        assertEquals(listOf(WorkspaceFolder("/a/test", false)), modules.getValue("app.test").folders)
        // lib.main keeps only /l/main, because /a/shared was already taken.
        assertEquals(listOf("/l/main"), modules.getValue("lib.main").folders.map { it.path })
        assertEquals(listOf("lib.main"), modules.getValue("app.main").modules)
        // The test module references its own project's main module.
        assertEquals(listOf("app.main"), modules.getValue("app.test").modules)
        // Order is boot classpath, then generated jars, then libraries. Paths are named by their
        // last two parts, the clashing a.jar becomes "libs/a.jar (2)", and the coordinate library
        // becomes g:n:1.
        assertEquals(
            listOf("sdk/android.jar", "b/R.jar", "libs/a.jar", "libs/a.jar (2)", "g:n:1"),
            modules.getValue("app.main").libraries,
        )
        // app.test's library is the same file /x/libs/a.jar, so it gets the unnumbered name.
        assertEquals(listOf("sdk/android.jar", "b/R.jar", "libs/a.jar"), modules.getValue("app.test").libraries)
        // The workspace's library list holds each name once across all modules; here it equals
        // app.main's, since app.test adds none of its own.
        assertEquals(modules.getValue("app.main").libraries, layout.libraries.map { it.name })
        // The numbered name points at the second file, not the first.
        assertEquals("/y/libs/a.jar", layout.libraries.single { it.name == "libs/a.jar (2)" }.file)
    }

    @Test
    fun `Gradle's failure becomes one plain sentence`() {
        // Wraps the reason in a full Gradle failure output whose Try section mentions sdk.dir.
        fun said(reason: String) =
            GradleFailure.sentence("FAILURE: Build failed.\n\n* What went wrong:\n$reason\n\n* Try:\n> Set sdk.dir.\n")
        assertTrue(said("SDK location not found.").startsWith("Gradle cannot find the Android SDK"))
        assertTrue(said("Could not read local.properties").startsWith("The build needs a local.properties"))
        assertTrue(said("Unsupported class file major version 65").contains("chosen JDK"))
        // Only the block counts: the sdk.dir under "Try" does not.
        assertTrue(said("Could not resolve com.android.tools.build:gradle:8.5.0.").startsWith("Some of the build's plugins"))
        assertTrue(said("Something odd.").startsWith("Gradle could not configure the build"))
        // Without a block, the whole output is read.
        assertTrue(GradleFailure.sentence("ANDROID_HOME is not set").startsWith("Gradle cannot find the Android SDK"))
    }

    @Test
    fun `generated code is found where the variant's build wrote it`() {
        val build = dir.resolve("build")
        val project = GradleModelProject(path = ":app", buildDir = "$build", kind = "android", variant = AndroidVariant("freeDebug", "debug", "free"))
        // Before anything is built, the variant has no generated code.
        assertTrue(AndroidGenerated.of(project).none)
        // The buildConfig folder sits under flavor then build type (free/debug), while the R.jar
        // path uses the full variant name in its folder and task names.
        val config = Files.createDirectories(build.resolve("generated/source/buildConfig/free/debug"))
        val jar = file("build/intermediates/compile_and_runtime_not_namespaced_r_class_jar/freeDebug/processFreeDebugResources/R.jar")
        assertEquals(GeneratedCode(listOf("$config"), listOf("$jar")), AndroidGenerated.of(project))
        // markers includes the buildConfig folder.
        assertTrue(config in AndroidGenerated.markers(project))
        // Without a variant, nothing is looked for.
        assertTrue(AndroidGenerated.of(project.copy(variant = null)).none)
    }

    @Test
    fun `the SDK, the JDK and source jars are found on disk`() {
        file("env/platforms/android-35/android.jar")
        file("local/platforms/android-9/android.jar")
        val newest = file("local/platforms/android-34/android.jar")
        file("local/platforms/android-Tiramisu/android.jar")
        val stubs = file("local/platforms/android-34/android-stubs-src.jar")
        file("root/local.properties", "sdk.dir=${dir.resolve("local")}\n")
        val sdk = AndroidSdk(mapOf("ANDROID_HOME" to "${dir.resolve("env")}"), dir.resolve("home"))
        // local.properties comes before the environment.
        assertEquals(newest, sdk.platform(dir.resolve("root")))
        // A root with no local.properties falls back to ANDROID_HOME.
        assertEquals(dir.resolve("env/platforms/android-35/android.jar"), sdk.platform(dir.resolve("other")))
        // With neither source there is no platform.
        assertNull(AndroidSdk(emptyMap(), dir.resolve("home")).platform(dir))

        // JavaHome takes JAVA_VERSION and MODULES from the release file, splitting the modules on
        // spaces, and lib/src.zip as the source archive.
        file("jdk/release", "JAVA_VERSION=\"17.0.2\"\nMODULES=\"java.base java.sql\"\n")
        val zip = file("jdk/lib/src.zip")
        assertEquals(
            JavaHome("${dir.resolve("jdk")}", "17.0.2", listOf("java.base", "java.sql"), "$zip"),
            JavaHome.of(dir.resolve("jdk")),
        )
        // A release with version 1.8.0 and no MODULES line gives no JavaHome.
        file("jre/release", "JAVA_VERSION=\"1.8.0\"\n")
        assertNull(JavaHome.of(dir.resolve("jre")))

        // The sources jar sits in the Gradle cache under group/name/version/hash; the empty
        // sibling hash folder def does not stop it from being found.
        val sources = file("gradle/caches/modules-2/files-2.1/g/n/1.0/abc/n-1.0-sources.jar")
        Files.createDirectories(dir.resolve("gradle/caches/modules-2/files-2.1/g/n/1.0/def"))
        val libraries = LibrarySources(dir.resolve("gradle"))
        assertEquals("$sources", libraries.of(GradleModelLibrary("/n.jar", "g", "n", "1.0")))
        // A library with no version, or with a version the cache lacks, has no source jar.
        assertNull(libraries.of(GradleModelLibrary("/n.jar", "g", "n", null)))
        assertNull(libraries.of(GradleModelLibrary("/n.jar", "g", "n", "2.0")))
        // A platform's sources are the android-stubs-src.jar beside its android.jar.
        assertEquals("$stubs", libraries.ofPlatform("$newest"))
    }
}
