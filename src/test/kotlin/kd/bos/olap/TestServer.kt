/*
 * Starts one HttpOlapServer shared by all tests from a temp copy of the shipped server folder, and
 * offers request and login helpers.
 */
package kd.bos.olap

import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.Base64
import kd.bos.olap.server.HttpOlapServer

/**
 * One server for all tests, started as main starts it from a copy of the shipped folder, on a free port and with
 * one rule in ruleList.json.
 */
object TestServer {
    /**
     * Port 0 yields a free port; the socket is closed at once so the server can bind it.
     */
    val port = ServerSocket(0).use { it.localPort }
    private val folder = Files.createTempDirectory("olap").toFile()
    private val client = HttpClient.newHttpClient()

    val server: HttpOlapServer = run {
        File("server/shiro.ini").copyTo(File(folder, "shiro.ini"))
        // Each 9090 in the shipped web.xml becomes that port, so the server listens there.
        File(folder, "web.xml").writeText(File("server/web.xml").readText().replace("9090", "$port"))
        // One Total rule at 02:00 daily, loaded at start as BACKUP_JOB_1.
        File(folder, "ruleList.json").writeText("""{"list":[{"jobName":"BACKUP_JOB_1","backupType":"Total","rule":"0 0 2 * * ?"}]}""")
        HttpOlapServer(folder.path)
    }

    fun send(method: String, path: String, authorization: String? = null): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port$path")).method(method, HttpRequest.BodyPublishers.noBody())
        authorization?.let { request.header("Authorization", it) }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    fun basic(name: String, password: String) = "Basic " + Base64.getEncoder().encodeToString("$name:$password".toByteArray())

    /**
     * Logs in as admin; the response body is the token.
     */
    fun login(): String = send("POST", "/account/login", basic("admin", "admin123")).body()
}
