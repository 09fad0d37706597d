/*
 * A Shiro realm that accepts only OlapAuthToken. It authenticates by verifying a signed JWT and
 * then a signature derived from the user's password. Authentication requires the admin password to
 * be set first, and it takes the JWT public key from the server's auth manager. Authorization
 * parses the principals' string form the same way, then builds roles and permissions from the
 * user's comma-separated role list.
 */
package kd.bos.olap.server.security.auth

import kd.bos.olap.server.HttpOlapServer
import kd.bos.olap.tools.Res

import org.apache.shiro.authc.AuthenticationInfo
import org.apache.shiro.authc.AuthenticationToken
import org.apache.shiro.authc.IncorrectCredentialsException
import org.apache.shiro.authc.SimpleAuthenticationInfo
import org.apache.shiro.authz.AuthorizationInfo
import org.apache.shiro.authz.SimpleAuthorizationInfo
import org.apache.shiro.realm.AuthorizingRealm
import org.apache.shiro.subject.PrincipalCollection

class ShiroAuthorizingRealm : AuthorizingRealm() {

    override fun supports(token: AuthenticationToken?): Boolean {
        return token is OlapAuthToken
    }

    override fun doGetAuthenticationInfo(authcToken: AuthenticationToken): AuthenticationInfo {
        val olapAuthToken = authcToken as OlapAuthToken

        val securityManager = HttpOlapServer.current.securityManager
        if (!securityManager.adminHasSetPassword) {
            throw Res.getRuntimeException(Res.ShiroHelperException_2)
        }
        val jwtPublicKey = HttpOlapServer.current.authSecurityManager.jwtPublicKey

        // The token text must start with a prefix as long as the OAuth protocol string, because
        // parser strips that many characters before verifying. An expired token raises a runtime
        // exception here.
        val olapUserInfo = TokenBuilder.parser(olapAuthToken.toString(), jwtPublicKey)

        val shiroPassword = securityManager.getPasswordByUserName(olapUserInfo.name)
        // A user with no stored password ends in IncorrectCredentialsException. Otherwise the
        // stored password is hashed with the token's echo as key. That result is hashed again with
        // signKey as key and compared with the token's signature.
        shiroPassword?.let {
            //encrypt password and client signature
            val encryptPwd = OlapAuthSecurityManager.hash(olapUserInfo.echo, shiroPassword)
            //check the client signature against the locally computed password hash
            OlapAuthSecurityManager.check(olapUserInfo.signKey, encryptPwd, olapUserInfo.signature)

            return SimpleAuthenticationInfo(olapAuthToken.principal, olapAuthToken.credentials, name)

        } ?: throw IncorrectCredentialsException("token is invalid")

    }

    override fun doGetAuthorizationInfo(principals: PrincipalCollection): AuthorizationInfo? {

        val securityManager = HttpOlapServer.current.securityManager
        val jwtPublicKey = HttpOlapServer.current.authSecurityManager.jwtPublicKey
        val olapUserInfo = TokenBuilder.parser(principals.toString(), jwtPublicKey)
        val roles = securityManager.getRolesByUserName(olapUserInfo.name)

        // A null or empty role string returns null, so the subject gets no roles or permissions.
        // Otherwise the string is split on commas twice: once for the permission lookup and once
        // for the role set.
        return if (!roles.isNullOrEmpty()) {
            val permissions = securityManager.getPermissionsByRoles(roles.split(",").toTypedArray())
            val info = SimpleAuthorizationInfo()
            info.addRoles(roles.split(","))
            if (permissions.isNotEmpty()){
                info.addStringPermissions(permissions)
            }
            info
        } else null

    }
}
