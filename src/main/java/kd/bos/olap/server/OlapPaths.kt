package kd.bos.olap.server

/**
 * The files of a server folder.
 */
class OlapPaths(val folder: String) {
    companion object {
        lateinit var current: OlapPaths
    }

    val webXml = "$folder/web.xml"
    val shiroIni = "$folder/shiro.ini"
    val backup = "$folder/backup"
}
