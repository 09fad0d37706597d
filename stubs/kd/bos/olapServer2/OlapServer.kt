// Stand-in for the OLAP engine (kd.bos.olapServer2), which can't be had: no cubes, only backup files in a
// folder. Each backupOlap writes one file named with its type and time; pruning deletes the older ones.
package kd.bos.olapServer2

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import kotlin.concurrent.timerTask
import kd.bos.olapServer2.replication.BackupType
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

class OlapServer(backupPath: String) {
    private val backupFolder = File(backupPath).apply { mkdirs() }
    val pluginContext = OlapWorkspacePluginContext()

    init {
        Timer("collecting", true).schedule(timerTask { pluginContext.collecting.raise(this@OlapServer) }, 5000, 5000)
    }

    fun cleanRecoveryTmpFiles() {
        backupFolder.listFiles { file -> file.name.endsWith(".tmp") }?.forEach { it.delete() }
    }

    fun checkExecuteByFreeSpace() {
        if (backupFolder.usableSpace < 10L * 1024 * 1024) {
            throw IllegalStateException("not enough free space for a backup in $backupFolder")
        }
    }

    fun backupOlap(type: BackupType, auto: Boolean) {
        val time = SimpleDateFormat("yyyyMMddHHmmssSSS").format(Date())
        File(backupFolder, "${type}_$time.bak").writeText("type=$type, auto=$auto")
    }

    fun cleanReplicationBackup(days: Int) {
        val oldest = System.currentTimeMillis() - days * 24L * 3600 * 1000
        backupFolder.listFiles { file -> file.name.endsWith(".bak") && file.lastModified() < oldest }?.forEach { it.delete() }
    }
}
