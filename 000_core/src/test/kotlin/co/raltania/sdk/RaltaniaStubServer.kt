package co.raltania.sdk

import java.io.File

/**
 * Starts the stand-in server of stubs/server (payments backend and Cast signalling) on a free
 * 127.0.0.1 port for a test, with the given settings file, and stops it on close.
 */
class RaltaniaStubServer(settings: File = File("stubs/server/settings.json")) : AutoCloseable {

    private val process: Process = ProcessBuilder("node", "stubs/server/server.js")
        .redirectErrorStream(true)
        .apply {
            environment()["RALTANIA_STUB_PORT"] = "0"
            environment()["RALTANIA_STUB_SETTINGS"] = settings.absolutePath
        }
        .start()

    /** http://127.0.0.1:<port>/ of the running server. */
    val baseUrl: String

    init {
        val firstLine = process.inputStream.bufferedReader().readLine()
            ?: error("Stand-in server did not start")
        baseUrl = Regex("http://127\\.0\\.0\\.1:\\d+/").find(firstLine)?.value
            ?: error("Stand-in server said: $firstLine")
        // Keep reading its output so that it never blocks on a full pipe
        Thread { runCatching { process.inputStream.copyTo(System.out) } }.apply { isDaemon = true }.start()
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
