// Stand-in for the OLAP engine (kd.bos.olapServer2), which can't be had: a workspace plugin and the context whose
// collecting event the engine raises every few seconds.
package kd.bos.olapServer2.storages.plugins

import java.util.concurrent.CopyOnWriteArrayList

abstract class OlapWorkspacePlugin(val context: OlapWorkspacePluginContext)

class OlapWorkspacePluginContext {
    val collecting = Event()
}

class Event {
    private val handlers = CopyOnWriteArrayList<(Any, Any?) -> Unit>()

    operator fun plusAssign(handler: (Any, Any?) -> Unit) {
        handlers += handler
    }

    fun raise(sender: Any, args: Any? = null) = handlers.forEach { it(sender, args) }
}
