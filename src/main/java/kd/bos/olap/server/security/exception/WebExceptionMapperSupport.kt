/*
 * Turns every exception thrown by a resource or filter into a plain-text response carrying its
 * message.
 */
package kd.bos.olap.server.security.exception

import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import org.apache.shiro.authc.AuthenticationException
import org.apache.shiro.authz.AuthorizationException

/**
 * Failed logins and checks answer 401, a WebApplicationException its own status, anything else 500; the body is the message.
 */
class WebExceptionMapperSupport : ExceptionMapper<Throwable> {
    override fun toResponse(exception: Throwable): Response {
        // So a NotFoundException keeps its 404, and Shiro's UnauthorizedException, being an
        // AuthorizationException, gives 401.
        val status = when (exception) {
            is AuthenticationException, is AuthorizationException -> Response.Status.UNAUTHORIZED.statusCode
            is WebApplicationException -> exception.response.status
            else -> Response.Status.INTERNAL_SERVER_ERROR.statusCode
        }
        // A null message becomes the body "null".
        return Response.status(status).entity(exception.message.toString()).type(MediaType.TEXT_PLAIN).build()
    }
}
