package com.altatix.languagehost.install

/** An install failure, with the HTTP status it should surface as. */
class ServerInstallException(
    val status: Int,
    override val message: String,
) : RuntimeException(message)
