package com.altatix.languagehost.android

import java.nio.file.Path

/** Reads the Gradle model of a project. */
interface GradleModels {
  /**
   * The model of the project at [root], written under [into], or the reason it couldn't be read.
   * [variant] is the build variant to open; null leaves the choice to the reader.
   */
  suspend fun read(root: Path, into: Path, variant: String?): GradleModelResult
}
