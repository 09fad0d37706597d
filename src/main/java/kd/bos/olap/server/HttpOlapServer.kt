/*
 * Builds every part of the server from one folder, then opens the HTTP API. Properties start in
 * declaration order: paths, web.xml settings, the shiro.ini managers, the engine on the backup
 * folder, the refresh plugin over the settings and the rule container; the init block runs only
 * after all of them.
 */
package kd.bos.olap.server

import java.net.URI
import kd.bos.olap.common.WebOlapConfigItemCollection
import kd.bos.olap.schedule.AutoBackupRuleFileContainer
import kd.bos.olap.schedule.RefreshContextPlugin
import kd.bos.olap.server.security.OlapSecurityManager
import kd.bos.olap.server.security.auth.OlapAuthSecurityManager
import kd.bos.olap.tools.XmlTool
import kd.bos.olapServer2.OlapServer
import kd.bos.olapServer2.replication.ReplicationContext
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory
import resource.WEBAPIRegApplication

/**
 * Starts from a server folder (web.xml, shiro.ini, ruleList.json) and serves the Web API on 127.0.0.1.
 */
class HttpOlapServer(folder: String) {
    companion object {
        /**
         * Set before the HTTP server is created, so the version header filter can read it on any
         * request.
         */
        lateinit var current: HttpOlapServer

        @JvmStatic
        fun main(args: Array<String>) {
            HttpOlapServer(args.getOrElse(0) { "server" })
        }
    }

    val version = "1.0.0"
    val paths = OlapPaths(folder).also { OlapPaths.current = it }
    val configItems = WebOlapConfigItemCollection(XmlTool.getConfigPairs(paths.webXml))
    val securityManager = OlapSecurityManager(paths.shiroIni)
    val authSecurityManager = OlapAuthSecurityManager(paths.shiroIni)
    val olapServer = OlapServer(paths.backup)
    /**
     * Shares configItems with the plugin, so values it refreshes are read through this same
     * object.
     */
    val refreshContextPlugin = RefreshContextPlugin(olapServer.pluginContext, configItems)
    val autoBackupRuleFileContainer = AutoBackupRuleFileContainer.createAutoBackupRuleFileContainer(paths.folder, ReplicationContext())

    init {
        current = this
        // The port is read once; its item is not refreshable, so a changed web.xml never moves the
        // listener.
        JdkHttpServerFactory.createHttpServer(URI("http://127.0.0.1:${configItems.port}/"), WEBAPIRegApplication())
    }
}
