/*
 * Runs before each request and logs a fresh Shiro subject in with its Authorization header;
 * WebAccountService calls the same login to vet a new token before answering it.
 */
package kd.bos.olap.server.security.filter

import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerRequestFilter
import javax.ws.rs.core.HttpHeaders
import kd.bos.olap.server.security.auth.OlapAuthToken
import kd.bos.olap.server.security.auth.ShiroAuthorizingRealm
import org.apache.shiro.mgt.DefaultSecurityManager
import org.apache.shiro.subject.Subject

/**
 * Every request but the login itself must carry a token that logs in through ShiroAuthorizingRealm.
 */
class LoginAuthFilter : ContainerRequestFilter {
    companion object {
        private val securityManager = DefaultSecurityManager(ShiroAuthorizingRealm())

        fun login(authorization: String): Subject {
            // A new subject each call, so nothing from one request's login carries to the next.
            val subject = Subject.Builder(securityManager).buildSubject()
            subject.login(OlapAuthToken(authorization))
            return subject
        }
    }

    override fun filter(requestContext: ContainerRequestContext) {
        // Compared with the path relative to the application root, written without a leading
        // slash.
        if (requestContext.uriInfo.path != "account/login") {
            // No header logs in with the empty string; a failed login throws and is answered 401.
            login(requestContext.getHeaderString(HttpHeaders.AUTHORIZATION).orEmpty())
        }
    }
}
