package com.altatix.languagehost.android

/** One module of the model: its identity, kind, the boot classpath it's edited against, and its components. */
data class GradleModelProject(
  val path: String = "",
  val name: String = "",
  val dir: String = "",
  val buildDir: String = "",
  val kind: String? = null,
  val variant: AndroidVariant? = null,
  val variants: List<String> = emptyList(),
  val application: Boolean = false,
  val bootClasspath: List<String> = emptyList(),
  val components: List<GradleModelComponent> = emptyList(),
  /** Set when reading this module failed. */
  val error: String? = null,
) {
  /**
   * Only a kind exactly equal to ANDROID counts; a null kind or any other value gives false.
   */
  val android: Boolean get() = kind == ANDROID

  companion object {
    const val ANDROID = "android"
  }
}
