/*
 * Checks end to end that a LanguageHost, given a Java or Kotlin Android workspace, writes that
 * workspace's files under the data folder, starts the server there, and rewrites the files on
 * refresh. Each test first lays out a one-module Android build through started, which also waits
 * until the host records a "start" sync. The test then adds a source folder, calls refresh and
 * polls until a "reload" sync appears before it reads the files again. Every host made is kept in
 * hosts, so close can shut it after each test, even one that failed.
 */
package com.altatix.languagehost.android

import com.altatix.client.Json
import com.altatix.languagehost.ExecutableFinder
import com.altatix.languagehost.LanguageAdapter
import com.altatix.languagehost.LanguageAdapters
import com.altatix.languagehost.LanguageHost
import com.altatix.languagehost.RunningServer
import com.altatix.languagehost.ServerStart
import com.altatix.languagehost.ServerWorkspace
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/** The Android workspaces written for, and followed by, the stand-in jdtls and kotlin-lsp. */
class AndroidHostTest {
    @TempDir lateinit var dir: Path

    /**
     * Resolved against the working directory, so the tests must run from the folder that holds
     * stubs/language-server.
     */
    private val stubs: Path = Path.of("stubs/language-server").toAbsolutePath()
    private val hosts = mutableListOf<LanguageHost>()
    /**
     * Getters rather than stored values: dir is a lateinit filled after construction, so reading
     * it in an initializer would throw.
     */
    private val root get() = dir.resolve("project")
    private val data get() = dir.resolve("data")

    /**
     * Runs after every test, so servers started by a test that failed midway are still stopped.
     */
    @AfterTest fun close() = hosts.forEach { it.close() }

    private fun write(path: String, text: String = "") {
        root.resolve(path).also { Files.createDirectories(it.parent); Files.writeString(it, text) }
    }

    /**
     * Returns the folder's path as a string, the form the tests later look for inside the written
     * .project and workspace.json files.
     */
    private fun folder(path: String): String = Files.createDirectories(root.resolve(path)).toString()

    /** Gradle kept out: no wrapper, no gradle on the finder's path, no SDK. */
    private fun models() = AndroidModels(
        ProcessGradleModels(ExecutableFinder(listOf(Files.createDirectories(dir.resolve("bin"))))),
        sdk = AndroidSdk(emptyMap(), dir.resolve("home")),
    )

    /**
     * Polls check every 20 ms until it holds. If 20 seconds pass first, withTimeout throws, so a
     * slow server fails the test instead of hanging it. The closing assertTrue checks once more
     * and names what in its message.
     */
    private suspend fun eventually(what: String, check: () -> Boolean) =
        withTimeout(20.seconds) { while (!check()) delay(20) }.also { assertTrue(check(), what) }

    /** Starts [adapter]'s server on an Android folder with [workspace], once its start is timed. */
    private suspend fun started(adapter: LanguageAdapter, workspace: ServerWorkspace): Pair<LanguageHost, RunningServer> {
        // Settings include :app, whose script applies the Android application plugin and which has
        // a manifest plus main and test java folders, so the workspace yields the modules app.main
        // and app.test.
        write("settings.gradle", "include ':app'")
        write("app/build.gradle", "plugins {\n    id 'com.android.application'\n}")
        write("app/src/main/AndroidManifest.xml", "<manifest/>")
        folder("app/src/main/java")
        folder("app/src/test/java")
        // The servers run with the finder's folders as their PATH, so the stand-in finds python3.
        val finder = ExecutableFinder(listOf(stubs) + ExecutableFinder.searched())
        val host = LanguageHost({ root }, { data }, executables = finder, workspaces = mapOf(adapter.id to workspace))
            .also { hosts += it; it.folder() }
        // assertIs fails the test on any outcome other than ServerStart.Running.
        val server = assertIs<ServerStart.Running>(host.start(adapter, root)).server
        // The server runs in data/android/<adapter id>, for example data/android/java, which is
        // where the tests then look for the written files.
        assertEquals(data.resolve("android/${adapter.id}"), server.workspace)
        // The sync record can appear after start returns, so it is polled for rather than read
        // once.
        eventually("the start is timed") { host.lastSync(adapter.id, root)?.kind == "start" }
        return host to server
    }

    @Test fun `jdtls runs in the Eclipse projects written per source set, and a refresh tells it of a new one`() = runBlocking {
        val (host, server) = started(LanguageAdapters.java, JavaAndroidWorkspace(models()))
        val java = data.resolve("android/java")
        // Each source set becomes its own Eclipse project, named module.sourceSet, with both a
        // .project and a .classpath.
        for (module in listOf("app.main", "app.test")) {
            assertTrue(Files.isRegularFile(java.resolve("$module/.project")), module)
            assertTrue(Files.isRegularFile(java.resolve("$module/.classpath")), module)
        }
        // The .project names the real source folder by its absolute path.
        assertTrue(root.resolve("app/src/main/java").toString() in Files.readString(java.resolve("app.main/.project")))
        assertTrue(server.alive)

        // androidTest is a source set that the first layout lacked, so the refresh must write a
        // new project, app.androidTest, for it.
        val added = folder("app/src/androidTest/java")
        host.refresh(root)
        eventually("the reload is timed") { host.lastSync("java", root)?.kind == "reload" }
        assertTrue(added in Files.readString(java.resolve("app.androidTest/.project")))
        assertTrue(Files.isRegularFile(java.resolve("app.androidTest/.classpath")))
        // The refresh must leave the running server alive.
        assertTrue(server.alive)
    }

    @Test fun `kotlin-lsp runs in a workspace json naming the modules, and a refresh rewrites it`() = runBlocking {
        val (host, server) = started(LanguageAdapters.kotlin, KotlinAndroidWorkspace(models()))
        val json = data.resolve("android/kotlin/workspace.json")
        // Reads the file afresh on every call and maps each module's name to its content-root
        // paths, for example "app.main" to the main java folder.
        fun modules() = Json.mapper.readTree(json.toFile())["modules"].associate { module ->
            module["name"].asText() to module["contentRoots"].map { it["path"].asText() }
        }
        assertEquals(
            mapOf("app.main" to listOf(root.resolve("app/src/main/java").toString()), "app.test" to listOf(root.resolve("app/src/test/java").toString())),
            modules(),
        )

        // A second folder in an existing source set: after the refresh, app.main must list both
        // roots, with the older java folder first.
        val added = folder("app/src/main/kotlin")
        host.refresh(root)
        eventually("the reload is timed") { host.lastSync("kotlin", root)?.kind == "reload" }
        assertEquals(listOf(root.resolve("app/src/main/java").toString(), added), modules().getValue("app.main"))
        assertTrue(server.alive)
    }
}
