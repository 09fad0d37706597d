package kd.bos.olap.server.security.auth

/**
 * expiry is in milliseconds. signKey is made of fields that travel in the token, so it is the same after parsing.
 */
open class OlapUserInfo(val name: String, val roles: String, val permissions: String, val echo: String, val host: String, val expiry: Long) {
    val signKey get() = "$name@$host:$expiry"
}

class SignOlapUserInfo(info: OlapUserInfo, val signature: String) :
        OlapUserInfo(info.name, info.roles, info.permissions, info.echo, info.host, info.expiry)
