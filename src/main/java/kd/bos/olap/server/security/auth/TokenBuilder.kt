/*
 * Issues and verifies RS256-signed JWTs that carry a user's roles, permissions, echo, host and
 * signature. build writes those fields as claims, with the name as audience and the expiry taken
 * from the user info, and puts the protocol string in front of the compact token. parser strips a
 * prefix of the OAuth protocol's length and verifies the signature and expiry with the public key.
 * It then rebuilds a SignOlapUserInfo from the claims.
 */
package kd.bos.olap.server.security.auth

import io.jsonwebtoken.Claims
import io.jsonwebtoken.ExpiredJwtException
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm

import java.util.Date

import kd.bos.olap.tools.Res

object TokenBuilder {

    private const val ISSUER = "Acme Olap"
    val EXPIRATION = 1800 //30min
    val REMEMBEREXPIRATION = 86400 //1day

    fun getExpirationDate(remember: Boolean = false): Pair<Long, Int> {
        val expiration: Int
        if (remember) {
            expiration = REMEMBEREXPIRATION
        } else {
            expiration = EXPIRATION
        }
        // The expiry in epoch milliseconds is cut to whole seconds. For example, now = 1000500 ms
        // without remember gives 2800500, returned as (2800000, 1800), where the second value is
        // the lifetime in seconds.
        val expiry = System.currentTimeMillis() + expiration * 1000
        return Pair(expiry / 1000 * 1000, expiration)
    }


    fun build(signOlapUserInfo: SignOlapUserInfo, jwtPrivateKey: String, protocol: String = OlapAuthSecurityManager.OAuth_PROTOCOL): String {
        val token = Jwts.builder()
                .setIssuer(ISSUER)
                .setAudience(signOlapUserInfo.name)
                .setExpiration(Date(signOlapUserInfo.expiry))
                .setIssuedAt(Date())
                .claim("roles", signOlapUserInfo.roles)
                .claim("permissions", signOlapUserInfo.permissions)
                .claim("echo", signOlapUserInfo.echo)
                .claim("host", signOlapUserInfo.host)
                .claim("signature", signOlapUserInfo.signature)
                .signWith(SignatureAlgorithm.RS256, RsaUtils.getPrivateKey(jwtPrivateKey))
                .compact()
        return "$protocol$token"

    }

    fun parser(token: String, jwtPublicKey: String): SignOlapUserInfo {
        // This always drops as many characters as OAuth_PROTOCOL has, whatever the actual prefix.
        // Text shorter than that throws StringIndexOutOfBoundsException.
        val noHeaderToken = token.substring(OlapAuthSecurityManager.OAuth_PROTOCOL.length)

        try {
            // the token is verified with the public key, so only tokens signed with our private key are accepted
            val claims = Jwts.parser()
                    .setSigningKey(RsaUtils.getPublicKey(jwtPublicKey))
                    .parseClaimsJws(noHeaderToken)
                    .getBody()

            return parserSignOlapUserInfo(claims)
        } catch (e: ExpiredJwtException) {
            throw Res.getRuntimeException(Res.TokenBuilderException_1, token)
        }

    }

    private fun parserSignOlapUserInfo(claims: Claims): SignOlapUserInfo {

        // A claim that is absent becomes the text "null" through toString, not a Kotlin null.
        return SignOlapUserInfo(OlapUserInfo(
                claims.audience,
                claims["roles"].toString(),
                claims["permissions"].toString(),
                claims["echo"].toString(),
                claims["host"].toString(),
                claims.expiration.time), claims["signature"].toString())
    }


}
