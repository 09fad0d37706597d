package kd.bos.olap.server

import javax.ws.rs.container.ContainerRequestContext
import javax.ws.rs.container.ContainerResponseContext
import javax.ws.rs.container.ContainerResponseFilter

/**
 * Puts the server's version in the Server-Version header of every response.
 */
class SeverVersionRequestFilter : ContainerResponseFilter {
    override fun filter(requestContext: ContainerRequestContext, responseContext: ContainerResponseContext) {
        responseContext.headers.putSingle("Server-Version", HttpOlapServer.current.version)
    }
}
