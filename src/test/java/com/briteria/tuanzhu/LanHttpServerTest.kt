/*
 * Drives LanHttpServer over real sockets on a free local port, checking each result through the
 * status code and the saved files. The two helpers hand-build the HTTP/1.1 and multipart bytes, so
 * boundaries and lengths are fully controlled. Every test calls start() first, which makes a fresh
 * shared folder, and the After hook stops the server.
 */
package com.briteria.tuanzhu

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Sends one HTTP request to 127.0.0.1:[port] ([headers] each end in CRLF); returns the status and body. */
internal fun http(port: Int, method: String, path: String, headers: String = "", body: ByteArray = ByteArray(0)) =
    Socket("127.0.0.1", port).use { socket ->
        socket.getOutputStream().run {
            // Writes the request line, a Host header, the caller's headers and then the blank line
            // that ends the headers; the body bytes follow unchanged.
            write("$method $path HTTP/1.1\r\nHost: test\r\n$headers\r\n".toByteArray())
            write(body)
            flush()
        }
        // Reads until the server closes the socket, so it depends on one response per connection
        // followed by a close.
        val all = socket.getInputStream().readBytes()
        val bodyStart = String(all, Charsets.ISO_8859_1).indexOf("\r\n\r\n") + 4
        // The code sits after the 9 characters "HTTP/1.1 ", so "HTTP/1.1 404 Not Found" gives 404.
        String(all, 9, 3, Charsets.ISO_8859_1).toInt() to all.copyOfRange(bodyStart, all.size)
    }

/** POSTs one multipart/form-data request to /upload, one part for each disposition tail and content. */
internal fun upload(port: Int, vararg files: Pair<String, ByteArray>): Int {
    val body = java.io.ByteArrayOutputStream()
    for ((disposition, bytes) in files) {
        // Each part opens with the delimiter --XyZ, and the caller's disposition tail comes after
        // name="file".
        body.write("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; $disposition\r\n\r\n".toByteArray())
        body.write(bytes)
        // This CRLF belongs to the next delimiter, not to the file, so the server has to strip it
        // from the saved bytes.
        body.write("\r\n".toByteArray())
    }
    // The closing delimiter --XyZ-- ends the form.
    body.write("--XyZ--\r\n".toByteArray())
    val headers = "Content-Type: multipart/form-data; boundary=XyZ\r\nContent-Length: ${body.size()}\r\n"
    return http(port, "POST", "/upload", headers, body.toByteArray()).first
}

@RunWith(RobolectricTestRunner::class)
class LanHttpServerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Binds port 0 to find a free port number and closes it at once; the server binds that number
     * later.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * A var, so the last test can swap in a server built without assets before start.
     */
    private var server = LanHttpServer(RuntimeEnvironment.getApplication().assets)
    private lateinit var dir: File

    private fun start() {
        dir = tmp.newFolder("shared")
        assertTrue(server.start(port, dir))
    }

    @After
    fun stop() = server.stop()

    @Test
    fun servesAssetPageAndBackground() {
        start()
        val (code, page) = http(port, "GET", "/")
        assertEquals(200, code)
        assertTrue(String(page).contains("""<form method="post" action="/upload" enctype="multipart/form-data">"""))
        assertEquals(String(page), String(http(port, "GET", "/index.html").second))
        val (pngCode, png) = http(port, "GET", "/web_file_bg.png")
        assertEquals(200, pngCode)
        assertEquals("PNG", String(png, 1, 3))
    }

    @Test
    fun uploadSavesEveryPartUnderADecodedFreeName() {
        start()
        // The existing a.txt forces the second part onto a_1.txt and must keep its own content.
        File(dir, "a.txt").writeText("old")
        val code = upload(
            port,
            "filename=\"报告.txt\"" to "中文".toByteArray(),
            "filename=\"a.txt\"" to byteArrayOf(0, 13, 10, 45, 45),
            "filename*=UTF-8''%E6%96%87%E4%BB%B6.bin" to "x".toByteArray(),
        )
        assertEquals(200, code)
        assertEquals("中文", File(dir, "报告.txt").readText())
        // 13, 10, 45, 45 are CR, LF, '-', '-', which start like a delimiter but are not one; they
        // must be saved unchanged.
        assertArrayEquals(byteArrayOf(0, 13, 10, 45, 45), File(dir, "a_1.txt").readBytes())
        assertEquals("old", File(dir, "a.txt").readText())
        // The filename* form is percent-encoded UTF-8 and is saved under its decoded name.
        assertEquals("x", File(dir, "文件.bin").readText())
    }

    @Test
    fun uploadCutShortSavesNothing() {
        start()
        // A raw socket is used so Content-Length 1000 can promise far more than the four body
        // bytes actually sent.
        Socket("127.0.0.1", port).use { socket ->
            socket.getOutputStream().write(
                ("POST /upload HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=XyZ\r\n" +
                    "Content-Length: 1000\r\n\r\n--XyZ\r\nContent-Disposition: form-data; name=\"file\"; " +
                    "filename=\"cut.txt\"\r\n\r\nhalf").toByteArray(),
            )
            // Closing the output makes the server hit end of stream in the middle of the part.
            socket.shutdownOutput()
            // No response comes back at all, only the close.
            assertEquals(0, socket.getInputStream().readBytes().size)
        }
        // A part cut short leaves no file behind, not even a partial one.
        assertEquals(listOf<String>(), dir.list()!!.toList())
    }

    @Test
    fun errorBranches() {
        start()
        val multipart = "Content-Type: multipart/form-data; boundary=XyZ\r\n"
        // A Content-Type that is not multipart gets 400, while multipart without Content-Length
        // gets 411.
        assertEquals(400, http(port, "POST", "/upload", "Content-Type: text/plain\r\nContent-Length: 0\r\n").first)
        assertEquals(411, http(port, "POST", "/upload", multipart).first)
        assertEquals(404, http(port, "GET", "/nothing").first)
        // POST is accepted only on /upload.
        assertEquals(404, http(port, "POST", "/").first)
        assertEquals(204, http(port, "OPTIONS", "/upload").first)
    }

    @Test
    fun withoutAssetsServesBuiltInPageAndNoBackground() {
        // A null AssetManager makes the server fall back to its built-in page and have no
        // background image.
        server = LanHttpServer(null)
        start()
        val (code, page) = http(port, "GET", "/")
        assertEquals(200, code)
        assertTrue(String(page).contains("页面加载失败"))
        assertEquals(404, http(port, "GET", "/web_file_bg.png").first)
    }
}
