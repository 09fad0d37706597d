package kd.bos.olap.server.security

import org.apache.shiro.config.Ini

/**
 * Users and roles of shiro.ini: [users] name = password, role1, role2 and [roles] role = permission1, permission2.
 */
class OlapSecurityManager(iniPath: String) {
    private val ini: Ini = Ini.fromResourcePath(iniPath)

    private fun values(section: String, key: String) = ini.getSectionProperty(section, key)?.split(",")?.map { it.trim() } ?: emptyList()

    val adminHasSetPassword get() = !getPasswordByUserName("admin").isNullOrEmpty()

    fun getPasswordByUserName(name: String) = values("users", name).firstOrNull()

    fun getRolesByUserName(name: String) = values("users", name).drop(1).joinToString(",")

    fun getPermissionsByRoles(roles: Array<String>) = roles.flatMap { values("roles", it) }
}
