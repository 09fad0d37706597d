/*
 * Answers GET /core/version with the server's version string as plain text, behind the token
 * filter.
 */
package kd.bos.olap.server

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

@Path("core")
class CoreService(private val server: HttpOlapServer) {
    @GET
    @Path("version")
    @Produces(MediaType.TEXT_PLAIN)
    fun version() = server.version
}
