/*
 * Signs and checks client credentials, and reads the JWT key pair from an INI resource. The
 * companion's hash makes a SHA-512 digest of "key:value" salted with the key. check recomputes
 * that digest and throws a resource exception when it differs from the given signature.
 * decodeBase64 turns Base64 text of the form "a:b" into a pair. Each instance loads the INI once
 * when it is built, but the key getters look up the jwt section on every read and throw when the
 * section or key is absent.
 */
package kd.bos.olap.server.security.auth

import java.util.Base64

import kd.bos.olap.tools.Res

import org.apache.shiro.authz.UnauthorizedException
import org.apache.shiro.config.Ini
import org.apache.shiro.crypto.hash.Sha512Hash

class OlapAuthSecurityManager(iniPath: String) {

    companion object {
        const val OAuth_PROTOCOL = "OAuth "

        fun hash(key: String, value: String): String {
            return Sha512Hash("${key}:${value}", key).toString()
        }

        fun check(key: String, value: String, sign: String) {
            if (hash(key, value) != sign) {
                throw Res.getRuntimeException(Res.OlapAuthSecurityManagerException_1)
            }
        }

        fun decodeBase64(baseCode: String): Pair<String, String> {
            if (baseCode.isEmpty()) {
                throw UnauthorizedException(Res.HttpCommandExecutorException_1)
            }
            // The decoded text is read as UTF-8 and split on every colon, so text with no colon or
            // with more than one colon fails the require below with IllegalArgumentException.
            val value = Base64.getDecoder().decode(baseCode.toByteArray(charset("utf8"))).toString(charset("utf8")).split(":")
            require(value.size == 2)
            return Pair(value[0], value[1])
        }
    }

    private val ini: Ini = Ini.fromResourcePath(iniPath)

    val jwtPublicKey: String
        get() {
            val jwtSection = ini.getSection("jwt") ?: throw Res.getNullPointerException(Res.OlapAuthSecurityManagerException_2)
            return jwtSection["publicKey"] ?: throw Res.getNullPointerException(Res.OlapAuthSecurityManagerException_2)
        }

    val jwtPrivateKey: String
        get() {
            val jwtSection = ini.getSection("jwt") ?: throw Res.getNullPointerException(Res.OlapAuthSecurityManagerException_3)
            return jwtSection["privateKey"] ?: throw Res.getNullPointerException(Res.OlapAuthSecurityManagerException_3)
        }
}
