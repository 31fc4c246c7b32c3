package com.altatix.languagehost.android

/** The outcome of reading the model. */
sealed interface GradleModelResult {
  /** The model was read. */
  data class Read(val model: GradleModel) : GradleModelResult

  /** Nothing was read; `reason` says why, with the Java home used, if known. */
  data class Failed(val reason: String, val javaHome: String? = null) : GradleModelResult
}
