/*
 * Drives the HTTP API of the shared TestServer: login, token checks, the version header, shiro.ini
 * roles and the auto-backup rule endpoints.
 */
package kd.bos.olap.server

import java.io.File
import java.security.KeyPairGenerator
import java.util.Base64
import kd.bos.olap.TestServer
import kd.bos.olap.TestServer.basic
import kd.bos.olap.TestServer.login
import kd.bos.olap.TestServer.send
import kd.bos.olap.server.security.auth.OlapAuthSecurityManager
import kd.bos.olap.server.security.auth.OlapUserInfo
import kd.bos.olap.server.security.auth.SignOlapUserInfo
import kd.bos.olap.server.security.auth.TokenBuilder
import kd.bos.olap.server.security.filter.LoginAuthFilter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WebApiTest {
    private val server = TestServer.server

    /**
     * A token for admin with a right signature, signed by the given key.
     */
    private fun token(expiry: Long, privateKey: String): String {
        val info = OlapUserInfo("admin", "admin", "", "echo", "127.0.0.1", expiry)
        // The signature login makes, hash(signKey, hash(echo, password)), so only the key or
        // expiry can make the token fail.
        val signature = OlapAuthSecurityManager.hash(info.signKey, OlapAuthSecurityManager.hash("echo", "admin123"))
        return TokenBuilder.build(SignOlapUserInfo(info, signature), privateKey)
    }

    @Test
    fun `a login answers a token that calls the API, with the version header`() {
        val response = send("GET", "/core/version", login())
        assertEquals(200, response.statusCode())
        assertEquals(server.version, response.body())
        assertEquals(server.version, response.headers().firstValue("Server-Version").get())
    }

    @Test
    fun `a wrong password, an unknown user or no header cannot log in`() {
        // Wrong password, unknown user, and null, which sends no Authorization header.
        for (authorization in listOf(basic("admin", "wrong"), basic("nobody", "admin123"), null)) {
            assertEquals(401, send("POST", "/account/login", authorization).statusCode(), authorization)
        }
    }

    @Test
    fun `no, forged, expired or malformed tokens answer 401`() {
        // A new RSA private key, Base64 of its encoded bytes; tokens it signs were not issued by
        // the server.
        val otherKey = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private.encoded)
        val privateKey = server.authSecurityManager.jwtPrivateKey
        val expiry = TokenBuilder.getExpirationDate().first
        // The same builder with the server's key and a valid expiry passes, so each failure below
        // comes from the one changed part.
        assertEquals(200, send("GET", "/core/version", token(expiry, privateKey)).statusCode())
        // No header, a foreign signature, an expiry one second before now rounded down to whole
        // seconds, a malformed JWT, and text without the OAuth prefix.
        for (authorization in listOf(null, token(expiry, otherKey), token(System.currentTimeMillis() / 1000 * 1000 - 1000, privateKey), "OAuth x.y.z", "x")) {
            val response = send("GET", "/core/version", authorization)
            assertEquals(401, response.statusCode(), authorization)
            // The response filter adds the header to refused requests too.
            assertEquals(server.version, response.headers().firstValue("Server-Version").get())
        }
    }

    @Test
    fun `roles and permissions of a logged-in subject come from shiro ini`() {
        // A login token yields a subject directly, without HTTP.
        val subject = LoginAuthFilter.login(login())
        assertTrue(subject.hasRole("admin"))
        assertFalse(subject.hasRole("guest"))
        // Expects the shipped shiro.ini to grant admin db:backup but not db:drop.
        assertTrue(subject.isPermitted("db:backup"))
        assertFalse(subject.isPermitted("db:drop"))
    }

    @Test
    fun `auto-backup rules are scheduled at start, listed, added and deleted`() {
        val token = login()
        val ruleList = File(server.paths.folder, "ruleList.json")
        // The rule loaded from ruleList.json is listed with empty preTime and nextTime.
        assertTrue(send("GET", "/db/autoBackupRules", token).body().contains(""""jobName":"BACKUP_JOB_1","backupType":"Total","rule":"0 0 2 * * ?","preTime":"","nextTime":""""))

        assertEquals(204, send("POST", "/db/autoBackupRules?backupType=Increment&rule=0+0+3+*+*+%3F", token).statusCode())
        // An added rule is written to ruleList.json at once; its job name is read from there.
        val jobName = Regex(""""jobName":"(BACKUP_JOB_\d+)","backupType":"Increment","rule":"0 0 3 \* \* \?"""").find(ruleList.readText())!!.groupValues[1]
        assertTrue(send("GET", "/db/autoBackupRules", token).body().contains(jobName))

        val written = ruleList.readText()
        // A bad cron rule answers 500 naming it, and the file is left as it was.
        val refused = send("POST", "/db/autoBackupRules?backupType=Total&rule=bad", token)
        assertEquals(500, refused.statusCode())
        assertTrue(refused.body().contains("bad"))
        assertEquals(written, ruleList.readText())

        assertEquals(204, send("DELETE", "/db/autoBackupRules/$jobName", token).statusCode())
        // Delete removes the rule from both the file and the list.
        assertFalse(ruleList.readText().contains(jobName))
        assertFalse(send("GET", "/db/autoBackupRules", token).body().contains(jobName))
    }
}
