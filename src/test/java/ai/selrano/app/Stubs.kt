/*
 * Starts the stub HTTPS server, stubs/StubServer.java, as a child java process at most once per
 * test JVM, and sends it plain HTTP requests for the tests.
 */
package ai.selrano.app

import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL

// 测试用替身服务（stubs/StubServer.java）：每个 JVM 起一次，退出时关掉
object Stubs {
    private var p: Process? = null
    /**
     * Any listener on local port 443 counts as up, so a server already running, even one started
     * by another JVM, is reused.
     */
    private fun open() = try { Socket("127.0.0.1", 443).close(); true } catch (e: Exception) { false }

    @Synchronized fun up() {
        if (p != null || open()) return
        val java = System.getProperty("java.home") + "/bin/java"
        val pr = ProcessBuilder(java, "stubs/StubServer.java", "target/stub.jks", "stubpass")
            .redirectErrorStream(true).redirectOutput(File("target/stub.log")).start()
        p = pr
        Runtime.getRuntime().addShutdownHook(Thread { pr.destroy() })
        // Polls 200 times at 100 ms, about 20 seconds, before failing.
        repeat(200) { if (open()) return; Thread.sleep(100) }
        error("stub server did not start")
    }

    /** 发一个请求（不跟重定向），回 状态码 to 正文 */
    fun call(method: String, url: String, body: String? = null, cookie: String? = null): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false; c.requestMethod = method
        cookie?.let { c.setRequestProperty("Cookie", it) }
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        val code = c.responseCode
        // Responses of 400 and above are read from errorStream, which may be null, giving an empty
        // body.
        return code to ((if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText() ?: "")
    }
}
