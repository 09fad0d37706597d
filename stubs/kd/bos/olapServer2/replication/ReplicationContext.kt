// Stand-in for the OLAP engine (kd.bos.olapServer2), which can't be had: this plain stand-in keeps no
// replication state, so there is no total-backup lock to initialise.
package kd.bos.olapServer2.replication

class ReplicationContext {
    fun initLockTotalBackup() {}
}
