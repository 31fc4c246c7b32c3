package com.altatix.languagehost

import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Start the language servers a session will probably ask for, before anything asks.
 *
 * Files are grouped by the first adapter that recognises their language. Languages with at least
 * [MIN_FILES] files are ranked by file count. The [MAX_LANGUAGES] largest get a server started
 * in the background for their most common project.
 */
class ServerWarmer(
  private val host: LanguageHost,
  private val scope: CoroutineScope,
) {
  fun warm(root: Path, files: List<String>): Map<String, Path> {
    val byLanguage = files.mapNotNull { file ->
      host.adapters.firstOrNull { it.languageOf(file) != null }?.let { it to file }
    }.groupBy({ it.first }, { it.second })

    return byLanguage.entries
      .filter { it.value.size >= MIN_FILES }
      .sortedByDescending { it.value.size }
      .take(MAX_LANGUAGES)
      .associate { (adapter, own) ->
        val project = projectOf(adapter, root, own)
        // A failed start is swallowed here, so warming never throws. The returned projects are
        // known before any server is up.
        scope.launch { runCatching { host.start(adapter, project) } }
        adapter.id to project
      }
  }

  // The project that a sample of the files belongs to most often, or the root when there is none.
  private fun projectOf(adapter: LanguageAdapter, root: Path, files: List<String>): Path {
    // With 1000 files the step is 5, so every fifth file is sampled up to 200. Under 400 files the
    // step is 1, and only the first 200 are used.
    val step = (files.size / SAMPLE).coerceAtLeast(1)
    val projects = files.filterIndexed { i, _ -> i % step == 0 }
      .take(SAMPLE)
      .map { adapter.projectOf(root, root.resolve(it).normalize()) }

    return projects.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key ?: root
  }

  private companion object {
    const val SAMPLE = 200

    // Languages with fewer files than this are not warmed.
    const val MIN_FILES = 5

    // At most this many languages are warmed.
    const val MAX_LANGUAGES = 2
  }
}
