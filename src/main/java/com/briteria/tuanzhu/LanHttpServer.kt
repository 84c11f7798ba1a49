/*
 * Runs a small blocking HTTP/1.1 server on raw sockets. It serves an upload page and a background
 * image from app assets, and saves multipart/form-data uploads into a shared directory. start
 * binds a ServerSocket and runs an accept loop on its own thread, and that loop hands each
 * connection to a new thread running handleClient. handleClient answers exactly one request, then
 * closes the socket. For uploads it copies exactly Content-Length body bytes into a temp file,
 * which parseMultipartFile then memory-maps and splits into files. The running flag, serverSocket
 * and sharedDir are shared between start, stop and those threads.
 */
package com.briteria.tuanzhu

import android.content.res.AssetManager
import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * 局域网 HTTP 文件服务：
 * - `GET /` `GET /index.html`：上传页（优先从 Flutter assets 读取，见 [assets]）
 * - `GET /web_file_bg.png`：背景图（同上）
 * - `POST /upload`：multipart/form-data，文件保存到当前共享目录根下（同名自动加 `_序号`）
 *
 * [assets] 为 null 时仅使用内置简易 HTML（不含 Flutter 资源时）。
 */
class LanHttpServer(
    private val assets: AssetManager? = null,
) {
    /**
     * Checked by the accept loop on every pass. stop clears it before closing the socket, so the
     * SocketException that the close triggers in accept is not logged.
     */
    private val running = AtomicBoolean(false)
    private var acceptThread: Thread? = null
    private var serverSocket: ServerSocket? = null

    /**
     * Set by start and read by every upload request; stop leaves it in place.
     */
    private var sharedDir: File? = null

    /**
     * 启动服务并开始接受连接。[bindHost] 为本机局域网 IPv4（优先绑定此地址）；
     * 若为空则仅使用通配地址 [InetSocketAddress]。
     */
    fun start(port: Int, dir: File, bindHost: String? = null): Boolean {
        // Releases any previous socket and accept thread first, so calling start twice rebinds
        // cleanly instead of leaking the old listener.
        stop()
        try {
            dir.mkdirs()
            sharedDir = dir
            // null means every bind candidate failed; running is still false at this point, so no
            // thread is started.
            val server = bindSocket(port, bindHost) ?: return false
            serverSocket = server
            running.set(true)
            acceptThread = thread(name = "") {
                // accept has a 1000 ms timeout (set in bindSocket), so with no clients this loop
                // still wakes about once a second to re-check running; the SocketTimeoutException
                // is swallowed for that reason.
                while (running.get()) {
                    try {
                        val socket = server.accept()
                        // Each accepted socket gets its own thread, which owns it and closes it in
                        // handleClient's finally block.
                        thread(name = "") { handleClient(socket) }
                    } catch (_: SocketTimeoutException) {
                    } catch (e: SocketException) {
                        // After stop closes the server socket, accept throws here while running is
                        // already false, so the shutdown is silent.
                        if (running.get()) Log.w(TAG, "accept socket closed")
                    } catch (e: Exception) {
                        if (running.get()) Log.e(TAG, "accept failed", e)
                    }
                }
            }
            Log.d(TAG, "LAN HTTP server started ${server.inetAddress.hostAddress}:${server.localPort}")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "start failed port=$port host=$bindHost", e)
            // Undoes partial state, such as a socket that bound before a later step threw.
            stop()
            return false
        }
    }

    private fun bindSocket(port: Int, bindHost: String?): ServerSocket? {
        val candidates = mutableListOf<InetSocketAddress>()
        if (!bindHost.isNullOrBlank()) {
            try {
                candidates.add(InetSocketAddress(InetAddress.getByName(bindHost), port))
            } catch (e: Exception) {
                Log.w(TAG, "invalid bind host $bindHost", e)
            }
        }
        candidates.add(InetSocketAddress(port))
        candidates.add(InetSocketAddress("0.0.0.0", port))
        var lastError: Exception? = null
        for (addr in candidates) {
            try {
                val s = ServerSocket()
                // Lets a restart rebind a port whose previous connections are still lingering.
                s.reuseAddress = true
                // This timeout applies to accept and drives the accept loop's wake-ups.
                s.soTimeout = 1000
                s.bind(addr)
                Log.d(TAG, "bound $addr")
                return s
            } catch (e: Exception) {
                Log.w(TAG, "bind failed $addr", e)
                lastError = e
            }
        }
        if (lastError != null) Log.e(TAG, "all bind attempts failed", lastError)
        return null
    }

    fun stop() {
        running.set(false)
        try {
            serverSocket?.close()
        } catch (_: Exception) {
        }
        serverSocket = null
        try {
            // Waits at most 800 ms for the accept loop to notice the closed socket. It may return
            // before that thread ends, and connection threads are not waited for.
            acceptThread?.join(800)
        } catch (_: Exception) {
        }
        acceptThread = null
    }

    private fun handleClient(socket: Socket) {
        try {
            // A client that stalls for 60 s raises SocketTimeoutException. The catch below logs it
            // and the socket is closed without a response.
            socket.soTimeout = 60_000
            socket.tcpNoDelay = true
            val input = BufferedInputStream(socket.getInputStream())
            val output = socket.getOutputStream()

            // null means the client closed the connection before sending a request line.
            val firstLine = readLine(input) ?: return
            // For example, "POST /upload?x=1 HTTP/1.1" splits into three parts, and path becomes
            // "/upload".
            val parts = firstLine.trim().split(Regex("\\s+"))
            if (parts.size < 2) {
                writeResponse(output, 400, "text/plain; charset=utf-8", "Bad Request")
                return
            }
            val method = parts[0].uppercase(Locale.ROOT)
            val path = parts[1].substringBefore('?')

            val headers = mutableMapOf<String, String>()
            while (true) {
                val line = readLine(input)
                // Headers end at the blank line or at end of stream. Keys are lowercased, so
                // lookups below use lowercase names, and a repeated header keeps its last value.
                if (line == null || line.isEmpty()) break
                val idx = line.indexOf(':')
                if (idx > 0) {
                    val key = line.substring(0, idx).trim().lowercase(Locale.ROOT)
                    val value = line.substring(idx + 1).trim()
                    headers[key] = value
                }
            }

            // Answers any path with 204. writeBytes adds the CORS headers, which is what a browser
            // preflight needs.
            if (method == "OPTIONS") {
                writeResponse(output, 204, "text/plain; charset=utf-8", "")
                return
            }
            if (method == "GET" && (path == "/" || path == "/index.html")) {
                writeResponse(
                    output,
                    200,
                    "text/html; charset=utf-8",
                    homeHtml(),
                )
                return
            }
            // The asset paths are tried in order, and the first one that opens is served.
            if (method == "GET" && path == "/web_file_bg.png") {
                val bytes = loadAssetBytes(
                    "web_file_bg.png",
                    "flutter_assets/assets/images/web_file_bg.png",
                    "flutter_assets/packages/lan_web_server/lib/assets/web_file_bg.png",
                )
                if (bytes != null) {
                    writeBytes(output, 200, "image/png", bytes, cacheForever = true)
                } else {
                    writeResponse(output, 404, "text/plain; charset=utf-8", "Not Found")
                }
                return
            }

            if (method == "POST" && path == "/upload") {
                val dir = sharedDir
                if (dir == null) {
                    writeResponse(output, 500, "text/plain; charset=utf-8", "No upload dir")
                    return
                }
                val ct = headers["content-type"] ?: ""
                // With no boundary parameter, the body cannot be split into parts.
                val boundary = parseBoundary(ct)
                if (boundary.isNullOrEmpty()) {
                    writeResponse(output, 400, "text/plain; charset=utf-8", "Need multipart")
                    return
                }
                // A missing or non-numeric length becomes -1 and gets 411. A length of 0 passes:
                // nothing is saved and the reply is still ok:true.
                val contentLen = headers["content-length"]?.toLongOrNull() ?: -1L
                if (contentLen < 0) {
                    writeResponse(output, 411, "text/plain; charset=utf-8", "Need Content-Length")
                    return
                }
                // If the body ends early or writing fails, the exception goes to the catch below
                // and no response is sent.
                saveMultipart(input, contentLen, boundary, dir)
                writeResponse(output, 200, "application/json; charset=utf-8", "{\"ok\":true}")
                return
            }

            writeResponse(output, 404, "text/plain; charset=utf-8", "Not Found")
        } catch (e: Exception) {
            Log.e(TAG, "handle client failed", e)
        } finally {
            try {
                socket.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Prefers the package asset over a root index.html, and falls back to a fixed error page when
     * neither can be read.
     */
    private fun homeHtml(): String {
        val bytes = loadAssetBytes(
            "flutter_assets/packages/lan_web_server/lib/assets/index.html",
            "index.html",
        )
        if (bytes != null) {
            return String(bytes, Charsets.UTF_8)
        }
        return """<!DOCTYPE html><html lang="zh-CN"><head><meta charset="UTF-8"/><title>团筑文件传输助手</title></head><body><p>页面加载失败，请刷新重试。</p></body></html>"""
    }

    /**
     * Returns the bytes of the first candidate that opens and reads. Each failure moves on to the
     * next one. When assets is null, every candidate is skipped and the result is null.
     */
    private fun loadAssetBytes(vararg candidates: String): ByteArray? {
        for (path in candidates) {
            try {
                val manager = assets ?: continue
                manager.open(path).use { ins ->
                    return ins.readBytes()
                }
            } catch (_: Exception) {
                // try next
            }
        }
        return null
    }

    private fun parseBoundary(contentType: String): String? {
        // For example, "multipart/form-data; boundary=----abc" yields "----abc"; the match stops
        // at the next semicolon.
        val m = Regex("""boundary=([^;]+)""", RegexOption.IGNORE_CASE).find(contentType) ?: return null
        return m.groupValues[1].trim()
    }

    private fun saveMultipart(
        input: InputStream,
        contentLength: Long,
        boundary: String,
        outDir: File,
    ) {
        // The temp file sits in outDir under a dot-prefixed name. The finally block deletes it
        // whether parsing succeeds or throws.
        val tmp = File.createTempFile(".incoming-", ".tmp", outDir)
        try {
            tmp.outputStream().use { os ->
                val buf = ByteArray(64 * 1024)
                var remaining = contentLength
                while (remaining > 0) {
                    // Never reads past the declared length. For example, 100000 bytes are read as
                    // 65536 and then 34464.
                    val read = input.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                    // The stream ended before the declared length arrived; the message records how
                    // many bytes did arrive.
                    if (read <= 0) throw EOFException("upload ended after ${contentLength - remaining} of $contentLength bytes")
                    os.write(buf, 0, read)
                    remaining -= read
                }
            }
            parseMultipartFile(tmp, boundary, outDir)
        } finally {
            if (tmp.exists()) tmp.delete()
        }
    }

    /**
     * Walks the delimiters in the mapped file. For each part it finds the header block, takes the
     * body up to the CRLF before the next delimiter, and writes parts that carry a filename.
     */
    private fun parseMultipartFile(tmp: File, boundary: String, outDir: File) {
        // Mapped, not read into the heap, so that a large upload does not run out of memory.
        val bytes: ByteBuffer = RandomAccessFile(tmp, "r").use { it.channel.map(FileChannel.MapMode.READ_ONLY, 0, it.length()) }
        // The delimiter on the wire is "--" plus the boundary. Latin-1 turns each char into
        // exactly one byte.
        val boundaryBytes = "--$boundary".toByteArray(latin1)
        // Anything before the first delimiter, the preamble, is skipped.
        var pos = indexOf(bytes, boundaryBytes, 0)
        while (pos >= 0) {
            var p = pos + boundaryBytes.size
            if (p + 1 < bytes.limit() && bytes[p] == '\r'.code.toByte() && bytes[p + 1] == '\n'.code.toByte()) {
                p += 2
            }
            // A "--" right after a delimiter marks the closing boundary and ends the walk.
            if (p + 1 < bytes.limit() && bytes[p] == '-'.code.toByte() && bytes[p + 1] == '-'.code.toByte()) {
                break
            }
            val headEnd = indexOf(bytes, "\r\n\r\n".toByteArray(latin1), p)
            if (headEnd < 0) break
            val headerText = String(ByteArray(headEnd - p) { bytes[p + it] }, latin1)
            val dataStart = headEnd + 4
            // If there is no further delimiter, the body runs to the end of the file.
            val nextBoundary = indexOf(bytes, "\r\n--$boundary".toByteArray(latin1), dataStart)
            val dataEnd = if (nextBoundary >= 0) nextBoundary else bytes.limit()
            val filename = parseFilename(headerText)
            // Plain form fields have no filename and are skipped, as are empty bodies.
            if (!filename.isNullOrEmpty() && dataEnd > dataStart) {
                // Keeps only the last path segment, so "dir/a.txt" becomes "a.txt".
                var safeName = File(filename).name
                if (safeName.isEmpty()) safeName = "file"
                var out = File(outDir, safeName)
                var idx = 1
                // On a name clash, a counter goes before the extension: "a.txt" becomes "a_1.txt",
                // then "a_2.txt". "README" becomes "README_1". ".bashrc" has its dot at index 0,
                // so it becomes ".bashrc_1".
                while (out.exists()) {
                    val dot = safeName.lastIndexOf('.')
                    out = if (dot > 0) {
                        File(outDir, "${safeName.substring(0, dot)}_$idx${safeName.substring(dot)}")
                    } else {
                        File(outDir, "${safeName}_$idx")
                    }
                    idx++
                }
                // Writes the region through a duplicate, so the shared buffer's position and limit
                // stay untouched for later indexOf calls.
                FileOutputStream(out).use { fos ->
                    fos.channel.write(bytes.duplicate().apply { (this as Buffer).position(dataStart).limit(dataEnd) })
                }
                Log.d(TAG, "saved upload ${out.absolutePath} size=${out.length()}")
            }
            // Adding 2 skips the CRLF, so pos lands on "--boundary" for the next pass.
            pos = if (nextBoundary >= 0) nextBoundary + 2 else -1
        }
    }

    /**
     * The filename*=UTF-8'' form wins and is percent-decoded. Otherwise a quoted or bare filename
     * is used.
     */
    private fun parseFilename(headerText: String): String? {
        val star = Regex(
            """filename\*=(?:UTF-8''|utf-8'')([^;\r\n]+)""",
            RegexOption.IGNORE_CASE,
        ).find(headerText)
        if (star != null) {
            return decodeMimeFilename(star.groupValues[1].trim(), percentEncoded = true)
        }
        val plain = Regex(
            """filename="([^"]+)"|filename=([^;\r\n]+)""",
            RegexOption.IGNORE_CASE,
        ).find(headerText) ?: return null
        // Group 1 holds the quoted form and group 2 the bare form.
        val raw = (plain.groupValues.getOrNull(1)?.takeIf { it.isNotEmpty() }
            ?: plain.groupValues.getOrNull(2).orEmpty())
            .trim()
        return decodeMimeFilename(raw, percentEncoded = false)
    }

    /**
     * 修复 Windows/Web 表单在 **Latin-1 字节** 上的 UTF-8 中文（UTF-8 字节被逐字节当作 Latin-1 字符）。
     */
    private fun decodeMimeFilename(raw: String, percentEncoded: Boolean): String {
        if (raw.isEmpty()) return raw
        if (percentEncoded || raw.contains('%')) {
            try {
                // Turning "+" into %2B keeps a literal plus: URLDecoder would otherwise make it a
                // space.
                val decoded = URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8")
                // An empty result or a decode failure falls through to the Latin-1 repair below.
                if (decoded.isNotEmpty()) return decoded
            } catch (_: Exception) {
            }
        }
        // 1) 原始串按 Latin-1 取字节，再按 UTF-8 解码（常见误编码）
        val asLatinBytes = raw.toByteArray(latin1)
        val fromUtf8 = String(asLatinBytes, Charsets.UTF_8)
        // U+FFFD appears when the bytes are not valid UTF-8.
        if (!fromUtf8.contains('\uFFFD')) {
            return fromUtf8
        }
        // 2) 不是有效的 UTF-8 字节序列，直接返回原始串
        return raw
    }

    /**
     * Brute-force byte search that returns the first match at or after from, or -1. Indexing is
     * absolute, via ByteBuffer.get(i). An empty pattern also gives -1.
     */
    private fun indexOf(data: ByteBuffer, pattern: ByteArray, from: Int): Int {
        if (pattern.isEmpty() || from >= data.limit()) return -1
        var i = from
        // The last start index at which the whole pattern still fits.
        val end = data.limit() - pattern.size
        while (i <= end) {
            var ok = true
            for (j in pattern.indices) {
                if (data[i + j] != pattern[j]) {
                    ok = false
                    break
                }
            }
            if (ok) return i
            i++
        }
        return -1
    }

    /**
     * Reads one byte at a time, so the stream is never consumed past the line end, and the body
     * stays in input. LF ends a line, CR is dropped anywhere, and bytes map to chars as Latin-1.
     */
    private fun readLine(input: InputStream): String? {
        val buf = ByteArrayOutputStream()
        while (true) {
            val c = input.read()
            // null only when the stream ends with nothing read; a final unterminated line is still
            // returned.
            if (c == -1) return if (buf.size() == 0) null else buf.toString(latin1.name())
            if (c == '\n'.code) {
                return buf.toString(latin1.name())
            }
            if (c != '\r'.code) buf.write(c)
            // A line longer than 64 KiB is cut off here, and the rest is read as the next line.
            if (buf.size() > 64 * 1024) return buf.toString(latin1.name())
        }
    }

    private fun writeResponse(
        out: OutputStream,
        code: Int,
        contentType: String,
        body: String,
    ) {
        val bytes = if (body.isEmpty()) ByteArray(0) else body.toByteArray(Charsets.UTF_8)
        writeBytes(out, code, contentType, bytes, cacheForever = false)
    }

    private fun writeBytes(
        out: OutputStream,
        code: Int,
        contentType: String,
        bytes: ByteArray,
        cacheForever: Boolean,
    ) {
        // Codes not listed here, such as 500, get the text "Error".
        val statusText = when (code) {
            200 -> ""
            204 -> "No Content"
            400 -> "Bad Request"
            404 -> "Not Found"
            411 -> "Length Required"
            else -> "Error"
        }
        val head = buildString {
            append("HTTP/1.1 ").append(code).append(' ').append(statusText).append("\r\n")
            append("Content-Type: ").append(contentType).append("\r\n")
            append("Content-Length: ").append(bytes.size).append("\r\n")
            append("Access-Control-Allow-Origin: *\r\n")
            append("Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n")
            append("Access-Control-Allow-Headers: *\r\n")
            // Served images are cacheable for 86400 seconds; every other response is marked
            // no-store.
            if (cacheForever) {
                append("Cache-Control: public, max-age=86400\r\n")
            } else {
                append("Cache-Control: no-store\r\n")
            }
            // Tells the client the socket closes after this response, which matches handleClient
            // answering one request per connection.
            append("Connection: close\r\n\r\n")
        }
        out.write(head.toByteArray(latin1))
        if (bytes.isNotEmpty()) out.write(bytes)
        out.flush()
    }

    companion object {
        private const val TAG = "LanHttpServer"
        /**
         * Maps bytes 0 to 255 one-to-one to chars. This lets request lines and delimiters
         * round-trip as bytes.
         */
        private val latin1: Charset = Charset.forName("ISO-8859-1")
    }
}
