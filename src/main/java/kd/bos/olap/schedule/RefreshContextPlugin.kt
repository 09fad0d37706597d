/*
 * Reloads web.xml settings into the config item collection while the workspace runs. On each
 * collecting event it compares the file's modification time with the last one seen. Only when they
 * differ does it read the key-value pairs and update each refresh-enabled item whose value
 * changed. Errors are logged, so the event handler doesn't throw.
 */
package kd.bos.olap.schedule

import java.io.File
import kd.bos.olap.common.WebOlapConfigItemCollection
import kd.bos.olap.server.OlapPaths
import kd.bos.olap.tools.XmlTool
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RefreshContextPlugin(context: OlapWorkspacePluginContext, private val webOlapConfigItems: WebOlapConfigItemCollection) :OlapWorkspacePlugin(context){
    private val logger: Logger = LoggerFactory.getLogger(javaClass.simpleName)
    private val webXmlFile = File(OlapPaths.current.webXml)
    /**
     * Taken at construction, so edits made earlier are picked up only after the file changes
     * again. File.lastModified gives 0 for a missing file.
     */
    private var lastModified = webXmlFile.lastModified()

    init {
        context.collecting += { _, _ ->
            try{
                refreshContext()
            }catch (ex : Exception){
                logger.error(ex.message, ex)
            }
        }
    }

    private fun refreshContext() {
        val modifyTime = webXmlFile.lastModified()
        // Any difference counts, not only a newer time, so restoring an older copy of the file
        // also triggers a reload.
        if(lastModified != modifyTime){
            // Stored before parsing, so if getConfigPairs throws, the same change isn't retried
            // until the file is modified again.
            lastModified = modifyTime
            val configPairs = XmlTool.getConfigPairs(webXmlFile.path)
            webOlapConfigItems.items.keys.forEach { keyName ->
                val newValue = configPairs[keyName]
                val olapConfigItem = webOlapConfigItems.items[keyName]
                if(olapConfigItem == null){
                    logger.warn("web.xml not exist $keyName")
                    return@forEach
                }
                if(olapConfigItem.refreshEnabled && olapConfigItem.lastValue != newValue){
                    val lastValue = olapConfigItem.lastValue
                    // Each item has its own try, so one failed update doesn't stop the remaining
                    // keys.
                    try {
                        olapConfigItem.update(newValue)
                        logger.info("web.xml had been updated $keyName:$lastValue -> $newValue")
                    }catch (e:Throwable){
                        logger.error("web.xml update $keyName:$lastValue -> $newValue error",e)
                    }
                }
            }
        }
    }
}
