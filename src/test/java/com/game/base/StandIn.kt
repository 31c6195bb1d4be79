/*
 * The constructor blocks until the script prints its first stdout line. That line becomes url and
 * is stored in app.api.host for OwnerApplication.onCreate to read. The script's stderr goes to the
 * test output, and close kills the process.
 */
package com.game.base

import java.io.Closeable
import java.io.File

/** Runs stubs/server.py on a free port of 127.0.0.1 and points the app's API host at it. */
class StandIn(filesDir: File? = null) : Closeable {
    /**
     * The served directory is passed only when given, since listOfNotNull drops a null path.
     */
    private val process = ProcessBuilder(listOfNotNull("python3", "stubs/server.py", "0", filesDir?.path))
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val url: String = process.inputStream.bufferedReader().readLine()

    init {
        System.setProperty("app.api.host", url)
    }

    override fun close() = process.destroy()
}
