// Stand-in for the OLAP engine (kd.bos.olapServer2), which can't be had: the backup types the engine knows.
package kd.bos.olapServer2.replication

enum class BackupType {
    Total,
    Increment
}
