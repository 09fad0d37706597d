// Stand-in for the OLAP engine (kd.bos.olapServer2), which can't be had: joins path parts as java.nio does.
package kd.bos.olapServer2.common

import java.nio.file.Path

object Paths {
    fun get(first: String, vararg more: String): Path = java.nio.file.Paths.get(first, *more)
}
