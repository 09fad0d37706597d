/*
 * Unit tests of OlapAuthSecurityManager: jwt key lookup in shiro.ini, hashing and checking
 * signatures, and decoding Basic credentials.
 */
package kd.bos.olap.server.security.auth

import java.io.File
import java.util.Base64
import kd.bos.olap.tools.Res
import org.apache.shiro.authz.UnauthorizedException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class OlapAuthSecurityManagerTest {
    @Test
    fun `jwt keys come from the ini, and a missing section or key is a NullPointerException`(@TempDir dir: File) {
        val ini = File(dir, "shiro.ini")
        ini.writeText("[jwt]\npublicKey = public\n")
        // Construction succeeds with a key absent; each key is looked up when read.
        val manager = OlapAuthSecurityManager(ini.path)
        assertEquals("public", manager.jwtPublicKey)
        // An absent privateKey gives NullPointerException with the Res message.
        assertEquals(Res.OlapAuthSecurityManagerException_3, assertThrows<NullPointerException> { manager.jwtPrivateKey }.message)
        ini.writeText("[users]\n")
        // Without a jwt section the public key fails too, with its own message.
        assertEquals(Res.OlapAuthSecurityManagerException_2, assertThrows<NullPointerException> { OlapAuthSecurityManager(ini.path).jwtPublicKey }.message)
    }

    @Test
    fun `a sign checks only against the same key and value`() {
        val sign = OlapAuthSecurityManager.hash("key", "value")
        // check passes silently on a match.
        OlapAuthSecurityManager.check("key", "value", sign)
        assertNotEquals(sign, OlapAuthSecurityManager.hash("other", "value"))
        // It throws RuntimeException when the value differs.
        assertThrows<RuntimeException> { OlapAuthSecurityManager.check("key", "other", sign) }
    }

    @Test
    fun `decodeBase64 takes name colon password only`() {
        fun encode(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
        assertEquals(Pair("admin", "pw"), OlapAuthSecurityManager.decodeBase64(encode("admin:pw")))
        // More or fewer than one colon is IllegalArgumentException.
        assertThrows<IllegalArgumentException> { OlapAuthSecurityManager.decodeBase64(encode("admin:pw:more")) }
        assertThrows<IllegalArgumentException> { OlapAuthSecurityManager.decodeBase64(encode("admin")) }
        // An empty string is UnauthorizedException instead, which the mapper answers 401.
        assertThrows<UnauthorizedException> { OlapAuthSecurityManager.decodeBase64("") }
    }
}
