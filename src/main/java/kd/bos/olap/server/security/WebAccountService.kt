/*
 * Answers POST /account/login with a signed token built from Basic credentials and the user's
 * shiro.ini roles and permissions.
 */
package kd.bos.olap.server.security

import java.util.UUID
import javax.ws.rs.HeaderParam
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.UriInfo
import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.server.security.auth.OlapAuthSecurityManager
import kd.bos.olap.server.security.auth.OlapUserInfo
import kd.bos.olap.server.security.auth.SignOlapUserInfo
import kd.bos.olap.server.security.auth.TokenBuilder
import kd.bos.olap.server.security.filter.LoginAuthFilter

@Path("account")
class WebAccountService(private val server: HttpOlapServer) {
    /**
     * Answers an "OAuth <jwt>" token for "Basic base64(name:password)". The token is logged in once before it
     * is answered, so the realm turns a wrong password or an unknown user away.
     */
    @POST
    @Path("login")
    @Produces(MediaType.TEXT_PLAIN)
    fun login(@HeaderParam(HttpHeaders.AUTHORIZATION) authorization: String?, @QueryParam("remember") remember: Boolean,
              @Context uriInfo: UriInfo): String {
        // A missing header becomes empty, which decodeBase64 rejects with UnauthorizedException,
        // answered 401.
        val (name, password) = OlapAuthSecurityManager.decodeBase64(authorization.orEmpty().removePrefix("Basic "))
        val roles = server.securityManager.getRolesByUserName(name)
        val permissions = server.securityManager.getPermissionsByRoles(roles.split(",").toTypedArray())
        // A random echo per login goes into the password hash, so each token's signature differs.
        val echo = UUID.randomUUID().toString()
        // The host is taken from the request URI and becomes part of signKey.
        val userInfo = OlapUserInfo(name, roles, permissions.joinToString(","), echo, uriInfo.requestUri.host,
                TokenBuilder.getExpirationDate(remember).first)
        // The password enters only through this hash; OlapUserInfo has no password field.
        val signature = OlapAuthSecurityManager.hash(userInfo.signKey, OlapAuthSecurityManager.hash(echo, password))
        val token = TokenBuilder.build(SignOlapUserInfo(userInfo, signature), server.authSecurityManager.jwtPrivateKey)
        // Throws for a wrong password or an unknown user, so no token is answered for them.
        LoginAuthFilter.login(token)
        return token
    }
}
