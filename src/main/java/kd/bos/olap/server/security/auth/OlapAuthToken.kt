package kd.bos.olap.server.security.auth

import org.apache.shiro.authc.AuthenticationToken

/**
 * The Authorization header's text, "OAuth <jwt>", as principal and credentials.
 */
class OlapAuthToken(private val token: String) : AuthenticationToken {
    override fun getPrincipal() = token

    override fun getCredentials() = token

    override fun toString() = token
}
