package com.solrira.app

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The stand-in server (stubs/server) for tests: one `java` process per JVM on 127.0.0.1:443, which
 * the hosts file and trust store of surefire's argLine point the app's https hosts at.
 */
object StandIn {
    private const val PORT = 443

    /** The loopback address the build's hosts file maps the stand-in hosts to. */
    private val address: InetAddress = InetAddress.getByName(System.getProperty("standin.ip") ?: "127.0.0.1")

    /**
     * Makes sure a stand-in answers on port 443. One already answering (started by hand or by an
     * earlier test) is reused; otherwise the server is started from the test classpath, awaited
     * until it prints READY (at most 60 s), and stopped when this JVM exits. Its output goes to
     * `target/standin/server.log`.
     */
    @Synchronized
    fun ensureStarted() {
        // The property is set once a server has answered, so later calls in this JVM skip the
        // socket probe.
        if (System.getProperty("standin.running") == "true" || answers()) return
        val dir = File(System.getProperty("standin.dir") ?: "target/standin")
        // Surefire's test class path is preferred, and the JVM's own class path is used when it is
        // absent.
        val classpath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        // The arguments after the main class are the port, key store, catalogue and bind address,
        // in that order.
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path, "-Dstandin.watchStdin=true", "-cp", classpath,
            "standin.StandInServerKt", "$PORT", File(dir, "server.p12").path,
            System.getProperty("standin.catalogue") ?: "stubs/server/catalogue.json", address.hostAddress,
        ).redirectErrorStream(true).start()
        // The hook ends only a process started here. A server found already running is left alone.
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val ready = CompletableFuture<Unit>()
        val log = File(dir, "server.log")
        // Daemon, so this thread never keeps the JVM alive. Reading the output also stops the
        // child from blocking on a full pipe.
        thread(isDaemon = true, name = "standin-output") {
            runCatching {
                log.printWriter().use { out ->
                    process.inputStream.bufferedReader().forEachLine { line ->
                        out.println(line)
                        out.flush()
                        if (line.startsWith("READY")) ready.complete(Unit)
                    }
                }
            }
            // Reached when the output ends or reading fails. After READY the future is already
            // complete, so this call does nothing.
            ready.completeExceptionally(IllegalStateException("stand-in stopped before READY, see $log"))
        }
        // Throws a TimeoutException after 60 s, or an ExecutionException wrapping the error above
        // if the process exits first.
        ready.get(60, TimeUnit.SECONDS)
        System.setProperty("standin.running", "true")
    }

    /** True when something accepts connections on [address], port 443. */
    private fun answers(): Boolean = runCatching {
        // The 500 ms connect timeout keeps the probe short when nothing listens.
        Socket().use { it.connect(InetSocketAddress(address, PORT), 500) }
    }.isSuccess
}
