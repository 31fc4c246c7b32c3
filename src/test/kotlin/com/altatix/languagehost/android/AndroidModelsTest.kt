/*
 * Tests how AndroidModels and ProcessGradleModels build the model of a Gradle Android build. The
 * first test runs with no Gradle, so the model comes from the folders on disk. It checks what that
 * model holds and the note that explains what is lost. It also checks that a second AndroidModels
 * takes back the stored model without asking Gradle, and that editing a build script marks the
 * model changed. The second test uses a shell script as gradlew and checks both a model that is
 * read and a failure that is turned into one sentence.
 */
package com.altatix.languagehost.android

import com.altatix.languagehost.ExecutableFinder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class AndroidModelsTest {
    @TempDir
    lateinit var dir: Path

    private fun write(path: String, text: String = ""): Path =
        dir.resolve(path).also { Files.createDirectories(it.parent); Files.writeString(it, text) }

    /** Counts the times Gradle is asked. */
    private class Counting(private val inner: GradleModels) : GradleModels {
        var calls = 0

        override suspend fun read(root: Path, into: Path, variant: String?): GradleModelResult {
            calls++
            return inner.read(root, into, variant)
        }
    }

    /**
     * The build has no gradlew and the only search path is an empty bin folder, so Gradle is never
     * found. JAVA_HOME comes from the given environment, which is why the model reports /jdk.
     */
    private fun noGradle() = Counting(
        ProcessGradleModels(
            ExecutableFinder(listOf(Files.createDirectories(dir.resolve("bin")))),
            environment = { mapOf("JAVA_HOME" to "/jdk") },
        ),
    )

    @Test
    fun `without Gradle the folders make the model, kept until an input moves`() = runBlocking {
        val root = dir.resolve("build-root")
        write("build-root/settings.gradle", "include ':app', ':lib'")
        // app applies the plugin through the version-catalog alias and depends on :lib, which is
        // what later makes app.main reference lib.main.
        write("build-root/app/build.gradle", "plugins {\n    alias(libs.plugins.android.application)\n}\ndependencies { implementation project(':lib') }")
        write("build-root/app/src/main/AndroidManifest.xml", "<manifest/>")
        Files.createDirectories(root.resolve("app/src/main/java"))
        Files.createDirectories(root.resolve("app/src/test/kotlin"))
        // lib names the application plugin with apply false, and the test expects lib not to count
        // as an application.
        write("build-root/lib/build.gradle.kts", "plugins { id(\"com.android.application\") version \"8.5.0\" apply false }")
        write("build-root/lib/src/main/AndroidManifest.xml", "<manifest/>")
        Files.createDirectories(root.resolve("lib/src/main/java"))
        // Build output is never a module.
        write("build-root/app/build/tmp/src/main/AndroidManifest.xml", "<manifest/>")
        // This is the only platform jar in the SDK folder, so it must make up app's whole boot
        // classpath.
        val jar = write("sdk/platforms/android-34/android.jar")
        val sdk = AndroidSdk(mapOf("ANDROID_HOME" to dir.resolve("sdk").toString()), dir.resolve("home"))
        val data = dir.resolve("data")

        val gradle = noGradle()
        val models = AndroidModels(gradle, sdk = sdk)
        // The !! makes a null read fail the test here.
        val read = models.read(root, data)!!
        val app = read.model.projects.first()
        // The manifest under app/build adds no project: the list holds only the two included
        // paths, in settings order.
        assertEquals(listOf(":app", ":lib"), read.model.projects.map { it.path })
        assertEquals("/jdk", read.model.javaHome)
        assertTrue(app.android && app.application)
        assertFalse(read.model.projects[1].application)
        // With no variant asked for, the folder-based model uses debug.
        assertEquals(AndroidVariant("debug", "debug"), app.variant)
        assertEquals(listOf(jar.toString()), app.bootClasspath)
        // Only source folders that exist are listed: java for main and kotlin for test.
        assertEquals(
            mapOf("main" to listOf("$root/app/src/main/java"), "test" to listOf("$root/app/src/test/kotlin")),
            app.components.associate { it.name to it.sources },
        )
        assertEquals(
            "The build has no Gradle wrapper and Gradle is not installed: install Gradle, or add the wrapper. " +
                "Until then, only the build's own code and the Android SDK can be followed, not its libraries.",
            models.note(root),
        )
        // Without Gradle there is no list of variants.
        assertNull(models.variants(root))
        // app's build script names :lib, so the Eclipse project for app.main references lib.main.
        val eclipse = dir.resolve("eclipse")
        // The model and its generated code from the read are laid out with no folder for library
        // sources.
        EclipseProjects.write(WorkspaceModules.of(read.model, read.generated, LibrarySources(null)), eclipse)
        assertTrue("path=\"/lib.main\"" in Files.readString(eclipse.resolve("app.main/.classpath")))

        // A fresh holder takes the stamp back without asking Gradle.
        val again = noGradle()
        // Uses the same data folder, so the new holder finds what the first one stored there.
        val kept = AndroidModels(again, sdk = sdk)
        assertEquals(read.model, kept.read(root, data)!!.model)
        assertEquals(0, again.calls)
        assertEquals(models.note(root), kept.note(root))
        // Nothing has been edited since the stored read, so the model counts as unchanged.
        assertFalse(kept.changed(root))

        // Editing a build script alone is enough to make changed true.
        write("build-root/app/build.gradle", "plugins { id 'com.android.application' }\n// moved")
        assertTrue(kept.changed(root))
        // The first holder asked Gradle exactly once, even though no Gradle was there to answer.
        assertEquals(1, gradle.calls)
    }

    @Test
    fun `the wrapper's model is read and its failure said plainly`() = runBlocking {
        val root = Files.createDirectories(dir.resolve("app"))
        // Kotlin raw strings expand $, so the script is written with ~ and every ~ is then
        // replaced with $. The script takes the output path and variant from the -P arguments and
        // writes a format 2 model that echoes the requested variant.
        val wrapper = write(
            "app/gradlew",
            """
            #!/bin/sh
            for a in "~@"; do
                case "~a" in
                    -PwtfcodeModelOut=*) out="~{a#-PwtfcodeModelOut=}" ;;
                    -PwtfcodeVariant=*) variant="~{a#-PwtfcodeVariant=}" ;;
                esac
            done
            echo '{"format":2,"requested":"'"~variant"'","projects":[{"path":":app","kind":"android"}]}' > "~out"
            """.trimIndent().replace('~', '$'),
        )
        wrapper.toFile().setExecutable(true)
        val gradle = ProcessGradleModels(
            ExecutableFinder(listOf(Files.createDirectories(dir.resolve("bin")))),
            environment = { mapOf("JAVA_HOME" to "/jdk") },
        )
        val into = dir.resolve("data/model.json")

        // freeDebug comes back as requested, which shows that the variant argument reached the
        // wrapper.
        val read = assertIs<GradleModelResult.Read>(gradle.read(root, into, "freeDebug"))
        assertEquals("freeDebug", read.model.requested)
        assertTrue(read.model.projects.single().android)
        // The init script the wrapper is handed is there beside the model.
        assertTrue(Files.size(into.resolveSibling("android-model.init.gradle")) > 0)

        // The replacement wrapper prints a Gradle-style failure block on standard error and exits
        // with 1.
        Files.writeString(
            wrapper,
            "#!/bin/sh\necho '* What went wrong:' >&2\necho 'SDK location not found. Define sdk.dir.' >&2\n" +
                "echo '* Try:' >&2\nexit 1\n",
        )
        val failed = assertIs<GradleModelResult.Failed>(gradle.read(root, into, null))
        // Only the line inside the "What went wrong" block decides the reason, so it equals the
        // sentence made from that line alone.
        assertEquals(GradleFailure.sentence("SDK location not found"), failed.reason)
        assertTrue(failed.reason.startsWith("Gradle cannot find the Android SDK"))
        // The JDK in use is reported even when the read fails.
        assertEquals("/jdk", failed.javaHome)
        // The last good model stays where it was.
        assertTrue(Files.readString(into).contains("freeDebug"))
    }
}
