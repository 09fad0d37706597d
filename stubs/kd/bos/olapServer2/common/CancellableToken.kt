// Stand-in for the OLAP engine (kd.bos.olapServer2), which can't be had: runs the action; nothing here cancels it.
package kd.bos.olapServer2.common

object CancellableToken {
    fun withCancellable(action: () -> Unit) = action()
}
