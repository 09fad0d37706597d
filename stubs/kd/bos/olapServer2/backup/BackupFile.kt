// Stand-in for the OLAP engine (kd.bos.olapServer2), which can't be had: the base class of backup targets.
package kd.bos.olapServer2.backup

open class BackupFile
